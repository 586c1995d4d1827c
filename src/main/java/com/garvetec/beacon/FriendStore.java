/*
 * Keeps a list of friends as one JSON array string under "friends" in the default shared
 * preferences. It also turns that list into (stream URL, password) pairs. Every change reloads the
 * whole list, edits it in memory and writes the full array back.
 */
package com.garvetec.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArraySet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendStore {

    /**
     * Appends without checking for an existing entry, so adding the same friend twice stores it
     * twice.
     */
    public static void addFriend(Context context, Friend friend) {
        List<Friend> friends = loadFriends(context);
        friends.add(friend);
        saveFriends(context, friends);
    }

    public static void saveFriends(Context context, List<Friend> friends) {
        JSONArray jsonArray = new JSONArray();
        // A friend whose toJson throws is skipped rather than aborting the save.
        for (Friend friend : friends) {
            try {
                jsonArray.put(friend.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // apply writes asynchronously, but later reads in the same process see the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("friends", jsonArray.toString()).apply();
    }

    public static List<Friend> loadFriends(Context context) {
        List<Friend> friends = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Malformed stored JSON keeps whatever friends were parsed before the error. The method
        // never returns null.
        try {
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("friends", "[]"));
            for (int i =0; i< jsonArray.length(); i++) {
                friends.add(Friend.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return friends;
    }

    public static Set<Pair<String, String>> getFriendStreams(Context context) {
        List<Friend> friends = loadFriends(context);
        // ArraySet compares Pair by contents, so two friends with the same token and password
        // produce one entry.
        Set<Pair<String, String>> set = new ArraySet<>();
        for (Friend friend : friends) {
            // The token fills the status_stream resource's placeholder to build each friend's API
            // URL.
            set.add(new Pair<String, String>(DeviceHelper.getApiUrl(context, R.string.status_stream, friend.token),
                    friend.password));
        }
        return set;
    }


    public static class Friend {
        public Friend(String firstName, String lastName, String token, String password) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.token = token;
            this.password = password;
        }

        public String firstName;
        public String lastName;
        public String token;
        public String password;

        static Friend fromJson(JSONObject jsonObject) throws JSONException {
            // toJson leaves out null names and tokens, so a missing key reads back as null.
            return new Friend(jsonObject.has("firstName") ? jsonObject.getString("firstName") : null,
                    jsonObject.has("lastName") ? jsonObject.getString("lastName") : null,
                    jsonObject.has("token") ? jsonObject.getString("token") : null,
                    jsonObject.has("password") ? jsonObject.getString("password") : null);
        }

        /**
         * org.json drops a key whose value is null.
         */
        JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);
            jsonObject.put("password", password);
            return jsonObject;
        }

        public String getFullName() {
            // A null part prints as "null", so a friend with first name "Ana" and no last name
            // gives "Ana null".
            return firstName +" " +lastName;
        }
    }
}
