/*
 * Runs the account settings screen for name, email, password change, logout and account deletion,
 * with all server calls going through one Volley queue created in onCreate. Each onResume fetches
 * the account. loadUser then fills and enables name and email, and only then attaches the change
 * listeners that post edits through AccountApi. Password change and deletion build their own
 * authenticated POSTs with no retries, and each disables its preference until a result arrives.
 * Logout signs out of Google first, then clears local account data and settings and schedules
 * MainActivity to start again.
 */
package com.garvetec.beacon.settings.account;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.ride.RideStorage;
import com.garvetec.beacon.account.api.AccountApi;
import com.garvetec.beacon.util.DialogLayouts;

import io.sentry.Sentry;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends PreferenceFragmentCompat {

    private static final String TAG = AccountFragment.class.getName();

    /**
     * Created in onCreate and shared by every request here, including those sent through
     * AccountApi. Its requests are cancelled and it is stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Built and connected in setupLogout. logout needs it for the Google sign-out step, and it is
     * disconnected in onDestroy.
     */
    private GoogleApiClient googleClient;

    private EditTextPreference namePreference;
    private EditTextPreference emailPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the preferences from XML
        addPreferencesFromResource(R.xml.preference_account_my_account);
        // The queue must exist before onResume runs, because onResume uses it for the account
        // fetch.
        requestQueue = Volley.newRequestQueue(getContext());

        initNameAndEmail();

        setupPasswordPreference();

        setupLogout();

        setupDeleteAccount();
    }

    /**
     * Both fields are disabled here and enabled only in loadUser, after the account has been
     * fetched.
     */
    private void initNameAndEmail() {
        namePreference = (EditTextPreference) findPreference("account_name");
        namePreference.setEnabled(false);

        emailPreference = (EditTextPreference) findPreference("account_email");
        emailPreference.setEnabled(false);
    }

    private void setupPasswordPreference() {

        final Preference passwordPreference = findPreference("account_password");

        passwordPreference.setOnPreferenceClickListener(this::showPasswordDialog);
    }

    /**
     * Builds the dialog views in code. The old password uses a plain EditText, and the new one
     * sits in a TextInputLayout with a visibility toggle. Returns true so the click counts as
     * handled.
     */
    private boolean showPasswordDialog(Preference preference) {
        TextView oldPasswordLabel = new TextView(getContext());
        oldPasswordLabel.setText(R.string.preference_account_password_old);

        EditText oldPassword = new EditText(getContext());
        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        TextView newPasswordLabel = new TextView(getContext());
        newPasswordLabel.setText(R.string.preference_account_password_new);

        TextInputLayout newPasswordLayout = new TextInputLayout(getContext());
        newPasswordLayout.setPasswordVisibilityToggleEnabled(true);

        TextInputEditText newPassword = new TextInputEditText(getContext());
        // The MATCH_PARENT width lets the new-password field fill its TextInputLayout.
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        newPassword.setLayoutParams(passwordLayoutParams);
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordLayout.addView(newPassword);

        LinearLayout layout = DialogLayouts.createVerticalLayout(getContext(), true, null, oldPasswordLabel, oldPassword, newPasswordLabel, newPasswordLayout);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.preference_account_password_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.preference_account_password_dialog_confirm, (dialog, which) -> this.onPasswordDialogConfirmed(oldPassword, newPassword, dialog, which))
                .setNegativeButton(R.string.preference_account_password_dialog_cancel, AccountFragment::onPasswordCancelled)
                .show();

        // Posting the keyboard request with a 20 ms delay makes it run after show() has returned
        // and the dialog's views are attached.
        layout.postDelayed(() -> showKeyboard(oldPassword), 20);
        return true;
    }

    /**
     * Both texts are read when Confirm is pressed and passed on as typed. Neither is checked here;
     * the server's reply decides the result.
     */
    private void onPasswordDialogConfirmed(EditText oldPassword, TextInputEditText newPassword, DialogInterface dialog, int which) {
        String currentPassword = oldPassword.getText().toString();
        String password = newPassword.getText().toString();

        changePassword(currentPassword, password);
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case no keyboard is requested.
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Posts to the same account URL as AccountApi's saves, but with a body of "password" and
     * "current_password".
     */
    private void changePassword(String currentPassword, String password) {
        final Preference passwordPreference = findPreference("account_password");
        passwordPreference.setEnabled(false);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", password);
            jsonObject.put("current_password", currentPassword);
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        JsonObjectRequest changePasswordCall = new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(getContext(), R.string.account_url),
                jsonObject,
                response -> onPasswordChanged(passwordPreference, response),
                error -> onPasswordChangeFailed(passwordPreference, error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return AccountApi.authHeaders(AccountFragment.this.getContext());
            }
        };

        // The password POST is kept out of Volley's response cache.
        changePasswordCall.setShouldCache(false);
        // Sets a 10-second timeout with zero retries and no backoff, so a password change is sent
        // at most once.
        changePasswordCall.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                0.0F));
        requestQueue.add(changePasswordCall);
    }

    /**
     * A successful HTTP reply that contains an "error" key is still treated as a rejection and
     * shows the "invalid" toast. Both branches re-enable the preference.
     */
    private void onPasswordChanged(Preference passwordPreference, JSONObject response) {
        if (response.has("error")) {
            Log.i(TAG, response.toString());

            passwordPreference.setEnabled(true);
            Toast.makeText(getContext(), R.string.preference_account_password_result_invalid, Toast.LENGTH_SHORT).show();
        } else {

            Log.i(TAG, "Parameter saved!");
            passwordPreference.setEnabled(true);

            Toast.makeText(getContext(), R.string.preference_account_password_result_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Network and HTTP failures show the same "invalid" toast as a server-reported error, and are
     * also sent to Sentry.
     */
    private void onPasswordChangeFailed(Preference passwordPreference, VolleyError volleyError) {
        Log.e(TAG, "Could not save parameter.");
        passwordPreference.setEnabled(true);

        Sentry.capture(volleyError);
        Toast.makeText(getContext(), R.string.preference_account_password_result_invalid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects {"user": {"firstname", "lastname", "email"}}. A missing user, firstname or lastname
     * throws, and the method returns with both preferences still disabled and no listeners
     * attached. Example: firstname "A" and lastname "" give "A " and then "A" after trim.
     */
    private void loadUser(JSONObject jsonObject) {
        String userFirstName;
        String userLastName;
        String userEmail;
        try {
            JSONObject user = jsonObject.getJSONObject("user");
            userFirstName = user.getString("firstname");
            userLastName = user.getString("lastname");
            // userFirstName is reused here to hold the combined display name.
            userFirstName = (userFirstName + " " + userLastName).trim();
            // isNull is true for both a missing key and JSON null, so email is optional while both
            // name fields are required.
            if (!user.isNull("email")) {
                userEmail = user.getString("email");
            } else {
                userEmail = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        namePreference.setEnabled(true);
        namePreference.setSummary(valueOrNone(userFirstName));
        namePreference.setText(userFirstName);

        emailPreference.setEnabled(true);
        emailPreference.setSummary(valueOrNone(userEmail));
        emailPreference.setText(userEmail);

        // Listeners are attached only after a successful load, so no save can fire before the
        // server values are shown. Each resume sets them again, replacing the previous ones.
        namePreference.setOnPreferenceChangeListener(this::onNameChanged);
        emailPreference.setOnPreferenceChangeListener(this::onEmailChanged);
    }

    /**
     * Splits at the first space only. "A B C" gives firstname "A" and lastname "B C", and a single
     * word gives an empty lastname. Returns true once the request is queued, so the new text is
     * kept whatever the server answers.
     */
    private boolean onNameChanged(Preference preference, final Object newValue) {

        final String inputName = (String) newValue;
        String[] nameSplit = inputName.trim().split(" ", 2);

        if (nameSplit.length <= 0) {
            return false;
        }

        String firstName = nameSplit[0];
        String lastName = "";
        if (nameSplit.length > 1) {
            lastName = nameSplit[1];
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firstname", firstName);
            jsonObject.put("lastname", lastName);
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return false;
        }

        // saveSettings disables namePreference until the POST returns.
        AccountApi.saveSettings(getContext(), requestQueue, jsonObject, namePreference);
        namePreference.setSummary(valueOrNone(inputName));
        namePreference.setText(newValue == null ? "" : inputName.trim());

        return true;
    }

    private boolean onEmailChanged(Preference preference, final Object newValue) {

        // A null value is treated as an empty string.
        String inputEmail = newValue == null ? "" : ((String) newValue).trim();

        // Check if email is valid
        if (inputEmail.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
            Toast.makeText(getContext(), R.string.preference_account_invalid_email, Toast.LENGTH_SHORT)
                .show();
            return false;
        }

        // Because null was replaced above, a cleared email is sent as an empty string rather than
        // JSON null.
        AccountApi.saveField(getContext(), requestQueue, "email", inputEmail, emailPreference);
        emailPreference.setSummary(valueOrNone((String) newValue));
        emailPreference.setText(newValue == null ? "" : ((String) newValue).trim());

        return true;
    }

    private void setupDeleteAccount() {
        final Preference deleteAccountPreference = findPreference("account_delete");

        deleteAccountPreference.setOnPreferenceClickListener(this::showDeleteDialog);
    }

    /**
     * The Continue button starts disabled and follows the checkbox. The button only exists once
     * the dialog is shown, so a one-element array carries it between the show listener and the
     * checkbox listener.
     */
    private boolean showDeleteDialog(Preference preference) {

        AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
        checkBox.setPadding(0, 16, 0, 0);
        checkBox.setText(R.string.preference_account_delete_dialog_checkbox);

        // The array is a mutable holder the lambdas can share; onDeleteDialogShown fills it.
        final Button[] deleteButton = new Button[] {null};

        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> updateDeleteButton(deleteButton, compoundButton, isChecked));

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.preference_account_delete)
                .setView(DialogLayouts.createVerticalLayout(getContext(), true, null, checkBox))
                .setPositiveButton(R.string.preference_account_delete_dialog_continue, (dialogInterface, i) -> onDeleteConfirmed(checkBox, dialogInterface, i))
                .setNegativeButton(R.string.preference_account_delete_dialog_cancel, AccountFragment::onDeleteCancelled)
                .setCancelable(true)
                .create();
        dialog.setOnShowListener(dialogInterface -> onDeleteDialogShown(deleteButton, dialog, dialogInterface));
        dialog.show();

        return true;
    }

    /**
     * The null check covers a toggle before onDeleteDialogShown has stored the button.
     */
    private static void updateDeleteButton(Button[] deleteButton, CompoundButton compoundButton, boolean isChecked) {
        if (deleteButton[0] != null) {
            deleteButton[0].setEnabled(isChecked);
        }
    }

    /**
     * Checks the checkbox again before deleting, so Continue does nothing unless it is ticked.
     */
    private void onDeleteConfirmed(AppCompatCheckBox checkBox, DialogInterface dialogInterface, int i) {
        if (!checkBox.isChecked()) {
            return;
        }

        deleteAccount();
    }

    /**
     * getButton returns the positive button only after the dialog is shown, which is why it is
     * read in the show listener.
     */
    private static void onDeleteDialogShown(Button[] deleteButton, AlertDialog dialog, DialogInterface dialogInterface) {
        deleteButton[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        deleteButton[0].setEnabled(false);
    }

    /**
     * Posts with no body to the delete URL, using a 15-second timeout and no retries. On success
     * the preference stays disabled, because logout follows.
     */
    private void deleteAccount() {
        final Preference deleteAccountPreference = findPreference("account_delete");

        deleteAccountPreference.setEnabled(false);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                DeviceHelper.getApiUrl(getContext(), R.string.account_delete_url),
                null,
                response -> onAccountDeleted(response),
                error -> onDeleteFailed(deleteAccountPreference, error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return AccountApi.authHeaders(AccountFragment.this.getContext());
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                0.0F));

        requestQueue.add(request);
    }

    /**
     * The application context is used for the toast because logout finishes the activity right
     * after.
     */
    private void onAccountDeleted(JSONObject response) {
        Toast.makeText(getContext().getApplicationContext(), R.string.preference_account_delete_success, Toast.LENGTH_LONG)
                .show();
        // Passing true runs the Google sign-out step before local data is cleared.
        logout(getActivity(), true);
    }

    private void onDeleteFailed(Preference deleteAccountPreference, VolleyError volleyError) {
        Sentry.capture(volleyError);

        deleteAccountPreference.setEnabled(true);

        Toast.makeText(getContext(), R.string.preference_account_delete_failure, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Builds the Google client with default sign-in plus email and connects it at once. The
     * activity is captured here and passed to the logout dialog and to logout.
     */
    private void setupLogout() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        googleClient.connect();

        final Activity activity = getActivity();
        Preference logoutPreference = findPreference(getString(R.string.key_logout));
        logoutPreference.setOnPreferenceClickListener(preference -> showLogoutDialog(activity, preference));
    }

    /**
     * The tracking toast is only a warning; logout still proceeds if confirmed. Returns true to
     * mark the click handled.
     */
    private boolean showLogoutDialog(Activity activity, Preference preference) {

        if (EmitterService.isRunning()) {
            Toast.makeText(activity, R.string.logout_tracking, Toast.LENGTH_LONG).show();
        }

        // notify log out (confirm yes/no)
        new AlertDialog.Builder(activity)
                .setTitle(R.string.logout_confirm_title)
                .setMessage(R.string.logout_confirm_message)
                .setPositiveButton(R.string.logout_confirm_yes, (dialog, which) -> onLogoutConfirmed(activity, dialog, which))
                .setNegativeButton(R.string.logout_confirm_no, AccountFragment::onLogoutCancelled)
                .show();

        return true;
    }

    private void onLogoutConfirmed(Activity activity, DialogInterface dialog, int which) {
        logout(activity, true);
    }

    /**
     * Null, empty or whitespace-only values map to the "no value" string. Any other value is
     * returned untrimmed.
     */
    private String valueOrNone(String value) {
        return (value == null || value.trim().length() <= 0) ? getString(R.string.preference_no_value) : value;
    }

    /**
     * Runs in two passes. With signOutGoogle true it only starts the Google sign-out and returns,
     * and onSignOutResult calls it again with false to do the local clearing.
     */
    private void logout(Activity activity, boolean signOutGoogle) {

        // Signs out of Google first, then comes back here to clear local data
        if (signOutGoogle) {
            Auth.GoogleSignInApi.signOut(googleClient)
                .setResultCallback((ResultCallback<Status>) status -> onSignOutResult(activity, status));
            return;
        }

        Toast.makeText(activity, R.string.logged_out, Toast.LENGTH_SHORT).show();

        // Erases account data
        SharedPreferences preferences = activity.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        // apply() writes the cleared preferences asynchronously.
        preferences.edit().clear().apply();

        // Stored rides are removed together with the account data.
        RideStorage.clearAll(getContext());

        // Reset settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        settings.edit()
            .clear()
            .apply();

        Sentry.clearContext();

        // Restart app after a short delay
        PendingIntent mainActivityIntent = PendingIntent.getActivity(activity, 324324, new Intent(activity, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mainActivityIntent);
        activity.finish();
    }

    /**
     * The status is only logged, and local data is cleared whether or not the Google sign-out
     * succeeded.
     */
    private void onSignOutResult(Activity activity, Status status) {
        Log.i(TAG, "Status:" + status);
        logout(activity, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the fields after the user returns to this screen.
        AccountApi.fetchAccount(this, requestQueue, this::loadUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // alwaysAccept matches every request, so all pending requests are dropped, including saves
        // in flight, whose handlers then never run. A pause lets them finish.
        requestQueue.cancelAll(AccountFragment::alwaysAccept);
        requestQueue.stop();
        googleClient.disconnect();
    }

    /**
     * Left empty because the preferences are loaded in onCreate through
     * addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

    }

    private static boolean alwaysAccept(Request request) {
        return true;
    }

    /**
     * The cancel handlers do nothing; the dialog dismisses itself.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int which) {
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
    }

    private static void onPasswordCancelled(DialogInterface dialog, int which) {
    }
}
