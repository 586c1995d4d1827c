/*
 * Runs the first half of an account link: an authenticated GET to the provider's connect endpoint,
 * whose JSON answer holds the authorization address under "url". openAuthorization then starts
 * OauthActivity for a result on the fragment, passing the provider so the activity can recognize
 * its callback address, and the title resource. A failed request is only reported to Sentry;
 * nothing is shown to the user.
 */
package com.garvetec.beacon;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garvetec.beacon.util.AuthHeaders;

import io.sentry.Sentry;

import java.util.Map;

import org.json.JSONObject;

/**
 * Links a third-party account: the server gives the provider's authorization address, which
 * OauthActivity opens for a result on the fragment.
 */
public class OauthHelper {
    public static void startOauth(final Fragment fragment, RequestQueue requestQueue, final int requestCode, final String provider, final int titleRes) {
        requestQueue.add(new JsonObjectRequest(Request.Method.GET,
                DeviceHelper.getBaseUrl(fragment.getContext()) + provider + "/connect?in_app=true", null,
                response -> openAuthorization(fragment, requestCode, provider, titleRes, response),
                Sentry::capture) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(fragment.getContext());
            }
        });
    }

    private static void openAuthorization(Fragment fragment, int requestCode, String provider, int titleRes, JSONObject response) {
        Intent intent = new Intent(fragment.getContext(), OauthActivity.class);
        intent.putExtra("url", response.optString("url"));
        intent.putExtra("provider", provider);
        intent.putExtra("titleRes", titleRes);
        // The result arrives in the fragment's onActivityResult under the requestCode given to
        // startOauth.
        fragment.startActivityForResult(intent, requestCode);
    }
}
