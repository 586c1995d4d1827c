/*
 * Runs the walkthrough as four slides built with IntroSlideBuilder. The first presents the app;
 * the second is given whatever PermissionList returns for this context. The third is a contacts
 * slide whose extra button opens SharedAccountsSelectorActivity, and the fourth closes the
 * walkthrough. An optional intent extra decides whether back uses the base class's handling or
 * simply closes the activity.
 */
package com.garvetec.beacon.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccountsSelectorActivity;
import com.garvetec.beacon.activities.slides.IntroSlideBuilder;
import com.garvetec.beacon.util.PermissionList;

public class IntroActivity extends MaterialIntroActivity {
    /**
     * Intent extra key; a false value makes back finish the activity directly.
     */
    public static String EXTRA_MOVE_BACK = "MOVE_BACK_ON_BACK_PRESSED";

    private RequestQueue requestQueue;
    private boolean moveBackOnBackPressed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setNavigationBarColor exists only from Lollipop onward, so older devices keep their
        // default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.black));

        // Read before super.onCreate; without the extra, the flag keeps its default of true.
        if (getIntent() != null &&
                getIntent().hasExtra(EXTRA_MOVE_BACK))
            moveBackOnBackPressed = getIntent().getBooleanExtra(EXTRA_MOVE_BACK, true);

        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(this);

        addSlide(new IntroSlideBuilder(this)
                .title(R.string.intro_slide_presentation_title)
                .description(R.string.intro_slide_presentation_description)
                .backgroundColor(R.color.colorPrimary)
                .darkColor(R.color.colorPrimaryDark)
                .build());

        // The permission list is computed for this context and handed to the slide builder.
        String[] permissions = PermissionList.getRequiredPermissions(this);
        addSlide(new IntroSlideBuilder(this)
                .title(R.string.intro_slide_permission_title)
                .description(R.string.intro_slide_permission_description)
                .backgroundColor(R.color.tutorialPermissionSlideBackground)
                .darkColor(R.color.tutorialPermissionSlideBackgroundDark)
                .permissions(permissions)
                .build());

        // MessageButtonBehaviour adds a labelled button to the contacts slide. Tapping it starts
        // the selector on top of the walkthrough, which is not finished and stays underneath.
        addSlide(new IntroSlideBuilder(this)
                .title(R.string.intro_slide_contacts_title)
                .description(R.string.intro_slide_contacts_description)
                .backgroundColor(R.color.tutorialContactsSlideBackground)
                .darkColor(R.color.tutorialContactsSlideBackgroundDark)
                .build(),
                new MessageButtonBehaviour(this::openAccountsSelector,
                        getString(R.string.intro_slide_contacts_button)));

        addSlide(new IntroSlideBuilder(this)
                .title(R.string.intro_slide_final_title)
                .description(R.string.intro_slide_final_description)
                .backgroundColor(R.color.colorPrimary)
                .darkColor(R.color.colorPrimaryDark)
                .build());
    }

    private void openAccountsSelector(View v) {
        Intent intent = new Intent(this, SharedAccountsSelectorActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // True keeps MaterialIntroActivity's own back handling; false ends the activity at once,
        // whatever slide is showing.
        if (moveBackOnBackPressed)
            super.onBackPressed();
        else
            finish();
    }
}
