/*
 * Stores the session token in the private "ACCOUNT" preferences, along with the email when the
 * answer has one, and then replaces the whole task with MainActivity. A missing "token" throws
 * JSONException before anything is stored or started, which leaves the caller to report the error.
 */
package com.garvetec.beacon.activities.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvetec.beacon.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the session of a login, Google login or register answer and opens the main screen.
 */
public class LoginResultHandler {
    public static void handleResult(Activity activity, JSONObject response) throws JSONException {
        SharedPreferences.Editor editor = activity.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit()
                .putString("token", response.getString("token"));
        if (response.has("email"))
            editor.putString("email", response.getString("email"));
        editor.apply();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
