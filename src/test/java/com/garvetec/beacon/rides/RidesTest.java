/*
 * Drives MainActivity's ride list and RideActivity under Robolectric, seeding rides through
 * TestSupport's HTTP calls and checking both the screens and the server's totals. Each test seeds
 * data with createRides and opens the list with showList, which also sets main. Where a ride is
 * opened, the test builds RideActivity itself from the intent MainActivity recorded, because the
 * shadow only records started activities. Results go back to MainActivity with receiveResult.
 * Asynchronous work is awaited with waitUntil, which advances the main looper's clock in 50 ms
 * steps and sleeps between checks so background requests can finish.
 */
package com.garvetec.beacon.rides;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.FullscreenMapActivity;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.activities.RideActivity;
import com.garvetec.beacon.emitter.EmitterService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rides: the list in MainActivity's rides section (paging, refresh, bulk delete) and RideActivity
 * (details, share link, map, delete), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // a phone tall enough for two rows above the ride panel
public class RidesTest {

    /**
     * Used for sign-in, string lookups and the EmitterService component name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; TestSupport.call passes it to seed and inspect rides as the signed-in user.
     */
    private String token;
    /**
     * Assigned by showList or by failedLoadAndDeleteAreReported; openFirstRide and receiveResult
     * read it, so one of those must run first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        token = TestSupport.signIn(app);
        // Robolectric makes bindService return false for EmitterService for the rest of each test.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmitterService.class));
    }

    /** Twelve rides started at 14:19 .. 14:30 today; the last one has two frames 1 km and 2 min apart. */
    private long createRides() throws Exception {
        // Only hour and seconds are set; the date comes from now, and the loop overwrites the
        // minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 14);
        calendar.set(Calendar.SECOND, 0);
        long id = 0;
        for (int minute = 19; minute <= 30; minute++) {
            calendar.set(Calendar.MINUTE, minute);
            // The timestamp is in seconds: the epoch milliseconds of, say, 14:19:00 divided by
            // 1000. Only the last id, the 14:30 ride, survives the loop.
            id = TestSupport.call("GET", "api/rides/start?notify=false&timestamp=" + calendar.getTimeInMillis() / 1000,
                    token, null).getLong("id");
        }
        // Both frames go to the 14:30 ride; latitudes 48.0 and 48.009 differ by 0.009 degrees,
        // about 1 km, which the list later shows as 1.0 km.
        TestSupport.call("POST", "api/rides/" + id + "/frames", token, "48.0,2.0,0,0,0,0,0,5,80,0,0,0");
        TestSupport.call("POST", "api/rides/" + id + "/frames", token, "48.009,2.0,0,0,0,120,0,5,80,0,0,0");
        return id;
    }

