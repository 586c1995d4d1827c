/*
 * Checks the round trip of a privacy zone. A contact with a zone is created on the server and
 * opened in the editor. The selector is built from the editor's intent; there its radius and
 * centre are changed. The selector's result is handed back to the editor, which saves to the
 * server. A last check builds the selector with no zone and shows that confirm does not finish it.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.sharedaccounts.editor.SharedAccountEditorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The privacy zone: picked on the map from the editor's Security tab, saved with the contact. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyZoneSelectorTest {

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same point and time, so the map sees a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aZoneTappedOnTheMapIsSavedWithTheContact() throws Exception {
        // The server is taken before sign-in, so the token belongs to it.
        TestSupport.server();
        String token = TestSupport.signIn(RuntimeEnvironment.getApplication());
        SharedAccountsSelectorTest.createOnServer(token, "{\"name\":\"Ann\",\"privacy_zone\":true,"
                + "\"privacy_zone_latitude\":48.85,\"privacy_zone_longitude\":2.35,\"privacy_zone_radius\":300}");
        SharedAccountEditorActivity editor = SharedAccountEditorTest.editFirst();
        editor.findViewById(R.id.changePrivacyZone).performClick();
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyZoneSelectorActivity.class.getName(), open.getComponent().getClassName());

        // Built from the editor's own intent, so the selector shows the stored zone and its radius
        // of 300.
        PrivacyZoneSelectorActivity selector = Robolectric.buildActivity(PrivacyZoneSelectorActivity.class, open).setup().get();
        EditText radius = selector.findViewById(R.id.radius);
        assertEquals("300", radius.getText().toString());
        radius.setText("500");
        // the map shows the stored zone: a tap 40 px east of its centre moves the zone a little east
        View map = selector.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map's centre is at (width/2, height/2); adding 40 px to x keeps the same height, so
        // the latitude stays and the longitude grows by a small amount.
        tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f);
        selector.findViewById(R.id.confirm).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // Gives the editor the selector's result as the answer to the request it started.
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        SharedAccountEditorTest.saveAndWait(editor);
        JSONObject zone = SharedAccountEditorTest.accounts(token).getJSONObject(0).getJSONObject("privacy_zone");
        assertEquals(48.85, zone.getDouble("latitude"), 1e-9);
        // The new longitude is bounded between 2.35 and 2.36, so the move is small and eastward.
        assertTrue(zone.getDouble("longitude") > 2.35 && zone.getDouble("longitude") < 2.36);
        // The typed "500" is saved as the integer 500.
        assertEquals(500, zone.getInt("radius"));

        // a new zone: confirm returns nothing until the map is tapped
        PrivacyZoneSelectorActivity blank = Robolectric.buildActivity(PrivacyZoneSelectorActivity.class).setup().get();
        blank.findViewById(R.id.confirm).performClick();
        assertFalse(blank.isFinishing());
    }
}
