package com.garvetec.beacon;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Light or dark theme, from the "app_theme" preference ("light" when unset).
 */
public class ThemeHelper {
    public static String getThemeName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("app_theme", "light");
    }

    /**
     * Must run before super.onCreate. noActionBar is for activities that set their own toolbar.
     */
    public static void applyTheme(Activity activity, boolean noActionBar) {
        if ("dark".equals(getThemeName(activity)))
            activity.setTheme(noActionBar ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_Dark);
        else
            activity.setTheme(noActionBar ? R.style.AppTheme_NoActionBar : R.style.AppTheme);
    }

    public static void applyMapTheme(Context context, GoogleMap map) {
        if ("dark".equals(getThemeName(context)))
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_dark));
    }
}
