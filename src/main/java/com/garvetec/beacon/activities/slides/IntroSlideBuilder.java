package com.garvetec.beacon.activities.slides;

import android.content.Context;

import agency.tango.materialintroscreen.SlideFragment;

import com.garvetec.beacon.activities.PermissionSlideFragment;

/**
 * The names IntroActivity builds its slides with, handed on to PermissionSlideFragment.Builder.
 * The dark color is the slide's buttons color. The permissions are the ones the slide asks for;
 * moving on does not wait for them.
 */
public class IntroSlideBuilder {
    private final PermissionSlideFragment.Builder builder;

    public IntroSlideBuilder(Context context) {
        builder = new PermissionSlideFragment.Builder(context);
    }

    public IntroSlideBuilder title(int resId) {
        builder.setTitleRes(resId);
        return this;
    }

    public IntroSlideBuilder description(int resId) {
        builder.setDescriptionRes(resId);
        return this;
    }

    public IntroSlideBuilder backgroundColor(int color) {
        builder.setBackgroundColor(color);
        return this;
    }

    public IntroSlideBuilder darkColor(int color) {
        builder.setButtonsColor(color);
        return this;
    }

    public IntroSlideBuilder permissions(String[] permissions) {
        builder.setPossiblePermissions(permissions);
        return this;
    }

    public SlideFragment build() {
        return builder.build();
    }
}
