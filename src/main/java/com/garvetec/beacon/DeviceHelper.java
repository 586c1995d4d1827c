/*
 * Static helpers used across the app: runtime permission and location-provider checks that can
 * show dialogs from either an Activity or a support Fragment, parsing of the stored sensor list,
 * formatting of durations and measures, battery level, URL building and country-code lookup. Each
 * Activity or Fragment overload wraps its host in a PermissionTarget and delegates to one shared
 * implementation. Because of that, permission requests and settings screens are started by the
 * host that will receive the request code in its result callback. The permission and location
 * checks return 0 when nothing is needed, 1 when a dialog was shown and the caller must wait for a
 * later callback, and 2 when a ContinueCheck vetoed asking. Several helpers read either the
 * default shared preferences or the private "ACCOUNT" preferences.
 */
package com.garvetec.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.util.DialogLayouts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelper {


    /**
     * The fully qualified class name is used as the tag for every log line written here.
     */
    private static final String logTag = DeviceHelper.class.getName();

    /**
     * Only reports; it never asks the user. Below Android M permissions are granted at install
     * time, so nothing counts as missing there. An empty array also gives false.
     */
    public static boolean hasMissingPermissions(Activity activity, String[] permissions){
        // Is Android M or higher ?
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return false;
        }

        List<String> missingPermissions = new ArrayList<String>();

        for (String permission: permissions){
            if(activity.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED){
                // Permission not granted
                missingPermissions.add(permission);
            }
        }

        // True as soon as a single permission is missing, for example ["CAMERA",
        // "ACCESS_FINE_LOCATION"] with only the camera denied.
        return missingPermissions.size() >=1;
    }

    /**
     * Abstracts the host so the permission and location checks can run from an Activity or a
     * support Fragment. The request and activity-start calls must go through the same host whose
     * result callbacks will see the request code.
     */
    private interface PermissionTarget {
        void requestPermissions(String[] permissions, int requestCode);

        void startActivityForResult(Intent intent, int requestCode);

        Context getContext();
    }

    /**
     * Forwards each call unchanged to the wrapped Activity, which also serves as the context.
     */
    private static class ActivityPermissionTarget implements PermissionTarget {

        private Activity activity;

        public ActivityPermissionTarget(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void requestPermissions(String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }

    /**
     * Forwards to the support Fragment, so permission and activity results come back to the
     * fragment's own callbacks rather than only to its activity.
     */
    private static class FragmentPermissionTarget implements PermissionTarget {


        private Fragment fragment;

        public FragmentPermissionTarget(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void requestPermissions(String[] permissions, int requestCode) {
            fragment.requestPermissions(permissions, requestCode);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }

        @Override
        public Context getContext() {
            return fragment.getContext();
        }
    }


    /**
     * Checks the missing permissions for the target object and either asks them if it fails.
     * @param target The target to ask permissions from
     * @param permissions the array of permissions needed
     * @param requestCode the request code to send for onRequestResult
     * @param rationale the rationale that will be displayed to the user
     * @param alwaysAskListener if not null, decides whether the missing permissions are asked at all
     * @return 0 if not needed, 1 if asked the permission, and 2 if the alwaysAskListener told not to
     */
    static int checkAndRequestPermissions(final PermissionTarget target, final String[] permissions, final int requestCode, String rationale, final ContinueCheck alwaysAskListener) {
        // Is Android M or higher ?
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;

        // Each permission is checked against the host context, and the denied ones are collected.
        // The list is used only for its size below.
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (target.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission not granted
                missingPermissions.add(permission);
            }
        }

        Log.i(logTag, "size: " + String.valueOf(missingPermissions.size()));

        // All granted returns 0 without consulting alwaysAskListener, so a veto can only happen
        // when something is actually missing.
        if (missingPermissions.size() < 1) {
            return 0;
        }

        // A veto returns 2 without showing anything, and onContinue is not called on this path.
        if(alwaysAskListener != null && !alwaysAskListener.canContinue()){
            return 2;
        }

        // The dialog cannot be cancelled and has only an OK button, so the system request happens
        // only after the user confirms. The method returns 1 at once; the grant result arrives
        // later through requestCode. The whole permissions array is passed on, not just the
        // missing entries: with ["FINE", "CAMERA"] and only CAMERA denied, both are requested.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(target.getContext());
        builder.setCancelable(false).setMessage(rationale).setPositiveButton(target.getContext().getString(R.string.helper_require_permission_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(permissions, target, requestCode, dialog, which);
            }
        });

        builder.show();
        return 1;
    }

    /**
     * Convenience method to request permission from a confirmed dialog. Called by the "ok" button
     */
    private static void requestPermissions(final String[] permissions, PermissionTarget target, final int requestCode, DialogInterface dialog, int which) {
        Log.i(logTag, "Requesting permission " + Arrays.toString(permissions));
        target.requestPermissions(permissions, requestCode);
    }

    /**
     * Checks for all the missing permissions needed and requests them if necessary
     *
     * @param permissions an array with all the permission required
     * @param rationale   the rationale to show to the user
     * @return 1 = permission requested, 0 = permission not requested : all permissions granted.
     */
    public static int checkAndRequestPermissions(final Activity activity, final String[] permissions, final int requestCode, String rationale, ContinueCheck alwaysAskListener) {
        // Public Activity entry point that takes a ContinueCheck, so it can return 0, 1 or 2.
        return checkAndRequestPermissions(new ActivityPermissionTarget(activity), permissions, requestCode, rationale, alwaysAskListener);
    }

    /**
     * Package-private Fragment counterpart of the overload above.
     */
    static int checkAndRequestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, String rationale, ContinueCheck alwaysAskListener) {
        return checkAndRequestPermissions(new FragmentPermissionTarget(fragment), permissions, requestCode, rationale, alwaysAskListener);
    }

    /**
     * Checks for all the missing permissions needed and requests them if necessary
     *
     * @param permissions an array with all the permission required
     * @param rationale   the rationale to show to the user
     * @return 1 = permission requested, 0 = permission not requested : all permissions granted.
     */
    public static int checkAndRequestPermissions(final Activity activity, final String[] permissions, final int requestCode, String rationale) {
        // With a null listener no veto is possible, so the result is only 0 or 1.
        return checkAndRequestPermissions(new ActivityPermissionTarget(activity), permissions, requestCode, rationale, null);
    }

    /**
     * Fragment version with no listener. Results are 0 or 1, delivered to the fragment's
     * permission callback.
     */
    public static int checkAndRequestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, String rationale) {
        return checkAndRequestPermissions(new FragmentPermissionTarget(fragment), permissions, requestCode, rationale, null);
    }

    /**
     * Checks if GPS location service is enabled and asks user to enable if it is not.
     *
     * @param target        the target to ask from
     * @param requestCode   the request code to use for startActivityForResult
     * @return 0 = enabled, 1 = asked, 2 = alwaysAskListener !canContinue
     */
    static int checkLocationEnabled(final PermissionTarget target, final int requestCode, final RejectListener rejectListener, ContinueCheck alwaysAskListener, boolean notifyLowPrecision) {

        // Both providers are read once, up front. Every branch below depends only on these two
        // booleans and notifyLowPrecision.
        final LocationManager manager = (LocationManager) target.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.i(logTag, "GPS enabled: " + gpsEnabled);
        Log.i(logTag, "Network enabled: " + networkEnabled);

        // Without notifyLowPrecision any single enabled provider is enough. A device with only
        // network location enabled returns 0 even though GPS is off.
        if (!notifyLowPrecision && (gpsEnabled || networkEnabled))
            return 0;

        // This branch is entered only when exactly one provider is on. GPS on and network off asks
        // to enable network; network on and GPS off asks for high precision. With both off the
        // code falls through to the GPS dialog. With both on it reaches the gpsEnabled check and
        // returns 0.
        if (notifyLowPrecision && (networkEnabled || gpsEnabled) && (!networkEnabled || !gpsEnabled)) {
            final String message;
            if (!networkEnabled) {
                message = target.getContext().getString(R.string.helpers_enable_network);
                Log.w(logTag, "Network provider is disabled");
            } else {
                message = target.getContext().getString(R.string.helpers_enable_high_precision);
                Log.w(logTag, "Network provider is enabled, but not GPS.");
            }

            // This checkbox lets the user opt out of future low-precision prompts. It is read only
            // when Continue is pressed.
            final AppCompatCheckBox checkConfirmNotify = new AppCompatCheckBox(target.getContext());
            checkConfirmNotify.setText(R.string.helpers_enable_high_precision_d_ont_ask);

            // This dialog is shown without calling alwaysAskListener.canContinue, so a veto does
            // not suppress it. Only Continue reaches onContinue.
            new android.support.v7.app.AlertDialog.Builder(target.getContext()).setCancelable(false)
                    .setMessage(message)
                    .setView(DialogLayouts.createVerticalLayout(target.getContext(), true, null, checkConfirmNotify))
                    .setPositiveButton(target.getContext().getString(R.string.helpers_enable_network_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onHighPrecisionConfirmed(checkConfirmNotify, target, alwaysAskListener, dialog, which);
                        }
                    })
                    .setNegativeButton(target.getContext().getString(R.string.helpers_enable_network_change_mode), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Change mode" opens the location settings. The host receives
                            // requestCode in onActivityResult when the user comes back.
                            openLocationModeSettings(target, requestCode, dialog, which);
                        }
                    })
                    .show();

            // Returns 1 immediately, whichever button is later pressed.
            return 1;
        }

        // Only reachable with both providers off, or with both on while notifyLowPrecision is set,
        // so gpsEnabled here means both are on.
        if (gpsEnabled) {
            Log.d(logTag, "GPS is enabled, OK");
            return 0;
        } else {

            Log.d(logTag, "Not starting emitter: gps disabled.");

            // The veto is only consulted on this path, where both providers are off.
            if (alwaysAskListener != null && !alwaysAskListener.canContinue()) {
                return 2;
            }

            // Enable opens the location settings with requestCode. Cancel only reports through
            // rejectListener. Neither button calls onContinue.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(target.getContext());
            builder.setCancelable(false)
                    .setMessage(target.getContext().getString(R.string.helper_check_location_message))
                    .setPositiveButton(target.getContext().getString(R.string.helper_check_location_enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLocationSettings(target, requestCode, dialog, which);
                        }
                    }).setNegativeButton(target.getContext().getString(R.string.helper_check_location_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyRejected(rejectListener, dialog, which);
                }
            });
            builder.show();

            return 1;
        }
    }

    /**
     * The "askImprecise" preference is set to false only when the box is ticked. onContinue runs
     * either way, so the caller can proceed with the current precision.
     */
    private static void onHighPrecisionConfirmed(AppCompatCheckBox checkConfirmNotify, final PermissionTarget target, final ContinueCheck alwaysAskListener, DialogInterface dialog, int which) {
        if (checkConfirmNotify.isChecked()) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(target.getContext()).edit();
            edit.putBoolean("askImprecise", false).apply();
        }
        if (alwaysAskListener != null)
            alwaysAskListener.onContinue();
    }

    /**
     * Sends the user to the system location settings, with requestCode routed back to the host.
     */
    private static void openLocationModeSettings(final PermissionTarget target, final int requestCode, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        target.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the same settings screen as openLocationModeSettings. The two differ only in which
     * dialog calls them.
     */
    private static void openLocationSettings(final PermissionTarget target, final int requestCode, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        target.startActivityForResult(intent, requestCode);
    }

    /**
     * With a null listener, Cancel only closes the dialog and nothing is notified.
     */
    private static void notifyRejected(RejectListener rejectListener, DialogInterface dialog, int which) {
        if (rejectListener != null) {
            rejectListener.onReject();

        }
    }

    /**
     * Checks if GPS location service is enabled and asks user to enable if it is not.
     *
     * @param activity      the current activity
     * @param requestCode   the request code to use for startActivityForResult
     * @return 0 = enabled, 1 = asked, 2 = alwaysAskListener !canContinue
     */
    static int checkLocationEnabled(final Activity activity, final int requestCode, final RejectListener rejectListener, ContinueCheck alwaysAskListener, boolean notifyLowPrecision) {
        // Activity wrapper around the PermissionTarget implementation.
        return checkLocationEnabled(new ActivityPermissionTarget(activity), requestCode, rejectListener, alwaysAskListener, notifyLowPrecision);
    }

    /**
     * Fragment wrapper, so settings results return to the fragment.
     */
    static int checkLocationEnabled(final Fragment fragment, final int requestCode, final RejectListener rejectListener, ContinueCheck alwaysAskListener, boolean notifyLowPrecision) {
        return checkLocationEnabled(new FragmentPermissionTarget(fragment), requestCode, rejectListener, alwaysAskListener, notifyLowPrecision);
    }

    /**
     * Decides whether a check may go on asking the user.
     */
    interface ContinueCheck {
        /**
         * checks if we should continue asking.
         */
        boolean canContinue();

        /**
         * We want to continue, so do what has to be done.
         */
        void onContinue();
    }

    /**
     * Passes no ContinueCheck, so this overload never returns 2.
     */
    public static int checkLocationEnabled(final Activity activity, final int requestCode, final RejectListener rejectListener, boolean notifyLowPrecision) {
        return checkLocationEnabled(activity, requestCode, rejectListener, null, notifyLowPrecision);
    }

    public interface RejectListener {
        void onReject();
    }


    /**
     * The stored "sensors" string defaults to "[]", so an absent entry yields an empty list.
     * Invalid JSON, or any element that BeaconDevice.fromJson rejects, reports the error to Sentry
     * and returns null instead of a partial list. Callers therefore see null, empty or complete.
     */
    public static ArrayList<BeaconDevice> getSensors(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        String sensors = sharedPreferences.getString("sensors", "[]");
        Log.i(logTag, sensors);
        ArrayList<BeaconDevice> beaconDevices = null;
        JSONArray sensorsArray = null;
        try {
            sensorsArray = new JSONArray(sensors);
        } catch (JSONException e) {
            e.printStackTrace();
            io.sentry.Sentry.capture(e);
            return null;
        }
        beaconDevices = new ArrayList<>();
        for (int i = 0; i < sensorsArray.length(); i++) {
            try {
                JSONObject obj = (JSONObject) sensorsArray.get(i);
                BeaconDevice beaconDevice = BeaconDevice.fromJson(obj);
                beaconDevices.add(beaconDevice);
            } catch (JSONException e) {
                e.printStackTrace();
                io.sentry.Sentry.capture(e);
                return null;
            }
        }
        return beaconDevices;
    }

    /**
     * Example: 3725 gives hours 1, leftSeconds 125, minutes 2, seconds 5, formatted as "01:02:05".
     * 125 alone gives "02:05".
     */
    public static String formatDuration(long durationSecond) {
        long hours = (long) Math.floor(durationSecond / 3600);
        long leftSeconds = (durationSecond % 3600);
        long minutes = (long) Math.floor(leftSeconds / 60);
        long seconds = leftSeconds % 60;

        // Minutes and seconds are always two digits. The hour prefix is added only when hours is
        // above zero and is not wrapped at 24, so 90000 gives "25:00:00".
        String formatted = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        if (hours > 0) {
            formatted = String.format(Locale.US, "%02d:", hours) + formatted;
        }
        return formatted;
    }

    /**
     * POST request with a JSON array body and a JSON object response
     */
    public static class JsonPostRequest extends StringRequest {
        /**
         * The array is serialised again on every getBody call, so later changes to it before
         * sending show up in the body.
         */
        private JSONArray body;

        /**
         * Volley delivers the body as text. The lambda parses it into a JSONObject before the
         * caller's listener sees it, so the listener only ever gets parsed objects.
         */
        public JsonPostRequest(String url, JSONArray body, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
            super(Request.Method.POST,
                    url, (String response) -> parseResponse(listener, errorListener, response), errorListener);
            this.body = body;
        }

        private static void parseResponse(final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener, String response) {
            try {
                listener.onResponse(new JSONObject(response));
            } catch (JSONException e) {
                e.printStackTrace();
                io.sentry.Sentry.capture(e);
                // Unparsable responses are reported to Sentry and turned into a ParseError. With a
                // null errorListener they are dropped after reporting.
                if (errorListener != null)
                    errorListener.onErrorResponse(new ParseError());
            }
        }

        @Override
        public byte[] getBody() {
            try {
                // Encoded as UTF-8 to match the declared content type. null comes back only if
                // that encoding is unavailable.
                return body.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                io.sentry.Sentry.capture(e);
            }
            return null;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }
    }

    /**
     * Selects both the unit suffix and the conversion factor used by formatMeasure.
     */
    public enum DistanceUnit {
        DISTANCE,
        ALTITUDE,
        SPEED
    }

    /**
     * Converts a distance/altitude/speed value to string, according to user preference with the key_units key
     *
     * @param unit   the type of measure
     * @param format the format to use, in form of "%.1f" or "%.2f"
     * @param value  the value, in metric units (km, km/h or m)
     */
    public static String formatMeasure(Context context, DistanceUnit unit, String format, float value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored value other than exactly "metric" takes the imperial branch below.
        String unitsKey = sharedPreferences.getString(context.getString(R.string.key_units), context.getString(R.string.preference_units_default));
        // Every constant returns inside this switch, so the second switch only runs for non-metric
        // settings.
        if (unitsKey.equals("metric")) {
            switch (unit) {
                case DISTANCE:
                    return String.format(format, value) + " km";
                case SPEED:
                    return String.format(format, value) + " km/h";
                case ALTITUDE:
                    return String.format(format, value) + " m";
            }
        }
        switch (unit) {
            case DISTANCE:
                // Kilometres become miles: 10 with "%.1f" gives 10 / 1.609344 = 6.21, shown as
                // "6.2 mi". String.format uses the default locale, so the decimal separator may be
                // a comma.
                return String.format(format, value / 1.609344) + " mi";
            case SPEED:
                return String.format(format, value / 1.609344) + " mph";
            case ALTITUDE:
                // Metres become feet: 100 with "%.0f" gives 328.08, shown as "328 ft".
                return String.format(format, value / 0.3048) + " ft";
            default:
                return null;
        }

    }

    public static int getBatteryLevel(Context context) {
        // Registering a null receiver only returns the current sticky battery intent; nothing
        // stays registered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // -1 means no battery status was available at all.
        if (batteryIntent == null)
            return -1;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            // Missing extras give a neutral 50 rather than -1, so -1 keeps meaning no intent.
            return 50;
        }

        // The result is a percentage of scale: level 45 with scale 200 gives 22.5, which rounds to
        // 23.
        return Math.round(((float) level / (float) scale) * 100.0f);
    }


    public static String getBaseUrl(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debug = sharedPreferences.getBoolean("debug", false);
        // The "debug" preference switches every URL built here to the debug base.
        return context.getString(debug ? R.string.base_debug_url : R.string.base_url);
    }

    public static String getApiUrl(Context context, int id, Object... args) {
        // args fill the format placeholders of resource id. The result is base URL, then api_path,
        // then the formatted path.
        return getBaseUrl(context) + context.getString(R.string.api_path) + context.getString(id, args);
    }
    public static String getUrl(Context context, int id, Object... args) {
        // Same as getApiUrl but without the api_path segment.
        return getBaseUrl(context) + context.getString(id, args);
    }

    public static String buildQueryUrl(Context context, int resId, Map<String, Object> params, Object... args){
        StringBuilder queryBuilder = new StringBuilder(DeviceHelper.getApiUrl(context, resId, args));
        // A null or empty map returns the plain API URL with no "?".
        if(params!=null && params.size() > 0){
            queryBuilder.append("?");

            boolean first = true;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if(!first) queryBuilder.append("&");
                queryBuilder.append(entry.getKey()).append("=");
                try {
                    // Only values are URL-encoded, via String.valueOf, so a null value becomes
                    // "null"; keys are appended as given. {"limit":10, "q":"a b"} gives
                    // "?limit=10&q=a+b", in the map's iteration order.
                    queryBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the key and "=" are still appended, with an empty value.
                    e.printStackTrace();
                    io.sentry.Sentry.capture(e);
                }
                first = false;

            }
            return queryBuilder.toString();

        }
        else {
            return queryBuilder.toString();
        }
    }

    public static String getCountryCode(Context context){
        // Lookup order is the SIM or network country, then the geocoded last known location, then
        // the configured locale's country.
        String countryFromSim = getCountryFromSim(context);
        if(countryFromSim != null) return countryFromSim;
        String countryFromLocation = getCountryFromLocation(context);
        if(countryFromLocation != null) return countryFromLocation;

        return context.getResources().getConfiguration().locale.getCountry();
    }

    private static String getCountryFromLocation(Context context) {
        // Either the fine or the coarse permission is enough. Without them it returns null and
        // never prompts.
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return null;

        Location lastKnownPosition = null;
        // A last GPS fix is preferred over a network fix. Each provider is queried a second time
        // to read the value it just reported.
        if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null){
            lastKnownPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null){
            lastKnownPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if(lastKnownPosition == null) return null;
        // Locale.US fixes the language of the returned address. getFromLocation is a synchronous
        // lookup, and an IOException gives null.
        Geocoder geoCoder = new Geocoder(context, Locale.US);
        List<Address> addresses;
        try {
            addresses= geoCoder.getFromLocation(
                    lastKnownPosition.getLatitude(),
                    lastKnownPosition.getLongitude(),
                    1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // An address at sea has no country code.
        if(addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null){
            // The first of the single requested results is used, uppercased.
            return addresses.get(0).getCountryCode().toUpperCase();
        }
        return null;
    }

    /**
     * Any exception thrown here is swallowed and yields null, so getCountryCode falls back to
     * location. Only two-letter values are accepted.
     */
    private static String getCountryFromSim(Context context) {
        try {
            TelephonyManager telephonyManager =
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager == null) {
                return null;
            }
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2)
                return simCountryIso.toLowerCase(Locale.US).toUpperCase();

            // The network country is skipped on CDMA phones, where it is not used as a fallback.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2)
                    return networkCountryIso.toLowerCase(Locale.US).toUpperCase();
            }

        } catch (Exception e) {
        }
        return null;

    }
}
