/*
 * Reads the first locale from the resource configuration: the locale list on API 24 and later, the
 * single locale field on older versions.
 */
package com.garvetec.beacon.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {
    /**
     * The device's first configured locale.
     */
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        return context.getResources().getConfiguration().locale;
    }
}
