/*
 * Lists the runtime permissions the app needs and builds a user-facing explanation for those not
 * yet granted. getRequiredPermissions flattens permission groups into one deduplicated array.
 * getExplanation pairs each group with a message resource and joins the messages of groups that
 * hasPermissions reports as missing.
 */
package com.garvetec.beacon.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garvetec.beacon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionList {
    public final static String[] REQUIRED_PERMISSIONS;
    private static final String TAG = PermissionList.class.getName();

    static {
        REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * Pairs a missing flag with the string resource to show when the group is missing.
     */
    private static class PermissionRationale {
        PermissionRationale(Boolean shouldInclude, int msgId) {
            isMissing = shouldInclude;
            messageResId = msgId;
        }

        public Boolean isMissing;
        public int messageResId;
    }

    public static String[] getRequiredPermissions(Context context) {
        ArrayList<String[]> permissions = new ArrayList<>();
        permissions.add(REQUIRED_PERMISSIONS);

        String[] list = mergePermissions(permissions);
        Log.i(TAG, "Permissions => " + Arrays.toString(list));
        return list;
    }

    public static String getExplanation(Context context) {
        ArrayList<PermissionRationale> rationales = new ArrayList<>();
        rationales.add(new PermissionRationale(
                !hasPermissions(context, REQUIRED_PERMISSIONS),
                R.string.emitter_explanation_base));

        StringBuilder builder = new StringBuilder();
        for (PermissionRationale rationale : rationales) {
            if (!rationale.isMissing)
                continue;

            // Separates messages with a blank line; the result is an empty string when nothing is
            // missing.
            if (builder.length() > 0)
                builder.append("\n\n");
            builder.append(context.getString(rationale.messageResId));
        }

        return builder.toString();
    }

    /**
     * Keeps first-occurrence order and drops repeats, e.g. {A,B} and {B,C} give {A,B,C}.
     */
    private static String[] mergePermissions(List<String[]> permissions) {
        ArrayList<String> list = new ArrayList<>();
        for (String[] perms : permissions) {
            for (String perm : perms) {
                if (!list.contains(perm))
                    list.add(perm);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns false at the first permission not granted; an empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
