/*
 * Builds the Volley GET request that loads the shared accounts and turns its JSON array into
 * SharedAccount objects. The request adds the stored bearer token as headers. Its listeners route
 * the array to handleAccounts and failures to handleError, and both report to the optional
 * SharedAccountsCallback. While parsing, handleAccounts also records in default preferences
 * whether any account has a phone number.
 */
package com.garvetec.beacon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccount;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    /**
     * Receives either the parsed list or the Volley error for one request.
     */
    public interface SharedAccountsCallback {
        void onSuccess(List<SharedAccount> accounts);
        void onError(VolleyError error);
    }

    public static JsonArrayRequest createRequest(Context context, SharedAccountsCallback callback) {
        String url = DeviceHelper.getApiUrl(context, R.string.shared_accounts_url);
        return new JsonArrayRequest(Request.Method.GET, url, null,
                response -> handleAccounts(context, callback, response),
                error -> handleError(callback, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(context);
            }
        };
    }

    private static void handleAccounts(Context context, SharedAccountsCallback callback, JSONArray response) {
        ArrayList<SharedAccount> accounts = new ArrayList<>();
        int withPhoneNumberCount = 0;
        for (int i = 0; i < response.length(); i++) {
            // A malformed item is logged, passed to Sentry.capture and skipped; the other accounts are
            // still returned.
            try {
                JSONObject object = response.getJSONObject(i);
                // id, link, password, can_send_message and post_tweet must be present and of the
                // right type, or the getter throws and the item is skipped. The other fields
                // become null when missing or JSON null, since isNull covers both.
                SharedAccount account = new SharedAccount(
                        object.getLong("id"),
                        object.isNull("name") ? null : object.getString("name"),
                        object.isNull("email") ? null : object.getString("email"),
                        object.isNull("phone_number") ? null : object.getString("phone_number"),
                        object.getString("link"),
                        object.getBoolean("password"),
                        object.isNull("privacy_zone") ? null : new SharedAccount.PrivacyZone(
                                object.getJSONObject("privacy_zone").getDouble("latitude"),
                                object.getJSONObject("privacy_zone").getDouble("longitude"),
                                object.getJSONObject("privacy_zone").getInt("radius")
                            ),
                        object.getBoolean("can_send_message"),
                        object.getBoolean("post_tweet"),
                        object.isNull("twitter_send_message") ? null : object.getString("twitter_send_message")
                );
                if (account.getPhoneNumber() != null) {
                    withPhoneNumberCount++;
                }
                accounts.add(account);
            } catch (JSONException e) {
                Log.e(RequestFactory.class.getName(), e.getMessage());
                Sentry.capture(e);
            }
        }

        Log.i(SharedAccount.class.getName(), "Contact with phone number count: " + withPhoneNumberCount);
        // The flag is overwritten on every successful response, so it follows the latest list;
        // e.g. if no parsed account has a phone number it becomes false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("hasContactsWithPhoneNumbers", withPhoneNumberCount > 0).apply();

        // A null callback is allowed: parsing and the preference update still happen.
        if (callback != null) {
            callback.onSuccess(accounts);
        }
    }

    private static void handleError(SharedAccountsCallback callback, VolleyError error) {
        if (callback != null)
            callback.onError(error);
    }
}
