/*
 * Drives SharedAccountEditorActivity for creating, editing and deleting shared accounts, checking
 * each result on the server with the token from a fresh sign-in before every test. Static helpers
 * here are also used by PrivacyZoneSelectorTest. editFirst opens the editor as the list screen
 * does. saveAndWait clicks save and waits for the activity to finish with RESULT_OK. Two local
 * classes replace platform pieces: ShadowSeaGeocoder returns a country-less address, and Contacts
 * serves phone rows to the picker.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.sharedaccounts.editor.SharedAccountEditorActivity;
import com.lamudi.phonefield.PhoneInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static com.garvetec.beacon.activities.sharedaccounts.SharedAccountsSelectorTest.createOnServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact editor and its tabs: create, edit, delete, phone validation, save errors. */
@RunWith(RobolectricTestRunner.class)
public class SharedAccountEditorTest {

    /**
     * Set anew before each test by signIn.
     */
    private String token;

    @Before
    public void signIn() throws Exception {
        // The server is taken before signing in, so the token is valid on it.
        TestSupport.server();
        token = TestSupport.signIn(RuntimeEnvironment.getApplication());
    }

    /** The signed-in user's shared accounts on the server. */
    static JSONArray accounts(String token) throws Exception {
        // The list sits under the "array" field; tests that create a single account read index 0.
        return TestSupport.call("GET", "api/shared-accounts", token, null).getJSONArray("array");
    }

