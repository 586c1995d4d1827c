// Stand-in for the takisoft preference fix: its EditTextPreference, here the support one, whose
// dialog the support PreferenceFragmentCompat shows. Usable from preference XML.
package com.takisoft.fix.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends android.support.v7.preference.EditTextPreference {
    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
