/*
 * Drives the shared-accounts selector activity against the test server: accounts created through
 * the API show up in its list, and a tapped row or the add button starts the editor for a result.
 * A RESULT_OK from the editor makes the list load again. A second test starts the selector while
 * signed out to check the failure path, where a toast appears and the list stays empty.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.sharedaccounts.editor.SharedAccountEditorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts list: loading it, opening the editor to edit or add, reloading after a save. */
@RunWith(RobolectricTestRunner.class)
public class SharedAccountsSelectorTest {

    /** Creates a shared account on the server for the user of the token; returns its answer. */
    static JSONObject createOnServer(String token, String body) throws Exception {
        // The token goes with the call so the account belongs to the signed-in user; the returned
        // JSON carries the account's link, which the assertions compare against.
        return TestSupport.call("POST", "api/shared-accounts/create", token, body);
    }

    static ListView list(Activity selector) {
        return selector.findViewById(R.id.listView);
    }

    @Test
    public void listsAccountsOpensTheEditorAndReloadsAfterASave() throws Exception {
        TestSupport.server();
        String token = TestSupport.signIn(RuntimeEnvironment.getApplication());
        // Ann has a name, a phone number and a password. The second account has only an email, so
        // its row shows its link instead of a name, as item 1 asserts.
        JSONObject ann = createOnServer(token, "{\"name\":\"Ann\",\"phone_number\":\"+33612345678\",\"password\":\"pw\"}");
        JSONObject noName = createOnServer(token, "{\"email\":\"b@example.com\"}");

        SharedAccountsSelectorActivity selector = Robolectric.buildActivity(SharedAccountsSelectorActivity.class).setup().get();
        ListView list = list(selector);
        // The list loads asynchronously, so the test polls until both rows are present before
        // reading them.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ann", list.getAdapter().getItem(0));
        assertEquals(noName.getString("link"), list.getAdapter().getItem(1));
        // Set because at least one loaded account, Ann, has a phone number.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(selector).getBoolean("hasContactsWithPhoneNumbers", false));

        // Position 0 is Ann, so the editor started next should receive her account as the
        // parcelable extra.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(SharedAccountEditorActivity.class.getName(), edit.getComponent().getClassName());
        SharedAccount account = edit.getParcelableExtra("shared-account");
        assertEquals(ann.getString("link"), account.getKey());
        assertEquals("+33612345678", account.getPhoneNumber());
        // True because Ann was created with a password.
        assertTrue(account.isPasswordKept());

        selector.findViewById(R.id.add).performClick();
        Intent add = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(SharedAccountEditorActivity.class.getName(), add.getComponent().getClassName());
        // Adding starts the same editor as editing, but with no extras at all.
        assertNull(add.getExtras());

        // the editor saved a third account: RESULT_OK reloads the list
        createOnServer(token, "{\"name\":\"Carl\"}");
        // Delivers the editor's answer to the request the add button made. The third account
        // already exists on the server, so the reload must find three rows, with Carl last.
        shadowOf(selector).receiveResult(add, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Carl", list.getAdapter().getItem(2));
    }

    @Test
    public void aLoadErrorShowsAMessage() {
        TestSupport.server();
        // signed out: the server refuses the list
        SharedAccountsSelectorActivity selector = Robolectric.buildActivity(SharedAccountsSelectorActivity.class).setup().get();
        // Without sign-in the load fails, and the toast appears asynchronously, hence the wait.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(selector.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(selector).getAdapter().getCount());
        // The error leaves the selector open instead of finishing it.
        assertFalse(selector.isFinishing());
    }
}
