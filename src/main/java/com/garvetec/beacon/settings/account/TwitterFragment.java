/*
 * Shows one preference that links or unlinks Twitter for the account. Each resume fetches the
 * account, and onUserLoaded reads "connected_to_twitter", sets the title to match and enables the
 * preference. A click either sends an authenticated GET to the provider's disconnect URL or starts
 * OAuth through OauthHelper with request code 7. A successful disconnect, or an OK result for that
 * code, fetches the account again to refresh the state. Pending requests are cancelled in onPause
 * and the queue is stopped in onDestroy.
 */
package com.garvetec.beacon.settings.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.OauthHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.account.api.AccountApi;

import io.sentry.Sentry;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFragment extends PreferenceFragmentCompat {

    private static final String TAG = TwitterFragment.class.getName();

    private RequestQueue requestQueue;

    private Preference twitterPreference;

    /**
     * Stays false until the first successful load, and decides what a click does.
     */
    private boolean connectedToTwitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_account_third_party);
        requestQueue = Volley.newRequestQueue(getContext());

        initTwitterPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountApi.fetchAccount(this, requestQueue, this::onUserLoaded);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels everything in the queue, including a disconnect in progress, whose success
        // handler then never refreshes the title.
        requestQueue.cancelAll(TwitterFragment::alwaysAccept);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    private void initTwitterPreference() {
        twitterPreference = findPreference("connect_with_twitter");

        twitterPreference.setOnPreferenceClickListener(this::onTwitterClicked);
    }

    /**
     * Uses the flag from the last load. A click before any load sees the false default and starts
     * OAuth.
     */
    private boolean onTwitterClicked(Preference preference) {
        if (connectedToTwitter) {
            disconnectTwitter("twitter");
        } else {
            // The request code 7 passed here must match the one checked in onActivityResult.
            OauthHelper.startOauth(this, requestQueue, 7, "twitter", R.string.preference_connect_with_twitter_activity_title);
        }

        return true;
    }

    /**
     * A missing user or flag throws, and the error goes to Sentry with the title and enabled state
     * left unchanged.
     */
    private void onUserLoaded(JSONObject jsonObject) {
        try {
            JSONObject user = jsonObject.getJSONObject("user");
            connectedToTwitter = user.getBoolean("connected_to_twitter");
        } catch (JSONException e) {
            Sentry.capture(e);
            return;
        }

        twitterPreference.setTitle(connectedToTwitter ? getString(R.string.preference_connect_with_twitter_disconnect) : getString(R.string.preference_connect_with_twitter));
        twitterPreference.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled flows and other request codes are ignored, so no refetch happens for them.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            AccountApi.fetchAccount(this, requestQueue, this::onUserLoaded);
        }
    }

    /**
     * The provider name is appended to the base URL, so "twitter" gives base +
     * "twitter/disconnect?in_app=true". Errors go only to Sentry, with no toast, and the reply is
     * read as plain text.
     */
    private void disconnectTwitter(String provider) {
        requestQueue.add(new StringRequest(Request.Method.GET,
                DeviceHelper.getBaseUrl(getContext()) + provider + "/disconnect?in_app=true",
                response -> onOAuthSuccess(response),
                Sentry::capture) {
            @Override
            public Map<String, String> getHeaders() {
                return AccountApi.authHeaders(TwitterFragment.this.getContext());
            }
        });
    }

    /**
     * Runs after a successful disconnect request. It logs the raw body, shows the OAuth success
     * toast and refetches the account so the title flips.
     */
    private void onOAuthSuccess(String response) {
        Log.i(TAG, response);
        Toast.makeText(getContext(), R.string.preference_oauth_success, Toast.LENGTH_LONG).show();
        AccountApi.fetchAccount(this, requestQueue, this::onUserLoaded);
    }

    /**
     * Matches every request, so the cancelAll in onPause empties the queue.
     */
    private static boolean alwaysAccept(Request request) {
        return true;
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

    }
}
