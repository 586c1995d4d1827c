/*
 * Runs EmitterService through its intents with a signed-in user on the test server. It checks what
 * reaches the server, the notification, location listening, speech and SMS. Each test builds the
 * service through a ServiceController kept in ride, and send() delivers later actions to that same
 * instance, because the shadowed startService only records intents the service sends itself.
 * Server state is read through the API, or by reflection into BeaconServer for frames and
 * messages. setUp resets the static running flag and posts a sticky battery level of 77 %, which
 * the checked frames must carry.
 */
package com.garvetec.beacon.emitter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.SendEndSMSActivity;
import com.garvetec.beacon.emitter.ride.RideState;
import com.garvetec.beacon.emitter.ride.RideStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import beacon.server.BeaconServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ride: EmitterService's actions against the server stand-in (start, frames, messages, pause, stop). */
@RunWith(RobolectricTestRunner.class)
public class EmitterServiceTest {

    /**
     * The Robolectric application; preferences, system services and shadows below all go through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its private rides and messages maps are read by reflection in frames() and the message test.
     */
    private BeaconServer server;
    private String token;
    private ServiceController<EmitterService> ride;

    @Before
    public void setUp() throws Exception {
        // running is static, so a value left by an earlier test would carry into this one.
        EmitterService.running = false;
        server = TestSupport.server();
        token = TestSupport.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sticky, so the service can read it at any time; 77 of 100 is the battery value asserted
        // on frames.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 77).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void stopLeftRide() {
        // Only a ride still running needs stopping. Waiting for stopSelf keeps its work from
        // running into the next test.
        if (ride != null && EmitterService.isRunning()) {
            send("STOP_EMITTER");
            TestSupport.waitFor(() -> shadowOf(ride.get()).isStoppedBySelf());
        }
    }

    @Test
    public void startTellsTheServerShowsTheNotificationAndTextsTheContact() throws Exception {
        String key = contact("Bob", "+33611111111");
        EmitterService service = start(false);

        JSONObject onServer = rides().getJSONObject(0);
        assertEquals("RUNNING", onServer.getString("status"));
        assertEquals(onServer.getLong("id"), (long) RideStorage.getRideId(app));
        // Session and server agree on the start time, which the frame tests add offsets to.
        assertEquals(onServer.getLong("started"), service.getSession().getStarted());
        assertEquals(onServer.getString("link"), RideStorage.getShareableLink(app));

        // Id 1 is the foreground notification; lastNotification() reads the same id.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification running = shadowOf(service).getLastForegroundNotification();
        // No fix has arrived yet, so the text is the waiting one.
        assertEquals(app.getString(R.string.emitter_notification_waiting), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // actions[1] is the pause toggle; it reads Resume while paused, as pauseAndResume shows.
        assertEquals("Pause", running.actions[1].title.toString());

        // Starting texts the contact: an SMS compose intent to the contact's number, with a body
        // ending in the contact's shared link.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+33611111111", sms.getData().getScheme() + ":" + sms.getData().getSchemeSpecificPart());
        assertTrue(sms.getStringExtra("sms_body").endsWith("shared/account/" + key));

        // A second start while the ride runs is ignored.
        RideState session = service.getSession();
        send("START_EMITTER");
        // The same RideState object, so the second start did not replace the session.
        assertSame(session, service.getSession());
    }

    @Test
    public void startFailureStopsWithoutARide() {
        // The server rejects this token, so the start request fails.
        app.getSharedPreferences("ACCOUNT", 0).edit().putString("token", "bad.token.here").commit();
        ride = Robolectric.buildService(EmitterService.class, action("START_EMITTER")).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.emitter_start_failed), ShadowToast.getTextOfLatestToast());