    /** The editor on the list's first account, opened as the list's tap opens it. */
    static SharedAccountEditorActivity editFirst() {
        SharedAccountsSelectorActivity selector = Robolectric.buildActivity(SharedAccountsSelectorActivity.class).setup().get();
        ListView list = SharedAccountsSelectorTest.list(selector);
        // The list loads asynchronously, so the wait is for at least one row before the tap.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The tap starts the editor for a result; building from that intent opens it in edit mode
        // on that account.
        Intent edit = shadowOf(selector).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SharedAccountEditorActivity.class, edit).setup().get();
    }

    static SharedAccountEditorActivity create() {
        // With no intent the editor is in create mode: create title, and no delete item.
        return Robolectric.buildActivity(SharedAccountEditorActivity.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static EditText phone(Activity editor) {
        // The typed number lives in the EditText inside PhoneInputLayout's TextInputLayout.
        return ((PhoneInputLayout) editor.findViewById(R.id.phoneNumber)).getTextInputLayout().getEditText();
    }

    static void saveAndWait(SharedAccountEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.save);
        // The save is asynchronous; only a finished activity with RESULT_OK counts as success.
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void createsAnAccountFromAllThreeTabs() throws Exception {
        SharedAccountEditorActivity editor = create();
        assertEquals(editor.getString(R.string.shared_accounts_editor_activity_name_create), editor.getSupportActionBar().getTitle());
        assertFalse(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        type(editor, R.id.name, "Ann");
        type(editor, R.id.email, "ann@example.com");
        phone(editor).setText("+33 6 12 34 56 78");
        type(editor, R.id.password, "secret");
        editor.findViewById(R.id.hasPrivacyZone).performClick(); // checked, but no zone picked
        editor.findViewById(R.id.sendTweet).performClick();
        editor.findViewById(R.id.sendPrivateTwitterMessage).performClick();
        type(editor, R.id.sendPrivateTwitterMessageTo, "@ann");
        saveAndWait(editor);
        assertEquals(editor.getString(R.string.shared_accounts_saved), ShadowToast.getTextOfLatestToast());

        JSONObject saved = accounts(token).getJSONObject(0);
        assertEquals("Ann", saved.getString("name"));
        assertEquals("ann@example.com", saved.getString("email"));
        // The typed "+33 6 12 34 56 78" is stored without spaces as "+33612345678".
        assertEquals("+33612345678", saved.getString("phone_number"));
        // The server gives back only whether a password is set, not its value.
        assertTrue(saved.getBoolean("password"));
        assertTrue(saved.getBoolean("can_send_message"));
        assertTrue(saved.getBoolean("post_tweet"));
        assertEquals("@ann", saved.getString("twitter_send_message"));
        // Checking hasPrivacyZone without picking a zone saves no zone.
        assertTrue(saved.isNull("privacy_zone"));
    }

    @Test
    public void anInvalidPhoneNumberBlocksSavingAndAnEmptyOneIsAllowed() throws Exception {
        SharedAccountEditorActivity editor = create();
        type(editor, R.id.name, "Bob");
        phone(editor).setText("12345");
        // "12345" is not a valid number; idling the main looper lets the error be shown before it
        // is read.
        shadowOf(editor).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
        PhoneInputLayout field = editor.findViewById(R.id.phoneNumber);
        assertEquals(editor.getString(R.string.shared_account_invalid_phone_number), String.valueOf(field.getTextInputLayout().getError()));
        assertFalse(editor.isFinishing());
        // Nothing reached the server.
        assertEquals(0, accounts(token).length());

        // An empty number is accepted and saved as null.
        phone(editor).setText("");
        saveAndWait(editor);
        JSONObject saved = accounts(token).getJSONObject(0);
        assertEquals("Bob", saved.getString("name"));
        assertTrue(saved.isNull("phone_number"));
    }

    @Test
    public void editsAnAccountKeepingItsPasswordAndDroppingItsZone() throws Exception {
        createOnServer(token, "{\"name\":\"Ann\",\"phone_number\":\"+33612345678\",\"password\":\"pw\",\"privacy_zone\":true,"
                + "\"privacy_zone_latitude\":48.85,\"privacy_zone_longitude\":2.35,\"privacy_zone_radius\":300}");
        SharedAccountEditorActivity editor = editFirst();
        assertEquals(editor.getString(R.string.shared_accounts_editor_activity_name_edit), editor.getSupportActionBar().getTitle());
        assertEquals("Ann", ((TextView) editor.findViewById(R.id.name)).getText().toString());
        assertEquals(editor.getString(R.string.shared_account_keep_password), ((TextView) editor.findViewById(R.id.keepOldPassword)).getText().toString());
        // The password field is disabled while the old password is kept; the save below keeps it
        // set.
        assertFalse(editor.findViewById(R.id.password).isEnabled());
        // the stored number, from another country than the phone's, stays valid
        assertTrue(((PhoneInputLayout) editor.findViewById(R.id.phoneNumber)).isValid());

        // leaving with changes asks first; "keep editing" stays
        type(editor, R.id.name, "Ann B");
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is "keep editing", so the activity stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(editor.isFinishing());

        // The stored zone is checked, so this click unchecks it and the save drops the zone.
        editor.findViewById(R.id.hasPrivacyZone).performClick();
        saveAndWait(editor);
        JSONObject saved = accounts(token).getJSONObject(0);
        assertEquals("Ann B", saved.getString("name"));
        assertEquals("+33612345678", saved.getString("phone_number"));
        assertTrue(saved.getBoolean("password"));
        assertTrue(saved.isNull("privacy_zone"));
    }

    @Test
    public void aChangedPrivateMessageAsksBeforeLeaving() throws Exception {
        createOnServer(token, "{\"name\":\"Ann\",\"twitter_send_message\":\"@ann\"}");
        SharedAccountEditorActivity editor = editFirst();
        // A change to the private-message recipient alone counts as an unsaved change.
        type(editor, R.id.sendPrivateTwitterMessageTo, "@ann_b");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSaveInFlightWhenTheEditorPausesStillEnds() throws Exception {
        // The controller is kept so the activity can be paused in the middle of a save.
        ActivityController<SharedAccountEditorActivity> controller = Robolectric.buildActivity(SharedAccountEditorActivity.class).setup();
        SharedAccountEditorActivity editor = controller.get();
        type(editor, R.id.name, "Ann");
        shadowOf(editor).clickMenuItem(R.id.save);
        // The pause comes right after the save click; the save still finishes the activity with
        // RESULT_OK.
        controller.pause();
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Ann", accounts(token).getJSONObject(0).getString("name"));
    }

    /** A geocoder that places the last position at sea, where an address has no country. */
    @Implements(Geocoder.class)
    public static class ShadowSeaGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns one US-locale Address with no country
         * set.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return List.of(new Address(Locale.US));
        }
    }

    @Test
    @Config(shadows = ShadowSeaGeocoder.class)
    public void aLastPositionAtSeaLeavesThePhoneInTheLocalesCountry() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS location make the editor look up the position with
        // the geocoder.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                new Location(LocationManager.GPS_PROVIDER));
        SharedAccountEditorActivity editor = create();
        phone(editor).setText("201 555 0123");
        // The geocoder gives no country, so "201 555 0123" is read in the locale's country, giving
        // the +1 prefix.
        assertEquals("+12015550123", ((PhoneInputLayout) editor.findViewById(R.id.phoneNumber)).getPhoneNumber());
    }

    @Test
    public void deletesAnAccount() throws Exception {
        createOnServer(token, "{\"name\":\"Ann\"}");
        SharedAccountEditorActivity editor = editFirst();
        // In edit mode the delete item is visible.
        assertTrue(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(editor).clickMenuItem(R.id.delete);
        // Deletion is asynchronous; the editor finishes with RESULT_OK once the server has removed
        // the account.
        TestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.shared_accounts_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts(token).length());
    }

    @Test
    public void aFailedSaveKeepsTheEditorOpenAndUsable() throws Exception {
        // createOnServer returns the created account, whose "link" identifies it for the delete
        // call.
        JSONObject ann = createOnServer(token, "{\"name\":\"Ann\"}");
        SharedAccountEditorActivity editor = editFirst();
        // gone on the server meanwhile: the edit is refused
        TestSupport.call("POST", "api/shared-accounts/delete", token, "[\"" + ann.getString("link") + "\"]");
        type(editor, R.id.name, "Ann B");
        shadowOf(editor).clickMenuItem(R.id.save);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(editor.getString(R.string.shared_accounts_failed), ShadowToast.getTextOfLatestToast());
        // After a refused save the editor stays open with its fields enabled and sets no result.
        assertFalse(editor.isFinishing());
        View name = editor.findViewById(R.id.name);
        assertTrue(name.isEnabled());
        assertNull(shadowOf(editor).getResultIntent());
    }

    /** Phone rows of the contacts app: 1 and 2 are contacts; reading 9 needs READ_CONTACTS. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready to serve queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The id is the segment that pick appended to Phone.CONTENT_URI.
            String id = uri.getLastPathSegment();
            if (id.equals("9")) throw new SecurityException("READ_CONTACTS");
            // Each requested column gets a value: the number column a number, any other column a
            // name; id "1" gives Ann, any other id Bob.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(Phone.NUMBER) ? (id.equals("1") ? "+33 6 12 34 56 78" : "+44 7911 123456")
                        : (id.equals("1") ? "Ann Contact" : "Bob Contact");
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps "pick from contacts" and answers the picker with the phone row of the given id. */
    private static Intent pick(SharedAccountEditorActivity editor, String id) {
        // The picker must be asked for phone rows of the contacts app.
        editor.findViewById(R.id.pickFromContacts).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
        // The answer's data is Phone.CONTENT_URI plus the id, and that URI is what Contacts.query
        // receives.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, id)));
        return pick;
    }

    @Test
    public void picksANumberFromContactsAndAsksForTheContactsPermissionWhenReadingFails() {
        // Registered under ContactsContract.AUTHORITY so queries on Phone.CONTENT_URI reach
        // Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        SharedAccountEditorActivity editor = create();
        PhoneInputLayout field = editor.findViewById(R.id.phoneNumber);
        TextView name = editor.findViewById(R.id.name);

        pick(editor, "1");
        assertEquals("Ann Contact", name.getText().toString());
        assertEquals("+33612345678", field.getPhoneNumber());
        // another contact replaces the number but not a name already there
        pick(editor, "2");
        // The name from the first pick stays.
        assertEquals("Ann Contact", name.getText().toString());
        assertEquals("+447911123456", field.getPhoneNumber());

        // reading fails: READ_CONTACTS is asked for, and a grant opens the picker again
        pick(editor, "9");
        // The failed read leaves the number as it was.
        assertEquals("+447911123456", field.getPhoneNumber());
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // Simulates the user granting the permission; the editor then starts the picker again.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
    }
}
