package com.garvetec.beacon.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import agency.tango.materialintroscreen.SlideFragment;

import com.garvetec.beacon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An intro slide that shows a title and an HTML description, and requests the given permissions.
 */
public class PermissionSlideFragment extends SlideFragment {

    /**
     * These fields are filled from the argument Bundle in initializeView(), not in newInstance, so they can be
     * read again whenever initializeView() runs.
     */
    private String title;
    private String description;
    private String[] neededPermissions;
    private String[] possiblePermissions;

    private int backgroundColor;
    private int buttonsColor;

    private TextView titleTextView;
    private TextView descriptionTextView;

    /**
     * All values go into the argument Bundle. The keys used here must match the ones read back in
     * initializeView(), including the singular "needed_permission" and "possible_permission".
     */
    public static PermissionSlideFragment newInstance(int backgroundColor, int buttonsColor,
                                                           String title, String description, String[] neededPermissions, String[] possiblePermissions) {
        PermissionSlideFragment slide = new PermissionSlideFragment();
        Bundle args = new Bundle();
        args.putInt("background_color", backgroundColor);
        args.putInt("buttons_color", buttonsColor);
        args.putString("title", title);
        args.putString("description", description);
        args.putStringArray("needed_permission", neededPermissions);
        args.putStringArray("possible_permission", possiblePermissions);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.centered_intro_slide,
                container, false);

        titleTextView = rootView.findViewById(R.id.txt_title_slide);
        descriptionTextView = rootView.findViewById(R.id.txt_description_slide);

        // Runs only after both TextViews are found, because applyContent writes into them.
        initializeView();

        return rootView;
    }

    @Override
    public void initializeView() {
        Bundle args = getArguments();
        // A missing color key reads as 0. A missing permission array reads as null, which the
        // permission checks accept.
        backgroundColor = args.getInt("background_color");
        buttonsColor = args.getInt("buttons_color");
        title = args.getString("title");
        description = args.getString("description");
        neededPermissions = args.getStringArray("needed_permission");
        possiblePermissions = args.getStringArray("possible_permission");

        applyContent();
    }

    @Override
    public int backgroundColor() {
        return backgroundColor;
    }

    @Override
    public int buttonsColor() {
        return buttonsColor;
    }

    @Override
    public boolean hasAnyPermissionsToGrant() {
        // True while any non-empty needed or possible permission is not granted.
        boolean hasMissingNeededPermissions = hasMissingPermission(neededPermissions);
        return hasMissingNeededPermissions || hasMissingPermission(possiblePermissions);
    }

    @Override
    public boolean hasNeededPermissionsToGrant() {
        // Unlike hasAnyPermissionsToGrant(), this considers only the needed permissions.
        return hasMissingPermission(neededPermissions);
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.impassable_slide);
    }

    private void applyContent() {
        titleTextView.setText(title);
        descriptionTextView.setText(fromHtmlText(description));
    }

    /**
     * API 24 (N) and later use the two-argument form with FROM_HTML_MODE_LEGACY. Older versions
     * only have the one-argument form.
     */
    public static Spanned fromHtmlText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }

        return Html.fromHtml(text);
    }

    @Override
    public void askForPermissions() {
        // Collects every non-empty needed and possible permission that is not yet granted, with
        // needed ones first.
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (neededPermissions != null) {
            for (String permission : neededPermissions) {
                if (hasText(permission)) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest.add(permission);
                    }
                }
            }
        }

        if (possiblePermissions != null) {
            for (String permission : possiblePermissions) {
                if (hasText(permission)) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest.add(permission);
                    }
                }
            }
        }

        String[] permissions = toPermissionArray(permissionsToRequest);
        android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), permissions, 15621);
    }

    /**
     * Null or empty entries are skipped. A null array counts as nothing missing.
     */
    private boolean hasMissingPermission(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (hasText(permission)) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean canMoveFurther() {
        return true;
    }

    /**
     * False for both null and "".
     */
    public static boolean hasText(String str) {
        return str != null && !str.isEmpty();
    }


    /**
     * Drops null entries, then copies the rest into an array sized to the remaining count.
     */
    private String[] toPermissionArray(ArrayList<String> permissionsArrayList) {
        List<String> permissionList = new ArrayList<>(permissionsArrayList);
        permissionList.removeAll(Collections.singleton(null));

        String[] permissions = new String[permissionList.size()];
        permissions = permissionList.toArray(permissions);

        return permissions;
    }

    /**
     * setTitleRes and setDescriptionRes resolve their strings right away through the context given
     * to the constructor.
     */
    public static class Builder {
        private Context context;

        int backgroundColor;
        int buttonsColor;
        String title;
        String description;
        String[] neededPermissions;
        String[] possiblePermissions;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setButtonsColor(int color) {
            buttonsColor = color;
            return this;
        }

        public Builder setTitleRes(int resId) {
            title = context.getString(resId);
            return this;
        }

        public Builder setDescriptionRes(int resId) {
            description = context.getString(resId);
            return this;
        }

        public Builder setPossiblePermissions(String[] possiblePermissions){
            this.possiblePermissions = possiblePermissions;
            return this;
        }

        public SlideFragment build() {
            return PermissionSlideFragment.newInstance(backgroundColor, buttonsColor, title, description, neededPermissions, possiblePermissions);
        }
    }
}
