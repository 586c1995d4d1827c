/*
 * Exercises the friends map under Robolectric against the test server: adding friends from
 * shared-account links, the live marker fed by the server's stream, and removing friends. setUp
 * starts the server, signs in the device user and registers a separate owner account, whose token
 * creates shared accounts and rides. EmitterService is declared unbindable, so any bind to it
 * fails. showMap builds MainActivity, selects the second tab and waits for the map view, and
 * markers reads the map's private markers list by reflection. Activities opened for a result are
 * built by hand from the recorded intent, and their result goes back through receiveResult, after
 * which the map's markers are checked.
 */
package com.garvetec.beacon.friendsmap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvetec.beacon.FriendStore;
import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.FriendsMapAddFriendActivity;
import com.garvetec.beacon.activities.FriendsMapRemoveActivity;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.emitter.EmitterService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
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

import java.util.List;
import java.util.UUID;

import static com.garvetec.beacon.rides.RidesTest.field;
import static com.garvetec.beacon.rides.RidesTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends map: adding a friend by a shared account's link, the friend's live marker from the
 * server's status stream, removing friends; hosted in MainActivity's friends map section.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsMapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String owner;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signIn(app);
        // A random address gives each test a new owner account, whose token is kept in owner.
        owner = TestSupport.register("Ann", UUID.randomUUID() + "@example.com", "secret1");
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmitterService.class));
    }

    @After
    public void tearDown() {
        // Pausing the section stops its stream tasks.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A shared account of the owner ("contact"); returns its link key. */
    private String sharedAccount(String password) throws Exception {
        // Creates the account under the owner's token. password may be null for an account without
        // one, and the returned link key is the last segment of the friend link.
        return TestSupport.call("POST", "api/shared-accounts/create", owner,
                new JSONObject().put("name", "Bob").put("password", password).toString()).getString("link");
    }

    private MainActivity showMap() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        // Polls because the map view may not be present right after the tab is selected.
        waitUntil(() -> controller.get().findViewById(R.id.map) != null);
        return controller.get();
    }

    private static List<Marker> markers(MainActivity main) throws Exception {
        // The one-element array lets the lambda hand the map out. map[0] is read on the next line
        // without waiting, so the callback must have run before getMapAsync returns.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // field reads the private markers list by reflection, and its element type is taken from
        // this method's return type.
        return field(map[0], "markers");
    }

    private FriendsMapAddFriendActivity submit(FriendsMapAddFriendActivity add, String url) {
        ((EditText) add.findViewById(R.id.url)).setText(url);
        add.findViewById(R.id.add).performClick();
        return add;
    }

    private static String link(String key) {
        // Builds BASE + "shared/account/" + key. wrongLinksAreInvalidUrls shows that a
        // shared/ride/ path is refused.
        return TestSupport.BASE + "shared/account/" + key;
    }

    @Test
    public void addFriendByLinkFromTheMap() throws Exception {
        String key = sharedAccount(null);
        MainActivity main = showMap();
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        FriendsMapAddFriendActivity add = Robolectric.buildActivity(FriendsMapAddFriendActivity.class, opened.intent).setup().get();

        // The spaces around the link check that the form trims its input before parsing it.
        submit(add, " " + link(key) + " ");
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // One friend is stored, with the owner's full name and the link key as its token; password
        // stays null because the account has none.
        List<FriendStore.Friend> friends = FriendStore.loadFriends(app);
        assertEquals(1, friends.size());
        assertEquals("Ann Rider", friends.get(0).getFullName());
        assertEquals(key, friends.get(0).token);
        assertNull(friends.get(0).password);

        // Back on the map, the new friend gets a marker.
        assertEquals(0, markers(main).size());
        // The marker count only goes from 0 to 1 once the OK result reaches the map section.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(1, markers(main).size());
    }

    @Test
    public void addFriendWithPasswordAsksForIt() throws Exception {
        String key = sharedAccount("pw1");
        FriendsMapAddFriendActivity add = submit(Robolectric.buildActivity(FriendsMapAddFriendActivity.class).setup().get(), link(key));
        // Submitting a link to a password-protected account opens a prompt instead of finishing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // dismissed with the back key: the form is usable again
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the prompt must re-enable the add button, or the form could not be submitted
        // again.
        waitUntil(() -> add.findViewById(R.id.add).isEnabled());
        // getLatestDialog keeps returning the cancelled prompt, so it is saved here to tell the
        // next prompt apart from it.
        Dialog first = ShadowDialog.getLatestDialog();
        submit(add, link(key));
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        answer((AlertDialog) ShadowDialog.getLatestDialog(), "wrong");
        // A wrong password shows a toast and leaves the activity open, so the right one can still
        // be tried.
        waitUntil(() -> "Invalid password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        answer((AlertDialog) ShadowDialog.getLatestDialog(), "pw1");
        waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The accepted password is saved with the friend, next to the link key.
        assertEquals("pw1", FriendStore.loadFriends(app).get(0).password);
    }

    private static void answer(AlertDialog dialog, String password) {
        // Fills the first EditText found under the dialog's decor view, then presses the positive
        // button.
        TestSupport.findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrongLinksAreInvalidUrls() {
        String invalid = app.getString(R.string.friends_map_invalid_url);
        FriendsMapAddFriendActivity add = Robolectric.buildActivity(FriendsMapAddFriendActivity.class).setup().get();
        // A shared ride link is refused synchronously, so the toast is checked without waiting.
        submit(add, TestSupport.BASE + "shared/ride/abc");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // An unknown key is well formed, so the check needs a request: the add button is disabled
        // while it runs and re-enabled once the invalid-URL toast shows.
        submit(add, link("unknown"));
        assertFalse(add.findViewById(R.id.add).isEnabled());
        waitUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.findViewById(R.id.add).isEnabled());
        assertTrue(FriendStore.loadFriends(app).isEmpty());
    }

    @Test
    public void liveMarkerFollowsTheOwnersRide() throws Exception {
        String key = sharedAccount("pw1");
        // The friend is written straight into FriendStore with its password, so the map starts
        // with one marker.
        FriendStore.addFriend(app, new FriendStore.Friend("Ann", "Rider", key, "pw1"));
        MainActivity main = showMap();
        Marker marker = markers(main).get(0);

        long ride = TestSupport.call("GET", "api/rides/start?notify=false", owner, null).getLong("id");
        // The frame is a comma-separated row whose first two fields are read as latitude and
        // longitude, 48.1 and 2.3, as the marker checks below show.
        TestSupport.call("POST", "api/rides/" + ride + "/frames", owner, "48.1,2.3,0,0,0,0,0,5,80,0,0,0");
        waitUntil(() -> marker.getPosition().latitude == 48.1);
        assertEquals(2.3, marker.getPosition().longitude, 1e-9);
        // title and visible are private marker fields read by reflection.
        assertEquals("Ann Rider", (String) field(marker, "title"));
        assertTrue((Boolean) field(marker, "visible"));

        TestSupport.call("POST", "api/rides/" + ride + "/frames", owner, "48.2,2.4,0,0,0,10,10,5,80,0,0,0");
        waitUntil(() -> marker.getPosition().latitude == 48.2);

        // The stopped ride hides the marker.
        TestSupport.call("GET", "api/rides/" + ride + "/stop", owner, null);
        // field throws checked exceptions, which a lambda condition must wrap.
        waitUntil(() -> {
            try {
                return !(Boolean) field(marker, "visible");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void removeCheckedFriends() throws Exception {
        FriendStore.addFriend(app, new FriendStore.Friend("Cy", "One", "k1", null));
        FriendStore.addFriend(app, new FriendStore.Friend("Di", "Two", "k2", null));
        MainActivity main = showMap();
        // One marker per stored friend.
        assertEquals(2, markers(main).size());

        assertTrue(shadowOf(main).clickMenuItem(R.id.remove));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        FriendsMapRemoveActivity remove = Robolectric.buildActivity(FriendsMapRemoveActivity.class, opened.intent).setup().get();
        RecyclerView list = remove.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        // Checks the first row, which holds k1 since k2 is the friend left after removal.
        list.getChildAt(0).performClick();
        remove.findViewById(R.id.fab).performClick();

        assertTrue(remove.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
        List<FriendStore.Friend> friends = FriendStore.loadFriends(app);
        assertEquals(1, friends.size());
        assertEquals("k2", friends.get(0).token);

        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(1, markers(main).size());
        // Reads the FriendsMapManager from the FriendsMapFragment's private friendsMap field, to
        // check its state after the refresh.
        FriendsMapManager manager = field(main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendsMapFragment).findFirst().get(), "friendsMap");
        assertEquals(1, manager.markerCount());
        // One stream listener per remaining friend, so removing k1 also dropped its sseListeners
        // entry.
        assertEquals(1, ((java.util.Map<?, ?>) field(manager, "sseListeners")).size());
    }

    @Test
    public void checksStayWithTheirFriendsWhenRowsAreRecycled() throws Exception {
        // Thirty friends make the list longer than the screen, so rows must be recycled while
        // scrolling.
        for (int i = 0; i < 30; i++)
            FriendStore.addFriend(app, new FriendStore.Friend("Friend", String.valueOf(i), "k" + i, null));
        FriendsMapRemoveActivity remove = Robolectric.buildActivity(FriendsMapRemoveActivity.class).setup().get();
        RecyclerView list = remove.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // row by row, so the first row's view goes to the pool and comes back for a later friend
        for (int i = 0; i < 29; i++)
            list.scrollBy(0, list.getChildAt(0).getHeight());
        // The visible rows now hold later friends, none of them checked, so a check carried over
        // by the recycled view would fail here.
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(((android.widget.CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        remove.findViewById(R.id.fab).performClick();
        // Only k0 was removed: 29 friends remain and k1 is now first.
        assertEquals(29, FriendStore.loadFriends(app).size());
        assertEquals("k1", FriendStore.loadFriends(app).get(0).token);
    }

    @Test
    public void aFriendSavedWithoutALastNameKeepsTheFriendsAddedAfterIt() {
        // A null last name must survive saving without cutting off the entries stored after it.
        FriendStore.addFriend(app, new FriendStore.Friend("Cy", null, "k1", null));
        FriendStore.addFriend(app, new FriendStore.Friend("Di", "Two", "k2", null));
        FriendStore.addFriend(app, new FriendStore.Friend("Ed", "Three", "k3", null));
        List<FriendStore.Friend> friends = FriendStore.loadFriends(app);
        assertEquals(3, friends.size());
        assertEquals("k1", friends.get(0).token);
        assertNull(friends.get(0).lastName);
    }
}
