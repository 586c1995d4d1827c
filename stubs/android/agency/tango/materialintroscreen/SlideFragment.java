// Stand-in for material-intro-screen: one slide of a MaterialIntroActivity. Subclasses give the
// view; these defaults, as in the library, read the colours (colour resources) and the needed and
// possible permissions from the arguments, and ask for the missing permissions with request code
// 15621, which MaterialIntroActivity answers.
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SlideFragment extends Fragment {
    static final int PERMISSIONS_REQUEST_CODE = 15621;

    public void initializeView() {
    }

    public int backgroundColor() {
        return getArguments() == null ? 0 : getArguments().getInt("background_color");
    }

    public int buttonsColor() {
        return getArguments() == null ? 0 : getArguments().getInt("buttons_color");
    }

    public boolean hasAnyPermissionsToGrant() {
        return hasNeededPermissionsToGrant() || !missingPermissions("possible_permission").isEmpty();
    }

    public boolean hasNeededPermissionsToGrant() {
        return !missingPermissions("needed_permission").isEmpty();
    }

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "Please do what this slide asks before moving on.";
    }

    public void askForPermissions() {
        List<String> permissions = missingPermissions("needed_permission");
        permissions.addAll(missingPermissions("possible_permission"));
        ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    }

    private List<String> missingPermissions(String key) {
        List<String> missing = new ArrayList<>();
        Bundle args = getArguments();
        String[] permissions = args == null ? null : args.getStringArray(key);
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null && !permission.isEmpty()
                        && ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }
}
