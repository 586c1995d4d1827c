/*
 * Edits the account's name, email, phone number and send-message flag, filling each field from the
 * account and letting the user pick a number from contacts. Picking uses request code 1. If
 * starting the picker or reading its result throws, the fragment asks for READ_CONTACTS under code
 * 3 and opens the picker again once that is granted. hasChanges compares the widgets with the
 * account and treats null account fields as empty strings; writeTo turns empty fields into JSON
 * null. The enabled flag and the phone widget's inner states go into the bundle and are restored
 * at the end of onViewCreated.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lamudi.phonefield.PhoneInputLayout;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFragment extends BaseTabFragment {

    private TextView nameView, emailView;
    private PhoneInputLayout phoneInput;
    private AppCompatButton pickContactsButton;
    private AppCompatCheckBox canSendMessageBox;
    /**
     * Saved with the instance state so that a disabled form stays disabled after recreation.
     */
    private boolean enabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shared_account_editor_fragment_general, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enabled", enabled);
        // The phone widget's edit text and country spinner are saved separately; onViewCreated
        // restores them under the same keys.
        outState.putParcelable("phoneNumberEditText", phoneInput.getTextInputLayout().getEditText().onSaveInstanceState());
        outState.putParcelable("phoneNumberSpinner", phoneInput.getSpinner().onSaveInstanceState());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nameView = view.findViewById(R.id.name);
        // A null account field leaves the view's text as it is.
        if (account.getName() != null)
            nameView.setText(account.getName());

        emailView = view.findViewById(R.id.email);
        if (account.getEmail() != null)
            emailView.setText(account.getEmail());

        phoneInput = view.findViewById(R.id.phoneNumber);

        Activity activity = getActivity();
        if (activity != null) {
            // Looks up textColorPrimary through the activity theme and applies it to the phone
            // edit text; getColor falls back to -1 when the attribute has no colour, and the
            // TypedArray is recycled straight after it is read.
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            TypedArray arr = activity.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary });
            int textColor = arr.getColor(0, -1);
            arr.recycle();

            if (phoneInput.getTextInputLayout().getEditText() != null)
                phoneInput.getTextInputLayout().getEditText().setTextColor(textColor);
        }

        phoneInput.setDefaultCountry(DeviceHelper.getCountryCode(getContext()));
        if (account.getPhoneNumber() != null)
            phoneInput.setPhoneNumber(account.getPhoneNumber());
        phoneInput.setHint(R.string.shared_accounts_editor_field_phone_number);

        canSendMessageBox = view.findViewById(R.id.canSendMessage);
        canSendMessageBox.setChecked(account.getCanSendMessage());

        pickContactsButton = view.findViewById(R.id.pickFromContacts);
        pickContactsButton.setOnClickListener(this::onPickContact);

        TextView urlView = view.findViewById(R.id.url);
        // A null or blank key shows a bold notice instead of a link; a new account is built with
        // key "", which trims to length 0 and takes this branch.
        if (account.getKey() == null || account.getKey().trim().length() <= 0) {
            urlView.setTypeface(null, Typeface.BOLD);
            urlView.setText(Html.fromHtml(getString(R.string.shared_account_url_editing)));
        } else {
            // With a key, the URL is turned into a clickable link that can also be selected and
            // copied.
            urlView.setText(Html.fromHtml(DeviceHelper.getUrl(getContext(), R.string.shared_account_url, account.getKey())));
            Linkify.addLinks(urlView, Linkify.WEB_URLS);
            urlView.setTextIsSelectable(true);
            urlView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The restore runs after the fields are filled from the account, so the saved enabled
        // state and phone input replace the account values.
        if (savedInstanceState != null) {
            setEnabled(savedInstanceState.getBoolean("enabled", true));
            if (phoneInput.getTextInputLayout().getEditText() != null)
                phoneInput.getTextInputLayout().getEditText().onRestoreInstanceState(savedInstanceState.getParcelable("phoneNumberEditText"));
            phoneInput.getSpinner().onRestoreInstanceState(savedInstanceState.getParcelable("phoneNumberSpinner"));
        }
    }

    private void onPickContact(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Code 1 is the one onActivityResult reads the contact from.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            // Any failure to start the picker is handled as a missing permission: READ_CONTACTS is
            // requested under code 3, and onRequestPermissionsResult then starts the picker again.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Covers a cancelled pick or a fragment that is no longer attached; in both cases
            // there is nothing to read.
            if (data == null || data.getData() == null || getContext() == null)
                return;

            try {
                // Only the number and the display name of the picked phone row are queried.
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                Cursor cursor = getContext().getContentResolver().query(data.getData(), projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    phoneInput.setPhoneNumber(phone);

                    // The contact name is filled in only when the name field is blank, so a typed
                    // name is kept; "  " trims to empty and is replaced.
                    if (nameView.getText().toString().trim().length() <= 0)
                        nameView.setText(name);
                }

                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                // A failed query, for example one refused for lack of permission, leads to the
                // same permission request as a failed launch.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens again only when code 3 comes back with its first permission granted; a
        // SecurityException from that launch is ignored.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 1);
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    boolean hasChanges() {
        // True if any field differs from the account; a null account name compared with an empty
        // field counts as no change, because null is read as "".
        return !(nameView.getText().toString().equals(account.getName() == null ? "" : account.getName())) ||
                !(emailView.getText().toString().equals(account.getEmail() == null ? "" : account.getEmail())) ||
                !phoneInput.getPhoneNumber().equals(account.getPhoneNumber() == null ? "" : account.getPhoneNumber()) ||
                canSendMessageBox.isChecked() != account.getCanSendMessage();
    }

    @Override
    void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Every view is touched here, so this only works after onViewCreated has assigned them.
        nameView.setEnabled(enabled);
        emailView.setEnabled(enabled);
        if (phoneInput.getTextInputLayout().getEditText() != null)
            phoneInput.getTextInputLayout().getEditText().setEnabled(enabled);
        phoneInput.getSpinner().setEnabled(enabled);
        pickContactsButton.setEnabled(enabled);
        canSendMessageBox.setEnabled(enabled);
    }

    @Override
    boolean isValid() {
        // An empty raw input counts as valid, so the phone number is optional; only a non-empty
        // number the widget rejects sets the error and fails.
        if (!phoneInput.isValid() && !phoneInput.getRawInput().equals("")) {
            phoneInput.setError(getString(R.string.shared_account_invalid_phone_number));
            return false;
        }

        // Clears any error left from an earlier failed check.
        phoneInput.setError(null);
        return true;
    }

    @Override
    void writeTo(JSONObject output) throws JSONException {
        // Exactly empty fields become JSON null; text made only of spaces is not empty and is sent
        // as it is.
        output.put("name", nameView.getText().toString().equals("") ? JSONObject.NULL : nameView.getText());
        output.put("email", emailView.getText().toString().equals("") ? JSONObject.NULL : emailView.getText());
        output.put("phone_number", phoneInput.getPhoneNumber().equals("") ? JSONObject.NULL : phoneInput.getPhoneNumber());
        output.put("can_send_message", canSendMessageBox.isChecked());
    }
}
