package com.garvetec.beacon.activities.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText emailField;
    private EditText passwordField;

    private Button submitButton;
    private Button forgottenButton;

    private RequestQueue requestQueue;

    /**
     * Set in attemptLogin and cleared only in showLoginError. While it is set, back presses are
     * ignored.
     */
    private boolean loggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.login_activity_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        requestQueue = Volley.newRequestQueue(this);

        submitButton = findViewById(R.id.submit);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);

        emailField.requestFocus();

        submitButton.setOnClickListener(this::onSubmitClicked);
        passwordField.setOnKeyListener(this::onPasswordKey);

        forgottenButton = findViewById(R.id.forgotten);

        forgottenButton.setOnClickListener(this::onForgottenClicked);
    }

    private void onSubmitClicked(View v) {
        attemptLogin();
    }

    private boolean onPasswordKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so one Enter press starts one attempt rather than one per
        // down event and one per up event.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            attemptLogin();
            return true;
        }

        return false;
    }

    private void onForgottenClicked(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.activity_login_forgotten_url))));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    private void setFormEnabled(boolean doEnable) {
        emailField.setEnabled(doEnable);
        passwordField.setEnabled(doEnable);

        submitButton.setEnabled(doEnable);
        forgottenButton.setEnabled(doEnable);
    }

    private void attemptLogin() {
        // The form is disabled before sending, so the request cannot be submitted twice.
        // showLoginError re-enables it.
        loggingIn = true;
        setFormEnabled(false);

        JSONObject body = new JSONObject();
        try {
            body.put("email", emailField.getText().toString());
            body.put("password", passwordField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(this, R.string.login_url),
                body,
                this::handleLoginResponse,
                this::onLoginError);

        // The reply arrives later in handleLoginResponse, or in onLoginError if the network fails.
        requestQueue.add(request);
    }

    private void handleLoginResponse(JSONObject response) {
        // Any reply containing an "error" key is reported as bad credentials, whatever its
        // content.
        if (response.has("error")) {
            showLoginError(getString(R.string.login_failed_reason_bad_credentials));
        } else {
            onLoginSuccess(response);
        }
    }

    private void onLoginError(VolleyError volleyError) {
        Log.e(LoginActivity.class.getName(), volleyError.toString());

        showLoginError(getString(R.string.login_failed_reason_network));
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a request is pending, so the screen stays open until the request
        // settles.
        if (loggingIn) {
            return;
        }

        finish();

        super.onBackPressed();
    }

    private void showLoginError(String reason) {
        setFormEnabled(true);
        loggingIn = false;

        // The password is cleared and refocused with the keyboard shown, so the user can retype it
        // straight away.
        passwordField.setText("");
        passwordField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordField, 0);
        Toast.makeText(this, getString(R.string.login_failed, reason), Toast.LENGTH_SHORT).show();
    }

    private void onLoginSuccess(JSONObject response) {
        // The keyboard is hidden before the result is handed to LoginResultHandler.
        View focusedView = getCurrentFocus();

        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        try {
            LoginResultHandler.handleResult(this, response);
        } catch (JSONException e) {
            e.printStackTrace();

            setFormEnabled(true);
            showLoginError(getString(R.string.login_failed_reason_server_error));
        }
    }
}