        // On failure the service asks itself to stop with START_FAILURE. The shadow only records
        // that intent, so the test hands it to the controller.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_EMITTER", stop.getAction());
        assertTrue(stop.getBooleanExtra("START_FAILURE", false));
        ride.withIntent(stop).startCommand(0, 2);
        // After that stop nothing remains: the service has stopped itself, running is false and no
        // ride is stored.
        assertTrue(shadowOf(ride.get()).isStoppedBySelf());
        assertFalse(EmitterService.isRunning());
        assertFalse(RideState.hasRide(app));
    }

    @Test
    public void aStartAnswerMissingItsLinkFailsTheStart() throws Exception {
        // Until the block closes, the start answer has an id but no link. The toast is awaited
        // inside the block so the override is active for the whole start.
        try (AutoCloseable partial = TestSupport.answer("/api/rides/start", "{\"id\":7}")) {
            ride = Robolectric.buildService(EmitterService.class, action("START_EMITTER")).create().startCommand(0, 1);
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals(app.getString(R.string.emitter_start_failed), ShadowToast.getTextOfLatestToast());
        // A missing link is handled as a failed start, with the same stop request.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("START_FAILURE", false));
    }

    @Test
    public void turningWifiOffDefersTheServerStartUntilMobileDataIsConnected() throws Exception {
        // With turn_off_wifi set, the start turns Wi-Fi off and waits for a data network before
        // contacting the server.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("turn_off_wifi", true).commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // No active network at all, so the deferred start keeps waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ride = Robolectric.buildService(EmitterService.class, action("START_EMITTER")).create().startCommand(0, 1);
        // Wi-Fi is already off when the start command returns.
        assertFalse(wifi.isWifiEnabled());
        Thread.sleep(300); // three of the data waiter's checks
        // Nothing was created on the server while data was missing.
        assertEquals(0, rides().length());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected mobile network is reported, the start proceeds and a ride is stored.
        TestSupport.waitFor(() -> RideState.hasRide(app));
    }

    @Test
    public void aStopWhileWaitingForDataLeavesTheDeferredStartUndone() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("turn_off_wifi", true).commit();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ride = Robolectric.buildService(EmitterService.class, action("START_EMITTER")).create().startCommand(0, 1);
        // Stopped while the start is still deferred.
        send("STOP_EMITTER");
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any exception thrown on another thread, such as the data waiter's; otherwise it
        // would not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // Gives the waiter time to see the connection. It must neither crash nor create a
            // ride.
            Thread.sleep(500);
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
        assertEquals(0, rides().length());
    }

    @Test
    public void gpsFixesBecomeFramesAndContactsMessagesAreReadAndAcknowledged() throws Exception {
        String key = contact("Bob", "+33611111111");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_update_frequency), "0.2").commit();
        EmitterService service = start(false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Synthesis to a file reports success, so messages can be spoken.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // French is made available so the message's "fr" locale can be applied; the language
        // asserted later is Locale.FRENCH.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);

        long started = service.getSession().getStarted();
        // started is in seconds: a fix timed (started + 30) * 1000 ms becomes fixOffset 30.
        gps().simulateLocation(fix(45.5, 6.25, (started + 30) * 1000));
        long rideId = RideStorage.getRideId(app);
        // Frames arrive in the background, so the test polls the frames stored on the server.
        TestSupport.waitFor(() -> frames(rideId).size() > 0);
        Object frame = frames(rideId).get(0);
        assertEquals(45.5, (double) field(frame, "lat"), 1e-6);
        assertEquals(6.25, (double) field(frame, "lng"), 1e-6);
        assertEquals(30L, field(frame, "fixOffset"));
        assertEquals(77, field(frame, "battery"));
        assertTrue(rides().getJSONObject(0).has("polyline"));

        // Sent through the contact's public link with no token, as the contact would send it.
        JSONObject sent = TestSupport.call("POST", "shared/account/" + key + "/messages", null,
                "{\"sender_name\":\"Bob\",\"content\":\"Keep going!\",\"locale\":\"fr\"}");
        // Keyed by the message id from the server's answer.
        Object message = ((Map<?, ?>) field(server, "messages")).get(sent.getInt("id"));
        // Reception is acknowledged when the server's received flag is set for this message.
        TestSupport.waitFor(() -> (boolean) field(message, "received"));
        assertEquals("Keep going!", service.getSession().getReceivedMessages().get(0).getContent());
        assertEquals("Keep going!", shadowOf(tts).getLastSynthesizeToFileText());
        assertEquals(Locale.FRENCH, shadowOf(tts).getCurrentLanguage());
        // Speech requests transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void anUnreadableSpeechFileIsSkippedAndTheNextOneIsPlayed() throws Exception {
        String key = contact("Bob", "+33611111111");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_update_frequency), "0.2").commit();
        EmitterService service = start(false);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        int id = TestSupport.call("POST", "shared/account/" + key + "/messages", null,
                "{\"sender_name\":\"Bob\",\"content\":\"Keep going!\",\"locale\":\"en\"}").getInt("id");
        // Loading this message's header file fails; the message file itself must still play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getCacheDir() + "/" + id + "-header.wav"), new IOException("unreadable"));

        gps().simulateLocation(fix(45.5, 6.25, System.currentTimeMillis()));
        // Waits until the session holds a list of received messages.
        TestSupport.waitFor(() -> service.getSession().getReceivedMessages() != null);
        // The player sits privately inside the service's speaker, so it is read by reflection.
        MediaPlayer player = (MediaPlayer) field(field(service, "speaker"), "player");
        assertTrue(player.isPlaying());
        // The message file, <id>.wav, is what plays after the header failed.
        assertEquals(DataSource.toDataSource(app.getCacheDir() + "/" + id + ".wav"), shadowOf(player).getDataSource());
    }

    @Test
    public void lowEnergySendsTheNewestFixAfterThreeSecondsThenTurnsGpsOffUntilTheNextInterval() throws Exception {
        EmitterService service = start(true);
        long started = service.getSession().getStarted();
        // Two fixes 2 s apart within the low-energy window; only the newer one should be sent.
        gps().simulateLocation(fix(45.0, 6.0, (started + 10) * 1000));
        gps().simulateLocation(fix(45.1, 6.1, (started + 12) * 1000));
        // Three seconds after the first fix, the newest fix goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long rideId = RideStorage.getRideId(app);
        TestSupport.waitFor(() -> frames(rideId).size() == 1);
        assertEquals(45.1, (double) field(frames(rideId).get(0), "lat"), 1e-6);
        // 12 s after the start, from the second fix.
        assertEquals(12L, field(frames(rideId).get(0), "fixOffset"));
        assertEquals(77, field(frames(rideId).get(0), "battery"));

        // The GPS listener is removed once the fix is sent.
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // After 300 s on the clock, one GPS listener is registered again for the next interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void pauseAndResume() throws Exception {
        EmitterService service = start(true);
        send("PAUSE_EMITTER");
        // The pause reaches the server asynchronously, so the test polls the ride status.
        TestSupport.waitFor(() -> status().equals("PAUSED"));
        assertTrue(service.isPaused());
        assertTrue(EmitterService.isRunning());
        // A paused ride stops listening to GPS while the service stays running.
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("Resume", lastNotification().actions[1].title.toString());

        send("RESUME_EMITTER");
        // The resume has already taken effect when the command returns.
        assertFalse(service.isPaused());
        gps().simulateLocation(fix(45.0, 6.0, System.currentTimeMillis()));
        // In low-energy mode the fix is sent after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> status().equals("RUNNING"));
        // The first frame after the resume is in segment 1.
        assertEquals(1, (int) (Integer) field(frames(RideStorage.getRideId(app)).get(0), "segment"));
        assertEquals("Pause", lastNotification().actions[1].title.toString());
    }

    @Test
    public void lowEnergyPauseRightAfterAFixStillSendsTheFixAfterTheResume() throws Exception {
        start(true);
        gps().simulateLocation(fix(48.10, 11.50, System.currentTimeMillis()));
        // One second into the three-second window the ride is paused, before the fix would be
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send("PAUSE_EMITTER");
        TestSupport.waitFor(() -> status().equals("PAUSED"));
        send("RESUME_EMITTER");
        // Only this post-resume fix is expected: exactly one frame, at 48.115.
        gps().simulateLocation(fix(48.115, 11.52, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long rideId = RideStorage.getRideId(app);
        TestSupport.waitFor(() -> frames(rideId).size() == 1);
        assertEquals(48.115, (double) field(frames(rideId).get(0), "lat"), 1e-6);
        TestSupport.waitFor(() -> status().equals("RUNNING"));
    }

    @Test
    public void normalModeSendsFusedPositionsBeforeAnyGpsFix() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_update_frequency), "0.2").commit();
        start(false);
        Location fused = fix(47.2, 8.3, System.currentTimeMillis());
        // This fix comes from the fused provider, not GPS, and normal mode sends it though no GPS
        // fix has arrived.
        fused.setProvider(LocationManager.FUSED_PROVIDER);
        gps().simulateLocation(fused);
        // Runs the main looper so the location callback is handled.
        shadowOf(Looper.getMainLooper()).idle();
        long rideId = RideStorage.getRideId(app);
        TestSupport.waitFor(() -> frames(rideId).size() > 0);
        assertEquals(47.2, (double) field(frames(rideId).get(0), "lat"), 1e-6);
        assertEquals(8.3, (double) field(frames(rideId).get(0), "lng"), 1e-6);
    }

    @Test
    public void stopEndsTheRideAndOffersTheEndSmsToEachContact() throws Exception {
        contact("Bob", "+33611111111");
        String carl = contact("Carl", "+33622222222");
        EmitterService service = start(true);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Drops the start's SMS intents so getNextStartedActivity later returns the end-SMS
        // picker.
        shadowOf(app).clearNextStartedActivities();

        send("STOP_EMITTER");
        // The notification shows the stopping text once the stop command returns.
        assertEquals(app.getString(R.string.emitter_notification_stopping),
                lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(EmitterService.isRunning());
        assertFalse(RideState.hasRide(app));
        // The speech engine is shut down by the stop.
        assertTrue(shadowOf(tts).isShutdown());
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The server's ride ends as STOPPED.
        assertEquals("STOPPED", status());

        // The end-SMS activity is launched after a delay; 500 ms of clock is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent end = shadowOf(app).getNextStartedActivity();
        assertEquals(SendEndSMSActivity.class.getName(), end.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from the service, outside any
        // activity task.
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        SendEndSMSActivity picker = Robolectric.buildActivity(SendEndSMSActivity.class, end).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listView);
        // One row per contact, in creation order: Bob, then Carl.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Carl", list.getAdapter().getItem(1));
        // Choosing Carl opens an SMS to his number, carrying his shared link.
        shadowOf(list).performItemClick(1);
        Intent sms = shadowOf(picker).getNextStartedActivity();
        assertEquals("+33622222222", sms.getData().getSchemeSpecificPart());
        assertTrue(sms.getStringExtra("sms_body").endsWith("shared/account/" + carl));
        dialog.dismiss();
        // Running the looper after the dismissal lets the picker finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aSecondRideOnTheSameServiceStopsToo() {
        EmitterService service = start(true);
        send("STOP_EMITTER");
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The same service instance gets a new START, with startId 3, after its first ride
        // stopped.
        ride.withIntent(action("START_EMITTER").putExtra("lowEnergy", true)).startCommand(0, 3);
        TestSupport.waitFor(() -> RideState.hasRide(app));
        send("STOP_EMITTER");
        // The second ride stops fully as well.
        assertFalse(EmitterService.isRunning());
        assertFalse(RideState.hasRide(app));
    }

    // ---------------------------------------------------------------- helpers

    private Intent action(String action) {
        // An explicit intent for the service, carrying the given action.
        return new Intent(app, EmitterService.class).setAction(action);
    }

    private void send(String action) {
        // Every later action uses startId 2; the tests assert only on effects, not on the id.
        ride.withIntent(action(action)).startCommand(0, 2);
    }

    /**
     * Builds a new controller and waits until a ride is stored, so callers can read the session
     * and the ride id.
     */
    private EmitterService start(boolean lowEnergy) {
        ride = Robolectric.buildService(EmitterService.class, action("START_EMITTER").putExtra("lowEnergy", lowEnergy))
                .create().startCommand(0, 1);
        TestSupport.waitFor(() -> RideState.hasRide(app));
        return ride.get();
    }

    /** A contact with a phone number who may send messages; returns its link key. */
    private String contact(String name, String phone) throws Exception {
        // can_send_message lets the contact post messages to the rider; the returned link is the
        // key used in SMS bodies and message URLs.
        return TestSupport.call("POST", "api/shared-accounts/create", token, new JSONObject().put("name", name)
                .put("phone_number", phone).put("can_send_message", true).toString()).getString("link");
    }

    private org.json.JSONArray rides() throws Exception {
        // The signed-in user's rides; tests read index 0 as the current ride.
        return TestSupport.call("GET", "api/rides", token, null).getJSONArray("data");
    }

    private String status() {
        try {
            // Wraps checked exceptions so the call fits inside waitFor lambdas.
            return rides().getJSONObject(0).getString("status");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Notification lastNotification() {
        // Id 1 is the foreground notification's id.
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
    }

    private org.robolectric.shadows.ShadowLocationManager gps() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    private static Location fix(double lat, double lng, long time) {
        // A GPS fix with 5 m accuracy; its time is the given wall-clock time, and its elapsed
        // realtime is now.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The frames the server stored for the ride (their battery and offsets are not in its answers). */
    private List<?> frames(long rideId) {
        // Copies the frame list while holding the server's monitor, so the caller gets a snapshot.
        synchronized (server) {
            Object stored = ((Map<?, ?>) field(server, "rides")).get(rideId);
            return new java.util.ArrayList<>((List<?>) field(stored, "frames"));
        }
    }

    private static Object field(Object object, String name) {
        try {
            // Finds only fields declared on the object's own class, not inherited ones; failures
            // become unchecked exceptions.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
