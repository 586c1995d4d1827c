/*
 * Supplies the FirebaseAnalytics instance, first tagging it with the account's user id and email
 * from the private "ACCOUNT" preferences, and defines shared event key and value names. The user
 * id is the stored "user_id", otherwise decoded from the stored token, and "-1" whenever it cannot
 * be found.
 */
package com.garvetec.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAnalytics {

    public static String tutorialKey = "tutorial";
    public static String statusKey = "status";
    public static String laterKey = "later";
    public static String noValue = "no";
    public static String yesValue = "yes";
    public static String permissionKey = "permission";
    public static String rejectedNameKey = "rejected_name";
    public static String permissionsAllGrantedKey = "permissions_all_granted";

    public static FirebaseAnalytics getAnalytics(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        // The user properties are set again on every call, so they follow whatever the preferences
        // currently hold. The email is empty when none is stored.
        instance.setUserProperty("id", getUserId(sharedPreferences));
        instance.setUserProperty("email", sharedPreferences.getString("email", ""));
        return instance;
    }

    private static String getUserId(SharedPreferences sharedPreferences) {
        if(sharedPreferences.contains("user_id")) {
            return sharedPreferences.getString("user_id", "-1");
        }
        String token = sharedPreferences.getString("token", "");
        // The id is read from the second dot-separated segment. An empty token splits into one
        // element, so it returns "-1".
        String[] split = token.split("\\.");
        if(split.length < 2) return "-1";
        String stringBody ;
        try{
            // The segment is decoded as URL-safe Base64. Malformed input throws
            // IllegalArgumentException and is reported to Sentry.
            stringBody = new String(Base64.decode(split[1], Base64.URL_SAFE));
        }
        catch (IllegalArgumentException x){
            io.sentry.Sentry.capture(x);
            return "-1";
        }

        JSONObject body;
        try {
            body = new JSONObject(stringBody);
            // getLong accepts a number or a numeric string. A missing or non-numeric "user_id"
            // throws JSONException, which gives "-1".
            return String.valueOf(body.getLong("user_id"));
        } catch (JSONException e) {
            io.sentry.Sentry.capture(e);
            return "-1";
        }
    }
}
