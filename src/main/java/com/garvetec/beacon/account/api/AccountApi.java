/*
 * Sends account reads and writes to the server's account endpoint through a caller-supplied Volley
 * queue, authenticating each request with a bearer token read from the "ACCOUNT" shared
 * preferences. fetchAccount issues a GET and hands the JSON reply to the caller's listener.
 * saveField wraps one key and value in a JSON object and passes it, like saveSettings, to
 * saveSettingsWithCallback, which POSTs it. During a save the given Preference is disabled until
 * either result handler re-enables it, and the optional Runnable runs only on success.
 */
package com.garvetec.beacon.account.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    private final static String logTag = AccountApi.class.getName();

    /**
     * The fragment's context is read twice: once now for the URL, and again when Volley asks for
     * headers. On failure only onFetchError runs, so the listener gets no call at all.
     */
    public static void fetchAccount(final Fragment fragment, RequestQueue requestQueue, Response.Listener<JSONObject> responseListener) {
        requestQueue.add(new JsonObjectRequest(Request.Method.GET,
                DeviceHelper.getApiUrl(fragment.getContext(), R.string.account_url),
                null,
                responseListener,
                AccountApi::onFetchError) {
            // Headers are built from the fragment's getContext() through authHeaders, so each fetch carries
            // the currently stored token.
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(fragment.getContext());
            }
        });
    }

    /**
     * Only logs; unlike a failed save, a failed fetch is not sent to Sentry.
     */
    private static void onFetchError(VolleyError volleyError) {
        Log.e(logTag, "Could not get response");
    }

    public static void saveField(Context context, RequestQueue requestQueue, String key, Object value, final Preference preference) {
        saveFieldWithCallback(context, requestQueue, key, value, preference, null);
    }

    /**
     * Example: key "email" with value null becomes {"email": null}. If put throws, the error is
     * reported and the method returns before saveSettingsWithCallback, so the preference is never
     * disabled and no request is sent.
     */
    public static void saveFieldWithCallback(final Context context, RequestQueue requestQueue, String key, Object value, final Preference preference, final Runnable successCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A missing value is sent as JSON null
            jsonObject.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        saveSettingsWithCallback(context, requestQueue, jsonObject, preference, successCallback);
    }

    public static void saveSettings(Context context, RequestQueue requestQueue, JSONObject jsonObject, final Preference preference) {
        saveSettingsWithCallback(context, requestQueue, jsonObject, preference, null);
    }

    /**
     * The preference gets setEnabled(false) before sending, and both result handlers call setEnabled(true), so every
     * path ends with setEnabled(true).
     */
    public static void saveSettingsWithCallback(final Context context, RequestQueue requestQueue, JSONObject jsonObject, final Preference preference, final Runnable successCallback) {
        preference.setEnabled(false);
        JsonObjectRequest setSettings = new JsonObjectRequest(Request.Method.POST,
                DeviceHelper.getApiUrl(context, R.string.account_url),
                jsonObject,
                response -> onSettingSaved(preference, successCallback, response),
                error -> onSettingSaveError(preference, error)
        ) {

            @Override
            public Map<String, String> getHeaders() {
                return authHeaders(context);
            }

        };
        // Disables Volley's response cache for this POST.
        setSettings.setShouldCache(false);
        requestQueue.add(setSettings);
    }

    /**
     * The response body is ignored; a save counts as successful whenever Volley delivers a
     * response.
     */
    private static void onSettingSaved(Preference preference, Runnable successCallback, JSONObject response) {

        Log.i(logTag, "Parameter saved!");
        preference.setEnabled(true);
        if (successCallback != null) {
            successCallback.run();
        }
    }

    /**
     * No callback runs on error. The preference still gets setEnabled(true), and the error goes to Sentry.
     */
    private static void onSettingSaveError(Preference preference, VolleyError volleyError) {
        Log.e(logTag, "Could not save parameter.");
        preference.setEnabled(true);

        Sentry.capture(volleyError);
    }

    /**
     * Builds a new map on each call, so a token stored after the request was created is still
     * picked up. When no token is stored, getString's default is used. Example: stored token "abc"
     * gives Authorization: Bearer abc.
     */
    public static Map<String, String> authHeaders(Context context) {
        // The "ACCOUNT" file name must match the one AccountFragment.logout clears.
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + token);

        return params;
    }
}
