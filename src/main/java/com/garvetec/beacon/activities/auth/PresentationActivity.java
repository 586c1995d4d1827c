package com.garvetec.beacon.activities.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.util.DialogLayouts;
import com.garvetec.beacon.util.LocaleHelper;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen offering Google sign-in, email login, registration, and name-only registration.
 */
public class PresentationActivity extends AppCompatActivity {
    private static final String TAG = PresentationActivity.class.getName();

    private GoogleSignInClient googleSignInClient;

    private Button googleSignInButton;
    private Button emailSignInButton;
    private TextView registerView;
    private Button justUseNameButton;

    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);

        googleSignInButton = findViewById(R.id.google_sign_in_button);
        emailSignInButton = findViewById(R.id.email_sign_in_button);
        registerView = findViewById(R.id.register);

        VectorDrawableCompat drawable = VectorDrawableCompat.create(emailSignInButton.getResources(), R.drawable.ic_email_white_24dp, emailSignInButton.getContext().getTheme());
        emailSignInButton.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );

        registerView.setOnClickListener(this::onRegisterClicked);
        emailSignInButton.setOnClickListener(this::onEmailSignInClicked);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.login_with_google_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso);
        googleSignInButton.setOnClickListener(this::onGoogleSignInClicked);

        TextView readAgreements = findViewById(R.id.readAgreements);
        readAgreements.setText(Html.fromHtml(this.getString(R.string.activity_login_agree)));
        readAgreements.setMovementMethod(LinkMovementMethod.getInstance());

        requestQueue = Volley.newRequestQueue(this);

        justUseNameButton = findViewById(R.id.justUseName);
        justUseNameButton.setOnClickListener(this::onJustUseNameClicked);

        // Resets the "debug" preference to false every time this screen is created.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("debug", false)
                .apply();
    }

    private void onRegisterClicked(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void onEmailSignInClicked(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void onGoogleSignInClicked(View view) {
        // The buttons stay disabled until the sign-in result comes back. The failure paths below
        // re-enable them.
        setButtonsEnabled(false);

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 1);
    }

    private void onJustUseNameClicked(View v) {
        showNameDialog();
    }

    private void setButtonsEnabled(boolean doEnable) {
        googleSignInButton.setEnabled(doEnable);
        emailSignInButton.setEnabled(doEnable);
        registerView.setEnabled(doEnable);
        justUseNameButton.setEnabled(doEnable);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        GoogleSignInAccount account;

        try {
            // If the Google task fails, the buttons are re-enabled and nothing is sent to the
            // server.
            account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);
        } catch (com.google.android.gms.common.api.ApiException e) {
            e.printStackTrace();

            setButtonsEnabled(true);

            return;
        }

        Log.i(TAG, "[Google] Success! Email: " + account.getEmail());
        Log.i(TAG, "[Google] Sending token back to server");

        JSONObject body;

        try {
            body = new JSONObject();
            body.put("token", account.getIdToken());
        } catch (JSONException e) {
            e.printStackTrace();

            Sentry.capture(e);

            Toast.makeText(this, R.string.login_failed_reason_server_error, Toast.LENGTH_LONG).show();
            setButtonsEnabled(true);

            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(this, R.string.login_with_google_url) + "?locale=" + LocaleHelper.getLocale(this),
                body,
                this::handleGoogleServerResponse,
                this::onGoogleError);

        // The server reply arrives later in handleGoogleServerResponse, or in onGoogleError.
        requestQueue.add(request);
    }

    private void handleGoogleServerResponse(JSONObject response) {
        // Any reply containing an "error" key is reported as a server error.
        if (response.has("error")) {
            Toast.makeText(this, R.string.login_failed_reason_server_error, Toast.LENGTH_LONG).show();
            setButtonsEnabled(true);
            return;
        }

        try {
            LoginResultHandler.handleResult(this, response);
        } catch (JSONException e) {
            e.printStackTrace();

            Toast.makeText(this, R.string.login_failed_reason_server_error, Toast.LENGTH_LONG).show();
            setButtonsEnabled(true);
        }
    }

    private void onGoogleError(VolleyError volleyError) {
        // Network failures are reported to Sentry, and the buttons are re-enabled so the user can
        // try again.
        Sentry.capture(volleyError);

        Toast.makeText(this, R.string.login_failed_reason_server_error, Toast.LENGTH_LONG).show();
        setButtonsEnabled(true);
    }

    private void showNameDialog() {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        LinearLayout dialogLayout = DialogLayouts.createVerticalLayout(this, true, null, editText);

        new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setTitle(R.string.presentation_activity_user_name_dialog_title)
                .setPositiveButton(R.string.presentation_activity_user_name_dialog_continue, (dialog, which) -> this.onNameConfirmed(editText, dialog, which))
                .setNegativeButton(R.string.presentation_activity_user_name_dialog_cancel, (dialog, which) -> {})
                .show();

        // Posted to the layout so the keyboard is requested only after the dialog's views are laid
        // out.
        dialogLayout.post(() -> this.showKeyboard(editText));
    }

    private void onNameConfirmed(EditText editText, DialogInterface dialogInterface, int i) {
        registerWithName(editText.getText().toString());
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void registerWithName(String name) {
        // Splits on the first space only. For example, "Ada Lovelace King" gives firstname "Ada"
        // and lastname "Lovelace King", and a single word gives lastname "". A blank name trims to
        // "", which splits into [""], so firstname is then "".
        String[] parts = name.trim().split(" ", 2);
        String firstname, lastname;

        if (parts.length <= 0) {
            return;
        }

        firstname = parts[0];
        lastname = "";

        if (parts.length > 1) {
            lastname = parts[1];
        }

        setButtonsEnabled(false);

        JSONObject body = new JSONObject();
        try {
            body.put("firstname", firstname);
            body.put("lastname", lastname);
            // A name-only account is sent with an empty email and a JSON null password.
            body.put("email", "");
            body.put("password", JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);

            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(this, R.string.register_url) + "?locale=" + LocaleHelper.getLocale(this),
                body,
                this::onRegisterResponse,
                this::onRegisterError
        );

        requestQueue.add(request);
    }

    private void onRegisterResponse(JSONObject response) {
        if (response.has("error")) {
            try {
                // The server's error text is only logged. The user always sees the generic server
                // error message.
                Log.i(TAG, "Error: " + response.getString("error"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showRegisterError(R.string.register_failed_reason_server_error);
            return;
        }

        try {
            Log.i(TAG, response.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            LoginResultHandler.handleResult(this, response);
        } catch (JSONException e) {
            e.printStackTrace();
            showRegisterError(R.string.register_failed_reason_server_error);
        }
    }

    private void onRegisterError(VolleyError volleyError) {
        Log.e(RegisterActivity.class.getName(), volleyError.toString());

        showRegisterError(R.string.register_failed_reason_network);
    }

    private void showRegisterError(int reason) {
        setButtonsEnabled(true);
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen.
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in result (request code 1) is handled here.
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
}
