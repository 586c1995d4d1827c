/*
 * Lets the user add a friend from a pasted shared-account link. submitUrl pulls a token out of the
 * text and validateToken sends it, plus a password on a retry, as request headers.
 * handleValidationResponse then does one of three things: it saves the friend through FriendStore
 * and finishes with RESULT_OK, it asks for a password in a dialog, or it shows a toast. The add
 * button and URL field are disabled while a request is pending, and each path that ends without
 * finishing re-enables them.
 */
package com.garvetec.beacon.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.garvetec.beacon.FriendStore;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.DeviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMapAddFriendActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used for every validation request this screen sends.
     */
    private RequestQueue requestQueue;

    private Button addButton;
    private EditText urlField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_map_add_friend);
        requestQueue = Volley.newRequestQueue(this);

        // Preset so that leaving by back or up reports RESULT_CANCELED; only saveAccountAndFinish
        // replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addButton = findViewById(R.id.add);
        urlField = findViewById(R.id.url);

        addButton.setOnClickListener(this::submitUrl);
    }

    private void submitUrl(View view) {
        String url = urlField.getText().toString();
        // The greedy (.+)$ takes everything after the first "/shared/account/" up to the end of
        // the trimmed text, so "x/shared/account/abc" yields "abc"; the capture needs at least one
        // character, so text ending right after the prefix gives no token.
        Pattern pattern = Pattern.compile("/shared/account/(.+)$");
        Matcher m = pattern.matcher(url.trim());

        String token = null;
        // The first match already reaches the end of the input, so the loop assigns at most once;
        // token stays null when the prefix is absent.
        while (m.find())
            token = m.group(1);

        if (token == null) {
            reportInvalidUrl();
            return;
        }

        validateToken(token, null);
    }

    private void validateToken(String token, String password) {
        Log.i("SSE", "Validating token");

        // Both inputs stay disabled until a response, error or dialog path re-enables them, so a
        // second request cannot be started meanwhile.
        addButton.setEnabled(false);
        urlField.setEnabled(false);

        // The body is null. The token and the optional password travel only in the map returned by
        // getHeaders() below.
        requestQueue.add(new JsonObjectRequest(
                DeviceHelper.getUrl(this, R.string.status_shared_account_url),
                null,
                response -> handleValidationResponse(token, password, response),
                this::onValidationError) {
            // Builds a fresh map on each call; the password header is present only on the retry
            // that follows the password dialog.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> data = new HashMap<>();
                data.put("AccountLink", token);

                if (password != null)
                    data.put("AccountPassword", password);

                return data;
            }
        });
    }

    private void handleValidationResponse(String token, String password, JSONObject response) {
        // Handle errors
        if (response.has("error")) {
            String error;

            try {
                error = response.getString("error");
            }
            catch (JSONException e) {
                e.printStackTrace();
                reportInvalidUrl();
                return;
            }

            // Password error
            if (error.equals("password")) {
                // A "password" error opens the dialog; on a first attempt the form stays disabled
                // while the dialog is open, and the dialog's buttons decide what happens next.
                promptForPassword(token);

                // A non-null password means this was already a retry, so the form is re-enabled
                // and "Invalid password." is shown alongside the new dialog.
                if (password != null)
                    restoreFormWithError(true);

                return;
            }

            // Any other error value is reported the same way as a malformed link.
            reportInvalidUrl();
            return;
        }

        JSONObject userDataJson;
        try {
            // A success body must hold a "user" object with string "firstname" and "lastname"; if
            // any of these is missing, the JSONException path shows the invalid-link toast instead
            // of saving.
            userDataJson = response.getJSONObject("user");
            saveAccountAndFinish(token, userDataJson.getString("firstname"), userDataJson.getString("lastname"), password);
        }
        catch (JSONException e) {
            e.printStackTrace();
            reportInvalidUrl();
        }
    }

    /**
     * Network failures and HTTP error statuses all end here and are reported as an invalid link.
     */
    private void onValidationError(VolleyError volleyError) {
        reportInvalidUrl();
    }

    private void saveAccountAndFinish(String token, String firstname, String lastname, String password) {
        // The password is stored with the friend, and is null when none was asked for.
        FriendStore.Friend friend = new FriendStore.Friend(firstname, lastname, token, password);
        FriendStore.addFriend(this, friend);

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void reportInvalidUrl() {
        restoreFormWithError(false);
    }

    /**
     * Re-enables the inputs, then shows either the localized invalid-link message or, when
     * passwordError is true, the fixed text "Invalid password.".
     */
    private void restoreFormWithError(boolean passwordError) {
        addButton.setEnabled(true);
        urlField.setEnabled(true);

        if (!passwordError) {
            Toast.makeText(this, R.string.friends_map_invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Invalid password.", Toast.LENGTH_SHORT).show();
    }

    private void promptForPassword(String token) {
        // Wrapping the field in a LinearLayout lets it take left and right padding equal to the
        // activity's vertical margin dimension.
        LinearLayout layout = new LinearLayout(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        layout.setPadding(padding, 0, padding, 0);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText passwordField = new EditText(this);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(passwordField);

        // The positive button resends the same token with the typed text, so an empty field sends
        // an empty password rather than none. The negative button and cancelling by back or an
        // outside tap both only re-enable the form.
        new AlertDialog.Builder(this)
                .setTitle(R.string.friends_map_add_dialog_password_title)
                .setView(layout)
                .setPositiveButton(R.string.friends_map_add_dialog_password_continue, (dialog, i) ->
                        onPasswordConfirmed(token, passwordField, dialog, i))
                .setNegativeButton(android.R.string.cancel, (dialog, i) -> onPasswordCancelled(passwordField, dialog, i))
                .setOnCancelListener(dialog -> onPasswordCancelled(passwordField, dialog, DialogInterface.BUTTON_NEGATIVE))
                .show();

        // Posted to the layout so the keyboard is requested once the dialog's views have been laid
        // out.
        layout.post(() -> showKeyboard(passwordField));
    }

    private void onPasswordConfirmed(String token, EditText passwordField, DialogInterface dialog, int i) {
        validateToken(token, passwordField.getText().toString());
    }

    private void onPasswordCancelled(EditText passwordField, DialogInterface dialog, int i) {
        addButton.setEnabled(true);
        urlField.setEnabled(true);
    }

    private void showKeyboard(EditText passwordField) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // If the system returns no input service, the keyboard is simply not shown.
        if (imm == null)
            return;

        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts like back, so the result stays RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