    /**
     * Builds MainActivity through setup() and returns its list once the adapter holds exactly rows
     * items and at least one row is laid out, so findViewHolderForAdapterPosition(0) is then not
     * null.
     */
    private RecyclerView showList(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * Takes the holder as Object so findViewHolderForAdapterPosition results pass straight in; a
     * null holder fails with NullPointerException.
     */
    private static String text(Object holder, int id) {
        return ((TextView) ((RecyclerView.ViewHolder) holder).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The list is newest first, so after createRides this ends in 14:30.
     */
    private static String firstDate(RecyclerView list) {
        return text(list.findViewHolderForAdapterPosition(0), R.id.date);
    }

    @Test
    public void listPagesByTenAndRefreshes() throws Exception {
        long newest = createRides();
        RecyclerView list = showList(10);
        assertTrue(firstDate(list), firstDate(list).endsWith(" 14:30"));

        // Scrolling to the end loads page 2; once the list holds the total, no further page is asked.
        list.scrollToPosition(9);
        // Pages hold ten rides: reaching row 9 brings the remaining two, 10 + 2 = 12.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        // Gives any extra page request a second of looper time; the count must still be 12.
        idle(1000);
        assertEquals(12, list.getAdapter().getItemCount());

        // A pull at the top of the list reloads page 1 from the server.
        list.scrollToPosition(0);
        // The newest ride is removed on the server only, so only a reload can show the change.
        TestSupport.call("POST", "api/rides/delete", token, "{\"ids\":[" + newest + "]}");
        // The refresh listener is SwipeRefreshLayout's private field; calling it directly is what
        // a pull gesture ends in.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // getChildCount is checked first so firstDate never runs while no row is laid out.
        waitUntil(() -> list.getChildCount() > 0 && firstDate(list).endsWith(" 14:29"));
        assertFalse(swipe.isRefreshing());
        // The reload restarts paging: page 1 only, ten of the eleven remaining rides.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatFailsToLoadLeavesNoLoadingRow() throws Exception {
        createRides();
        RecyclerView list = showList(10);
        // The handle from TestSupport.answer is closed by try-with-resources before the count is
        // checked.
        try (AutoCloseable broken = TestSupport.answer("/api/rides", "no rides")) {
            list.scrollToPosition(9);
            waitUntil(() -> app.getString(R.string.rides_fragment_error).equals(ShadowToast.getTextOfLatestToast()));
        }
        // Still ten: the failed page added neither rides nor a loading row.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    /**
     * Clicks the top row and returns what MainActivity started for result; callers build
     * RideActivity from opened.intent and may hand a result back with receiveResult.
     */
    private ShadowActivity.IntentForResult openFirstRide(RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RideActivity.class.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    @Test
    public void rideShowsItsDetailsSharesItsLinkAndOpensItsMap() throws Exception {
        createRides();
        RecyclerView list = showList(10);
        String summary = text(list.findViewHolderForAdapterPosition(0), R.id.summary);
        // One kilometre in two minutes: 1 / (2/60) = 30.0 km/h.
        assertEquals("1.0 km, 02:00, 30.0 km/h", summary);

        RideActivity ride = Robolectric.buildActivity(RideActivity.class, openFirstRide(list).intent).setup().get();
        // The 24-hour clock: a ride started at 14:30 shows 14:30 (not 02:30).
        assertEquals(firstDate(list), ((TextView) ride.findViewById(R.id.date)).getText().toString());
        // The ride screen splits the list summary over three views; joined with ", " they must
        // equal it.
        assertEquals(summary, ((TextView) ride.findViewById(R.id.distance)).getText() + ", "
                + ((TextView) ride.findViewById(R.id.duration)).getText() + ", "
                + ((TextView) ride.findViewById(R.id.averageSpeed)).getText());

        ride.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(ride).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // data[0] of the server's list is the ride opened from the top row; its link must be the
        // text of the chooser's wrapped intent.
        String link = TestSupport.call("GET", "api/rides", token, null).getJSONArray("data").getJSONObject(0).getString("link");
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        ride.findViewById(R.id.map).performClick();
        Intent mapIntent = shadowOf(ride).getNextStartedActivity();
        assertEquals(FullscreenMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        FullscreenMapActivity fullscreen = Robolectric.buildActivity(FullscreenMapActivity.class, mapIntent).setup().get();
        // Gives the map fragment looper time before getMapAsync is asked.
        idle(100);
        // A one-element array because the lambda may only assign into an effectively final
        // variable; the next lines read map[0] at once, so they rely on the callback having run by
        // then.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fullscreen.getSupportFragmentManager().findFragmentById(R.id.fullscreenMap))
                .getMapAsync(m -> map[0] = m);
        // Read by reflection from the map object's own fields: one polyline holding both frames in
        // order.
        List<Polyline> lines = field(map[0], "polylines");
        assertEquals(1, lines.size());
        List<LatLng> points = lines.get(0).getPoints();
        assertEquals(2, points.size());
        assertEquals(48.009, points.get(1).latitude, 1e-6);
        // Start and end markers.
        List<Marker> markers = field(map[0], "markers");
        assertEquals(2, markers.size());
        // Markers follow frame order: the start at 48.0, then the end at 48.009.
        assertEquals(48.0, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(48.009, markers.get(1).getPosition().latitude, 1e-6);
    }

    @Test
    public void deleteOnTheRideScreenReturnsOkAndTheListReloads() throws Exception {
        createRides();
        RecyclerView list = showList(10);
        ShadowActivity.IntentForResult opened = openFirstRide(list);
        RideActivity ride = Robolectric.buildActivity(RideActivity.class, opened.intent).setup().get();

        // RideActivity finishes once the server has answered; 12 - 1 = 11 rides remain.
        ride.findViewById(R.id.delete).performClick();
        waitUntil(ride::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ride).getResultCode());
        assertEquals(11, TestSupport.call("GET", "api/rides", token, null).getInt("total"));

        // Delivers RESULT_OK for the very intent MainActivity started; the list reloads and its
        // top row becomes 14:29.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitUntil(() -> list.getChildCount() > 0 && firstDate(list).endsWith(" 14:29"));
    }

    @Test
    public void bulkDeleteThroughTheActionMode() throws Exception {
        createRides();
        RecyclerView list = showList(10);
        // Each long click selects a row; the action mode lives in the adapter's private actionMode
        // field, read by reflection.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ActionMode mode = field(list.getAdapter(), "actionMode");
        assertEquals("2 rides selected", mode.getTitle().toString());

        // Runs the delete item as if tapped; the deleting toast appears at once, the deleted toast
        // only after the server replies.
        mode.getMenu().performIdentifierAction(R.id.deleteRide, 0);
        assertEquals(app.getString(R.string.rides_fragment_deleting), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> app.getString(R.string.rides_fragment_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // 12 - 2 = 10; with 14:30 and 14:29 gone the reloaded list starts at 14:28, and the old
        // selection highlight is cleared.
        assertEquals(10, TestSupport.call("GET", "api/rides", token, null).getInt("total"));
        waitUntil(() -> firstDate(list).endsWith(" 14:28"));
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void failedLoadAndDeleteAreReported() throws Exception {
        TestSupport.server().reset(); // the stored token no longer names a user: 401
        // Built directly rather than through showList, since no rows will arrive.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> app.getString(R.string.rides_fragment_error).equals(ShadowToast.getTextOfLatestToast()));

        // The ride is built locally because the list cannot load; RideActivity reads it from the
        // "ride" extra.
        Intent intent = new Intent(app, RideActivity.class)
                .putExtra("ride", new Ride(7, 0, "l", null, "STOPPED", 60, 10, 1, null));
        RideActivity ride = Robolectric.buildActivity(RideActivity.class, intent).setup().get();
        ride.findViewById(R.id.delete).performClick();
        // The button stays disabled while the request runs, is enabled again after the failure
        // toast, and the activity stays open.
        assertFalse(ride.findViewById(R.id.delete).isEnabled());
        waitUntil(() -> app.getString(R.string.ride_activity_could_not_delete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ride.findViewById(R.id.delete).isEnabled());
        assertFalse(ride.isFinishing());
    }

    /**
     * Looks on the runtime class, then each superclass up to Object, because getDeclaredField sees
     * only one class's own fields; the nearest declaration wins. The cast to T is unchecked, so a
     * wrong type fails at the caller's assignment with ClassCastException. Throws
     * NoSuchFieldException when no class declares the name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Like TestSupport.waitFor, but lets the main looper's clock run (delayed posts, layout). */
    public static void waitUntil(BooleanSupplier condition) {
        // Ten-second wall-clock limit, separate from the looper time advanced below.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round gives the main thread 50 ms of looper time before checking, so even a
            // condition already true costs one idle(50).
            idle(50);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // A real 20 ms pause lets background threads, such as network replies, progress
                // between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
