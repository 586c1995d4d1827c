/*
 * Exercises the account settings screens of SubPreferenceActivity under Robolectric. Each test
 * signs in, opens a preference screen by name through the "fragment" extra and acts on its
 * preferences and dialogs. It then checks the outcome on screen and through TestSupport's HTTP
 * calls to the account API. Network work is awaited with TestSupport.waitFor, often on a
 * preference becoming enabled again, while idle() only drains tasks already due on the main
 * looper. In the Twitter test the test itself fetches the consent and callback pages and reports
 * them to the WebViewClient, taking the web view's part.
 */
package com.garvetec.beacon.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;
import com.garvetec.beacon.OauthActivity;
import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.activities.SubPreferenceActivity;
import com.garvetec.beacon.activities.auth.PresentationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garvetec.beacon.settings.SettingsEmitterTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My account (name, e-mail, password, delete, log out) and the Twitter link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

    private Application app;
    /**
     * Token from signIn in setUp; used to read the account back from the server.
     */
    private String token;
    /**
     * activity and screen are set by open(), so tests read them only after calling it.
     */
    private SubPreferenceActivity activity;
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        token = TestSupport.signIn(app);
    }

    /**
     * Builds SubPreferenceActivity through setup() and takes the fragment placed in frameLayout.
     */
    private void open(String name) {
        Intent intent = new Intent(app, SubPreferenceActivity.class).putExtra("fragment", name);
        activity = Robolectric.buildActivity(SubPreferenceActivity.class, intent).setup().get();
        screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Runs tasks already due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The "user" object as the server now stores it, fetched with the test's token.
     */
    private JSONObject user() throws Exception {
        return TestSupport.call("GET", "api/account", token, null).getJSONObject("user");
    }

    /**
     * Depth-first and root included, in child order; found is filled and returned, so the first
     * match in layout order sits at index 0.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    /**
     * Fills the dialog's first EditText with the current password and the second with the new one,
     * confirms, and waits until the preference is enabled again, which marks the end of the
     * request.
     */
    private void changePassword(Preference password, String current, String next) {
        password.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(current);
        fields.get(1).setText(next);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(password::isEnabled);
    }

    @Test
    public void nameEmailAndPasswordAreSavedOnTheAccount() throws Exception {
        open("account_my_account");
        EditTextPreference name = (EditTextPreference) screen.findPreference("account_name");
        EditTextPreference email = (EditTextPreference) screen.findPreference("account_email");
        // The email preference is awaited before summaries filled from the account are read.
        TestSupport.waitFor(email::isEnabled);
        assertEquals("Ann Rider", name.getSummary().toString());

        enter(name, "Ada Lovelace King");
        TestSupport.waitFor(name::isEnabled);
        enter(email, "not an address");
        // The change listener refuses the address with a toast, so enter stores nothing and no
        // request is awaited.
        assertEquals(app.getString(R.string.preference_account_invalid_email), ShadowToast.getTextOfLatestToast());
        enter(email, "ada@example.com");
        TestSupport.waitFor(email::isEnabled);
        JSONObject user = user();
        // The name is split at the first space: the first word becomes firstname, the rest
        // lastname.
        assertEquals("Ada", user.getString("firstname"));
        assertEquals("Lovelace King", user.getString("lastname"));
        assertEquals("ada@example.com", user.getString("email"));
        assertEquals("ada@example.com", email.getSummary().toString());

        Preference password = screen.findPreference("account_password");
        // A wrong current password gets the invalid toast; changePassword waits for the preference
        // either way.
        changePassword(password, "wrong", "secret2");
        assertEquals(app.getString(R.string.preference_account_password_result_invalid), ShadowToast.getTextOfLatestToast());
        changePassword(password, "secret1", "secret2");
        assertEquals(app.getString(R.string.preference_account_password_result_success), ShadowToast.getTextOfLatestToast());
        // A login with the new password shows the change reached the server.
        assertTrue(TestSupport.call("POST", "api/auth/login", null,
                "{\"email\":\"ada@example.com\",\"password\":\"secret2\"}").has("token"));
    }

    @Test
    public void leavingMyAccountStopsItsRequestThreads() {
        // Counted first, so dispatcher threads started elsewhere do not skew the comparison.
        long before = dispatchers();
        Intent intent = new Intent(app, SubPreferenceActivity.class).putExtra("fragment", "account_my_account");
        // The controller is kept, unlike in open(), so the test can drive pause, stop and destroy.
        ActivityController<SubPreferenceActivity> controller = Robolectric.buildActivity(SubPreferenceActivity.class, intent).setup();
        assertTrue(dispatchers() > before);
        controller.pause().stop().destroy();
        // Back to the baseline after destroy: the screen's request threads have ended.
        TestSupport.waitFor(() -> dispatchers() == before);
    }

    private static long dispatchers() {
        // Live Volley NetworkDispatcher threads in the whole JVM, found through
        // Thread.getAllStackTraces.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void deletingTheAccountNeedsTheBoxTickedAndLogsOut() throws Exception {
        open("account_my_account");
        screen.findPreference("account_delete").performClick();
        // Lets the confirmation dialog appear before it is fetched.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts disabled; ticking the dialog's first CheckBox enables it.
        assertFalse(delete.isEnabled());
        views(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        assertTrue(delete.isEnabled());
        delete.performClick();

        TestSupport.waitFor(activity::isFinishing);
        // The old token is refused by the server and gone from the ACCOUNT preferences.
        assertTrue(TestSupport.callText("GET", "api/account", token, null).contains("unauthorized"));
        assertFalse(app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).contains("token"));
    }

    @Test
    public void loggingOutWipesTheAccountAndRestartsOnTheWelcomeScreen() {
        // A stored theme shows that logout clears the default shared preferences too; commit()
        // writes it before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_theme", "dark").commit();
        open("account_my_account");
        screen.findPreference("logout").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertFalse(app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).contains("token"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("app_theme"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart goes through AlarmManager; the next alarm's PendingIntent holds an intent
        // naming MainActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Started without a token, MainActivity moves straight on to PresentationActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(PresentationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twitterIsLinkedThroughTheConsentPageAndUnlinked() throws Exception {
        open("third_party_account");
        Preference twitter = screen.findPreference("connect_with_twitter");
        TestSupport.waitFor(twitter::isEnabled);
        assertEquals("Connect with Twitter", twitter.getTitle().toString());

        twitter.performClick();
        ShadowActivity sub = shadowOf(activity);
        // The OAuth screen is waited for, since it is recorded only after the click's asynchronous
        // work.
        TestSupport.waitFor(() -> sub.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = sub.getNextStartedActivityForResult();
        assertEquals(OauthActivity.class.getName(), started.intent.getComponent().getClassName());
        OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class, started.intent).setup().get();
        assertEquals("Connect with Twitter", oauth.getTitle().toString());
        // The WebView is the content view's first child.
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertTrue(authorize.startsWith(TestSupport.BASE + "twitter/authorize?state="));

        // The web view's part: the consent page, then its link to the callback.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Cutting BASE turns the absolute URL into a path relative to it, the form
        // TestSupport.callText is given throughout.
        String page = TestSupport.callText("GET", authorize.substring(TestSupport.BASE.length()), null, null);
        // Finishing the consent page leaves OauthActivity open; only the callback URL ends it.
        client.onPageFinished(web, authorize);
        assertFalse(oauth.isFinishing());
        // The first href of the consent page is the link to the callback.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        String callback = link.group(1);
        // The callback is requested here, as a web view following the link would, and only then
        // reported as loaded.
        TestSupport.callText("GET", callback.substring(TestSupport.BASE.length()), null, null);
        client.onPageFinished(web, callback);
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

        // Hands RESULT_OK back to the sub-screen, which then shows the linked state read from the
        // account.
        sub.receiveResult(started.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> twitter.getTitle().toString().equals("Disconnect from Twitter"));
        assertTrue(user().getBoolean("connected_to_twitter"));

        // A second click unlinks with no OAuth screen and reports success.
        twitter.performClick();
        TestSupport.waitFor(() -> twitter.getTitle().toString().equals("Connect with Twitter"));
        assertEquals(app.getString(R.string.preference_oauth_success), ShadowToast.getTextOfLatestToast());
        assertFalse(user().getBoolean("connected_to_twitter"));
    }
}
