/*
 * Exercises the welcome, login and register screens against a BeaconServer taken from TestSupport
 * before each test. Outcomes are checked in two places: in the "ACCOUNT" preferences, where the
 * token and email are stored, and on the server, by reading the account back with that token.
 * Successful paths end in assertOpensMain. Failing paths end in assertToast, then check that the
 * buttons are enabled again and that no token was stored. Server calls finish asynchronously, so
 * tests poll with TestSupport.waitFor, and Google sign-in is simulated by answering its intent
 * with email and idToken extras.
 */
package com.garvetec.beacon.activities.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beacon.server.BeaconServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Welcome and sign-in: Google sign-in, "just use name", e-mail login, the forgotten password, registering. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Kept in a field so anUnreachableServerShowsTheNetworkMessages can stop it.
     */
    private BeaconServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /**
     * Reads the preferences file the app writes; the result is null for a key never stored, which
     * is how failure cases prove no token was kept.
     */
    private static String stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ACCOUNT", 0).getString(key, null);
    }

    /** LoginResultHandler's end: MainActivity as a new task, the caller finished. */
    private static void assertOpensMain(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are masked so extra flags on the intent do not matter; both task flags must be
        // set.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, next.getFlags() & task);
        assertTrue(activity.isFinishing());
    }

    /**
     * Reading the profile with the stored token proves the token is a working session.
     */
    private static JSONObject account(String token) throws Exception {
        return TestSupport.call("GET", "api/account", token, null).getJSONObject("user");
    }

    /**
     * Clicks the button, checks which activity it launched, then builds that activity from the
     * very same intent so its extras reach it.
     */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> expected) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static PresentationActivity welcome() {
        return Robolectric.buildActivity(PresentationActivity.class).setup().get();
    }

    /** Clicks Google sign-in and answers the sign-in service's intent with the given account extras. */
    private static void googleAnswers(PresentationActivity welcome, Intent result) {
        welcome.findViewById(R.id.google_sign_in_button).performClick();
        // The sign-in request must use request code 1, the server client id from resources, and
        // ask for the email.
        ShadowActivity.IntentForResult asked = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", asked.intent.getAction());
        assertEquals(welcome.getString(R.string.login_with_google_client_id), asked.intent.getStringExtra("serverClientId"));
        assertTrue(asked.intent.getBooleanExtra("requestEmail", false));
        // The email button is disabled while the sign-in answer is awaited.
        assertFalse(welcome.findViewById(R.id.email_sign_in_button).isEnabled());
        // Cancellation also arrives as RESULT_OK; only the missing extras tell it apart.
        shadowOf(welcome).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /**
     * In these tests an idToken of the form "google:" plus the email is accepted and gives that
     * account, while "not-a-google-token" is refused.
     */
    private static Intent googleAccount(String idToken) {
        return new Intent().putExtra("email", "ada@example.com").putExtra("idToken", idToken);
    }

    private static void assertButtonsEnabled(PresentationActivity welcome) {
        for (int id : new int[] { R.id.google_sign_in_button, R.id.email_sign_in_button, R.id.register, R.id.justUseName })
            assertTrue(welcome.findViewById(id).isEnabled());
    }

    /**
     * The toast appears after asynchronous work, hence waitFor; the args fill the string's
     * placeholders, as login_failed takes a reason string.
     */
    private static void assertToast(int res, Object... args) {
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(res, args), ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertToast wait for a new one instead of matching
        // this one again.
        ShadowToast.reset();
    }

    @Test
    public void googleSignInLogsTheAccountIn() throws Exception {
        PresentationActivity welcome = welcome();
        googleAnswers(welcome, googleAccount("google:ada@example.com"));
        TestSupport.waitFor(() -> stored("token") != null);
        assertOpensMain(welcome);
        assertEquals("ada@example.com", stored("email"));
        JSONObject user = account(stored("token"));
        // No name is passed, and the account's first name is "ada", the email's part before the @.
        assertEquals("ada", user.getString("firstname"));
        assertEquals("ada@example.com", user.getString("email"));
    }

    @Test
    public void googleSignInFailuresLetTheUserTryAgain() throws Exception {
        PresentationActivity welcome = welcome();
        // cancelled in the sign-in service: nothing is sent
        googleAnswers(welcome, new Intent());
        assertButtonsEnabled(welcome);
        // A cancel is silent: no toast at all.
        assertNull(ShadowToast.getLatestToast());

        // a token that the server refuses
        googleAnswers(welcome, googleAccount("not-a-google-token"));
        assertToast(R.string.login_failed_reason_server_error);
        assertButtonsEnabled(welcome);
        assertNull(stored("token"));
        assertFalse(welcome.isFinishing());

        // an answer without a session
        try (AutoCloseable noToken = TestSupport.answer("/api/auth/google", "{}")) {
            googleAnswers(welcome, googleAccount("google:ada@example.com"));
            assertToast(R.string.login_failed_reason_server_error);
        }
        assertButtonsEnabled(welcome);
        assertNull(stored("token"));
    }

    @Test
    public void justUseNameRegistersByName() throws Exception {
        PresentationActivity welcome = welcome();
        welcome.findViewById(R.id.justUseName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The surrounding spaces are dropped, the first word becomes the first name and the rest,
        // "Lovelace King", the last name.
        TestSupport.findEditText(dialog.getWindow().getDecorView()).setText("  Ada Lovelace King ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> stored("token") != null);
        assertOpensMain(welcome);
        JSONObject user = account(stored("token"));
        assertEquals("Ada", user.getString("firstname"));
        assertEquals("Lovelace King", user.getString("lastname"));
        // Registering by name stores no email.
        assertTrue(user.isNull("email"));
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        // The account is created on the server before the screens are used.
        TestSupport.register("Ann", "ann@example.com", "secret1");
        LoginActivity login = open(welcome(), R.id.email_sign_in_button, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> stored("token") != null);
        assertOpensMain(login);
        assertEquals("ann@example.com", stored("email"));
        assertEquals("Ann", account(stored("token")).getString("firstname"));
    }

    @Test
    public void aWrongPasswordShowsBadCredentials() throws Exception {
        TestSupport.register("Ann", "ann@example.com", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        password.setText("wrong");
        // Enter in the password field submits, once per press
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(login.findViewById(R.id.submit).isEnabled());
        // The key-down submits, disabling submit until the attempt ends.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(login.findViewById(R.id.submit).isEnabled());
        // Back is ignored while the login request is in flight.
        login.onBackPressed();
        assertFalse("back is ignored while logging in", login.isFinishing());

        assertToast(R.string.login_failed, login.getString(R.string.login_failed_reason_bad_credentials));
        // A refused login clears the password field.
        assertEquals("", password.getText().toString());
        assertTrue(login.findViewById(R.id.submit).isEnabled());
        assertNull(stored("token"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Once the attempt has ended, back finishes the activity normally.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgottenPasswordOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotten).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page address comes from resources and opens through ACTION_VIEW.
        assertEquals(Uri.parse(login.getString(R.string.activity_login_forgotten_url)), browser.getData());
    }

    @Test
    public void registerLogsInAndATakenEmailShowsTheServerError() throws Exception {
        RegisterActivity register = open(welcome(), R.id.register, RegisterActivity.class);
        fillRegister(register);
        register.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> stored("token") != null);
        assertOpensMain(register);
        JSONObject user = account(stored("token"));
        assertEquals("Bob", user.getString("firstname"));
        assertEquals("Stone", user.getString("lastname"));
        // Logging in directly on the server with the same email and password shows registration
        // also set the password.
        JSONObject login = new JSONObject().put("email", "bob@example.com").put("password", "secret2");
        assertTrue(TestSupport.call("POST", "api/auth/login", null, login.toString()).has("token"));

        // The second registration, with the same email, is built directly rather than from the
        // welcome screen.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegister(again);
        again.findViewById(R.id.submit).performClick();
        // Checked before the toast: submit is disabled while the request is in flight.
        assertFalse(again.findViewById(R.id.submit).isEnabled());
        assertToast(R.string.register_failed_reason_server_error);
        assertTrue(again.findViewById(R.id.submit).isEnabled());
        assertFalse(again.isFinishing());
    }

    private static void fillRegister(Activity register) {
        ((EditText) register.findViewById(R.id.firstname)).setText("Bob");
        ((EditText) register.findViewById(R.id.lastname)).setText("Stone");
        ((EditText) register.findViewById(R.id.email)).setText("bob@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("secret2");
    }

    @Test
    public void anUnreachableServerShowsTheNetworkMessages() {
        // All three screens are built while the server still runs.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        PresentationActivity welcome = welcome();
        server.stop();
        try {
            // The fields are empty, yet the message is the network reason, so the empty login
            // still reached the network step.
            login.findViewById(R.id.submit).performClick();
            assertToast(R.string.login_failed, login.getString(R.string.login_failed_reason_network));
            assertTrue(login.findViewById(R.id.submit).isEnabled());

            fillRegister(register);
            register.findViewById(R.id.submit).performClick();
            assertToast(R.string.register_failed_reason_network);

            welcome.findViewById(R.id.justUseName).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertToast(R.string.register_failed_reason_network);
            assertButtonsEnabled(welcome);

            googleAnswers(welcome, googleAccount("google:ada@example.com"));
            // With the server down, Google sign-in reports the server-error reason, unlike login
            // and register.
            assertToast(R.string.login_failed_reason_server_error);
            assertButtonsEnabled(welcome);
            assertNull(stored("token"));
        } finally {
            // Runs whether or not an assertion failed, because the server was stopped above.
            TestSupport.server();
        }
    }
}
