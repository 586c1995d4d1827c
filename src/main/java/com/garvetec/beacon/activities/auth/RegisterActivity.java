/*
 * Collects first name, last name, email and password and posts them as one JSON object, with the
 * device locale appended as a query parameter. A network failure, an answer holding "error" and an
 * answer LoginResultHandler cannot read each end in showRegisterError, which shows a message and
 * re-enables the submit button. Only a complete answer stores the session and leaves this screen.
 */
package com.garvetec.beacon.activities.auth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.util.LocaleHelper;

import io.sentry.Sentry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. Posts to register_url as PresentationActivity's name-only registration does,
 * and hands a successful answer to LoginResultHandler.
 */
public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = RegisterActivity.class.getName();

    private EditText firstnameField;
    private EditText lastnameField;
    private EditText emailField;
    private EditText passwordField;
    private Button submitButton;

    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = Volley.newRequestQueue(this);

        firstnameField = findViewById(R.id.firstname);
        lastnameField = findViewById(R.id.lastname);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(this::register);
    }

    private void register(View view) {
        // The field texts are sent as typed, empty ones included; nothing is validated here.
        JSONObject body = new JSONObject();
        try {
            body.put("firstname", firstnameField.getText().toString());
            body.put("lastname", lastnameField.getText().toString());
            body.put("email", emailField.getText().toString());
            body.put("password", passwordField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        // The button stays disabled while the request is pending; showRegisterError enables it.
        submitButton.setEnabled(false);

        // The locale travels in the query string, not in the body.
        requestQueue.add(new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(this, R.string.register_url) + "?locale=" + LocaleHelper.getLocale(this),
                body,
                this::onRegisterResponse,
                this::onRegisterError));
    }

    private void onRegisterResponse(JSONObject response) {
        // A successful HTTP answer can still carry an "error" field; its text is only logged, and
        // the user sees the generic server message.
        if (response.has("error")) {
            Log.i(TAG, "Error: " + response.optString("error"));
            showRegisterError(R.string.register_failed_reason_server_error);
            return;
        }

        try {
            // On success this call finishes the activity. A missing token lands in the catch
            // instead and is shown as a server error.
            LoginResultHandler.handleResult(this, response);
        } catch (JSONException e) {
            e.printStackTrace();
            showRegisterError(R.string.register_failed_reason_server_error);
        }
    }

    private void onRegisterError(VolleyError volleyError) {
        // Volley sends timeouts and non-success HTTP statuses here as well, and all of them are
        // reported as a network problem.
        Log.e(TAG, volleyError.toString());
        showRegisterError(R.string.register_failed_reason_network);
    }

    /**
     * Every failure path passes through here, which restores the button that register disabled.
     */
    private void showRegisterError(int reason) {
        submitButton.setEnabled(true);
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
