/*
 * Builds a vertical LinearLayout that stacks the given views, for use as dialog content.
 */
package com.garvetec.beacon.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvetec.beacon.R;

public class DialogLayouts {
    /**
     * All children share one params object, which defaults to full width and content height; the
     * container itself always takes full width and content height.
     */
    public static LinearLayout createVerticalLayout(Context context, boolean usePadding, LinearLayout.LayoutParams params, View... childs) {
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (usePadding) {
            // Padding is applied on the left and right only, using the vertical margin dimension.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
            layout.setPadding(padding, 0, padding, 0);
        }
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        for (View child : childs) {
            child.setLayoutParams(params);
            layout.addView(child);
        }

        return layout;
    }
}
