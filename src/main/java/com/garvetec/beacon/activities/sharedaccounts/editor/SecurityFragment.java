/*
 * Edits the account's password and privacy zone. When creating, the password field is always used;
 * when editing, a keep-old-password box starts checked and disables the field until the user
 * unchecks it. The chosen zone is held in privacyZone: it starts as the account's zone, is
 * replaced by the saved bundle value after recreation, and is updated from
 * PrivacyZoneSelectorActivity under request code 2. The zone checkbox decides whether a zone is
 * written at all.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.sharedaccounts.PrivacyZoneSelectorActivity;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFragment extends BaseTabFragment {

    private EditText passwordField;
    private AppCompatCheckBox keepOldPasswordBox, privacyZoneBox;
    private AppCompatButton changePrivacyZoneButton;
    /**
     * Working copy of the chosen zone; it can be null while the box is ticked, and writeTo then
     * reports no zone.
     */
    private SharedAccount.PrivacyZone privacyZone;
    private boolean enabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shared_account_editor_fragment_security, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enabled", enabled);
        // PrivacyZone is Parcelable, so the working zone, null included, fits in the bundle
        // directly.
        outState.putParcelable("privacy-zone", privacyZone);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        privacyZone = account.getPrivacyZone();
        // After recreation the saved working zone replaces the account's zone, so a zone picked
        // before rotation is kept.
        if (savedInstanceState != null)
            privacyZone = savedInstanceState.getParcelable("privacy-zone");

        passwordField = view.findViewById(R.id.password);
        keepOldPasswordBox = view.findViewById(R.id.keepOldPassword);
        keepOldPasswordBox.setOnCheckedChangeListener(this::onKeepPasswordChanged);
        // For a new account there is no old password to keep, so the box is hidden. When editing,
        // the field starts disabled with the box checked, and jumpDrawablesToCurrentState skips
        // the check animation.
        if (creating) {
            keepOldPasswordBox.setVisibility(View.GONE);
        } else {
            passwordField.setEnabled(false);
            keepOldPasswordBox.setChecked(true);
            keepOldPasswordBox.jumpDrawablesToCurrentState();
            // The label depends on whether the stored account keeps a password.
            if (account.isPasswordKept()) {
                keepOldPasswordBox.setText(getString(R.string.shared_account_keep_password));
            } else {
                keepOldPasswordBox.setText(getString(R.string.shared_account_keep_none));
            }
        }

        privacyZoneBox = view.findViewById(R.id.hasPrivacyZone);
        changePrivacyZoneButton = view.findViewById(R.id.changePrivacyZone);

        // The box and the change button start from the stored account. The toggle listener is
        // attached only after setChecked, so setting the initial state does not trigger it.
        privacyZoneBox.setChecked(account.hasPrivacyZone());
        changePrivacyZoneButton.setEnabled(account.hasPrivacyZone());

        privacyZoneBox.jumpDrawablesToCurrentState();
        privacyZoneBox.setOnCheckedChangeListener(this::onPrivacyZoneToggled);
        changePrivacyZoneButton.setOnClickListener(this::pickPrivacyZone);

        if (savedInstanceState != null) {
            setEnabled(savedInstanceState.getBoolean("enabled", true));
        }
    }

    private void onKeepPasswordChanged(CompoundButton compoundButton, boolean checked) {
        // Unchecking keep-old-password makes the field editable; checking it locks the field
        // again.
        passwordField.setEnabled(!checked);
    }

    private void onPrivacyZoneToggled(CompoundButton compoundButton, boolean checked) {
        changePrivacyZoneButton.setEnabled(checked);
    }

    private void pickPrivacyZone(View view) {
        Intent intent = new Intent(getContext(), PrivacyZoneSelectorActivity.class);

        // The selector opens on the most recent choice and falls back to the account's stored zone
        // when nothing has been picked yet.
        if (privacyZone != null)
            intent.putExtra("privacy-zone", privacyZone);
        else if (account.hasPrivacyZone())
            intent.putExtra("privacy-zone", account.getPrivacyZone());

        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with extras from request 2 replaces the working zone; any other result
        // leaves the last choice as it was.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data.getExtras() != null)
            privacyZone = data.getExtras().getParcelable("privacy-zone");
    }

    @Override
    boolean hasChanges() {
        // Counts as a change when a stored zone is unticked, when a zone is picked for an account
        // without one, or when any coordinate or the radius differs; for example, a stored radius
        // of 100 and a picked radius of 200 with the box ticked gives true.
        return (!privacyZoneBox.isChecked() && account.getPrivacyZone() != null) ||
                (privacyZoneBox.isChecked() && privacyZone != null && account.getPrivacyZone() == null) ||
                (privacyZoneBox.isChecked() && privacyZone != null && account.getPrivacyZone() != null && (
                        privacyZone.getLongitude() != account.getPrivacyZone().getLongitude() ||
                        privacyZone.getLatitude() != account.getPrivacyZone().getLatitude() ||
                        privacyZone.getRadius() != account.getPrivacyZone().getRadius()));
    }

    @Override
    void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Re-enabling brings back the field states the boxes imply, so the password field and the
        // change button do not become editable when their boxes say they should not be.
        if (enabled) {
            passwordField.setEnabled(!keepOldPasswordBox.isChecked());
        } else {
            passwordField.setEnabled(false);
        }
        keepOldPasswordBox.setEnabled(enabled);
        privacyZoneBox.setEnabled(enabled);

        if (enabled) {
            changePrivacyZoneButton.setEnabled(privacyZoneBox.isChecked());
        } else {
            changePrivacyZoneButton.setEnabled(false);
        }
    }

    @Override
    boolean isValid() {
        // This tab has no rule to check, so saving never stops here.
        return true;
    }

    @Override
    void writeTo(JSONObject output) throws JSONException {
        // New account: the field text is always sent. Editing: JSON null when the old password is
        // kept, otherwise the new text.
        output.put("password", creating ? passwordField.getText() : (keepOldPasswordBox.isChecked() ? JSONObject.NULL : passwordField.getText()));

        // Zone values are written only when the box is ticked and a zone has been chosen;
        // otherwise privacy_zone is false and no coordinates are sent.
        if (privacyZoneBox.isChecked() && privacyZone != null) {
            output.put("privacy_zone", true);
            output.put("privacy_zone_latitude", privacyZone.getLatitude());
            output.put("privacy_zone_longitude", privacyZone.getLongitude());
            output.put("privacy_zone_radius", privacyZone.getRadius());
        } else {
            output.put("privacy_zone", false);
        }
    }
}
