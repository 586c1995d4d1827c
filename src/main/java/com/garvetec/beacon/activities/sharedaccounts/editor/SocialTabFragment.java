/*
 * Shows the social options of one shared account: whether to post a tweet, and whether to send a
 * private Twitter message with a given text. onViewCreated fills the views from the account the
 * adapter set. hasChanges, writeTo and setEnabled all read those views, so they need the view to
 * exist. The enabled state is kept in a field and saved in the instance bundle, so a recreated
 * view can be disabled again.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garvetec.beacon.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialTabFragment extends BaseTabFragment {
    private AppCompatCheckBox tweetCheckBox;
    private AppCompatCheckBox privateMessageCheckBox;
    private EditText privateMessageEdit;

    /**
     * Mirrors the last setEnabled value so onSaveInstanceState can store it.
     */
    private boolean enabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shared_account_editor_fragment_social, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enabled", enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tweetCheckBox = view.findViewById(R.id.sendTweet);
        tweetCheckBox.setChecked(account.isSynced());
        // Skips the check animation so the initial state appears at once.
        tweetCheckBox.jumpDrawablesToCurrentState();

        privateMessageEdit = view.findViewById(R.id.sendPrivateTwitterMessageTo);
        privateMessageEdit.setEnabled(account.hasNote());
        if (account.hasNote())
            privateMessageEdit.setText(account.getNote());

        privateMessageCheckBox = view.findViewById(R.id.sendPrivateTwitterMessage);
        privateMessageCheckBox.setChecked(account.hasNote());
        privateMessageCheckBox.jumpDrawablesToCurrentState();
        // The listener is attached after the initial setChecked, so filling the view does not fire
        // it.
        privateMessageCheckBox.setOnCheckedChangeListener((button, isChecked) -> onPrivateCheckChanged(button, isChecked));

        // Only a recreated view restores the flag; when the key is absent it falls back to
        // enabled.
        if (savedInstanceState != null)
            setEnabled(savedInstanceState.getBoolean("enabled", true));
    }

    private void onPrivateCheckChanged(CompoundButton button, boolean isChecked) {
        privateMessageEdit.setEnabled(isChecked);
    }

    @Override
    boolean hasChanges() {
        // True when either box differs from the account or, for an account with a note, the
        // message text differs from that note.
        return tweetCheckBox.isChecked() != account.isSynced() ||
                privateMessageCheckBox.isChecked() != account.hasNote() ||
                (account.hasNote() && !privateMessageEdit.getText().toString().equals(account.getNote()));
    }

    /**
     * Needs the views from onViewCreated(View, Bundle); before that the fields are null.
     */
    @Override
    void setEnabled(boolean value) {
        this.enabled = value;

        tweetCheckBox.setEnabled(value);
        privateMessageCheckBox.setEnabled(value);

        if (!value) {
            privateMessageEdit.setEnabled(false);
        } else {
            // Re-enabling turns the text field back on only if its checkbox is ticked, matching
            // onPrivateCheckChanged.
            privateMessageEdit.setEnabled(privateMessageCheckBox.isChecked());
        }
    }

    @Override
    void writeTo(JSONObject object) throws JSONException {
        object.put("post_tweet", tweetCheckBox.isChecked());
        // An unticked box or empty text both send JSON null, e.g. ticked with no text gives
        // twitter_send_message: null.
        if (privateMessageCheckBox.isChecked() && privateMessageEdit.getText().length() > 0) {
            object.put("twitter_send_message", privateMessageEdit.getText().toString());
        } else {
            object.put("twitter_send_message", JSONObject.NULL);
        }
    }

    @Override
    boolean isValid() {
        return true;
    }
}
