/*
 * Reads the stored API token from the private ACCOUNT preferences and wraps it in a Bearer
 * Authorization header map for HTTP requests.
 */
package com.garvetec.beacon.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AuthHeaders {
    public static String getToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        return preferences.getString("token", "");
    }

    public static HashMap<String, String> getAuthHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + getToken(context));
        return headers;
    }
}
