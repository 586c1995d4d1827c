// Stand-in for the takisoft preference fix (com.takisoft.fix:preference-v7): the support
// PreferenceFragmentCompat whose preferences are made in onCreatePreferencesFix. As with the
// support library, the activity's theme must set preferenceTheme.
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
