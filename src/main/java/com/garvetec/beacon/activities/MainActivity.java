package com.garvetec.beacon.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.EmitterStarter;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.activities.auth.PresentationActivity;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.ride.RideState;
import com.garvetec.beacon.emitter.util.Dispatcher;
import com.garvetec.beacon.friendsmap.FriendsMapFragment;
import com.garvetec.beacon.friendsmap.SseListener;
import com.garvetec.beacon.rides.RidesFragment;
import com.garvetec.beacon.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: rides, friends map and settings, one at a time under tabs, and the ride panel, which
 * follows the bound EmitterService. Without a stored token it hands over to PresentationActivity.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_START = 1;

    private TabLayout tabs;
    private TextView rideState, rideLocationTime, rideSensors, rideLink;
    private Button start, pause, stop;
    private CompoundButton lowEnergy;

    private EmitterService service = null;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((EmitterService.LocalBinder) binder).getService();
            service.setListener(listener);
            updatePanel();
            offerStartSms();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            updatePanel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        if (!getSharedPreferences("ACCOUNT", MODE_PRIVATE).contains("token")) {
            startActivity(new Intent(this, PresentationActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        rideState = findViewById(R.id.rideState);
        rideLocationTime = findViewById(R.id.rideLocationTime);
        rideSensors = findViewById(R.id.rideSensors);
        rideLink = findViewById(R.id.rideLink);
        start = findViewById(R.id.start);
        pause = findViewById(R.id.pause);
        stop = findViewById(R.id.stop);
        lowEnergy = findViewById(R.id.lowEnergy);
        start.setOnClickListener(v -> EmitterStarter.start(this, REQUEST_START));
        pause.setOnClickListener(v -> sendAction(service != null && service.isPaused() ? "RESUME_EMITTER" : "PAUSE_EMITTER"));
        stop.setOnClickListener(v -> sendAction("STOP_EMITTER"));
        // A click has already toggled the switch; updatePanel's setChecked sends nothing.
        lowEnergy.setOnClickListener(v -> sendAction(lowEnergy.isChecked() ? "SWITCH_TO_LOW_ENERGY_MODE" : "SWITCH_TO_NORMAL_MODE"));

        // The fragment manager restores the shown section after a recreate; only the tab is set.
        tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_rides));
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_friends_map));
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_settings));
        if (savedInstanceState == null) {
            SseListener.deleteExpiredSessions(this);
            showSection(0);
            // The first start opens the intro in its first-run mode; the tutorial setting opens it
            // again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("intro_later", true)) {
                prefs.edit().putBoolean("intro_later", false).apply();
                startActivity(new Intent(this, IntroActivity.class));
            }
        } else tabs.getTabAt(savedInstanceState.getInt("section")).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // No BIND_AUTO_CREATE: the binding neither creates the service nor keeps a stopped one
        // alive, so each ride runs in a fresh service, as its stopping flag expects.
        bound = bindService(new Intent(this, EmitterService.class), connection, 0);
        updatePanel();
    }

    private void showSection(int position) {
        Fragment fragment;
        if (position == 0) fragment = new RidesFragment();
        else if (position == 1) fragment = new FriendsMapFragment();
        else fragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Recreates the activity (e.g. for a new theme) on the same section.
     */
    public void recreateWithState() {
        recreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("section", tabs.getSelectedTabPosition());
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            if (service != null)
                service.setListener(null);
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_START && !DeviceHelper.hasMissingPermissions(this, EmitterStarter.getPermissions(this)))
            EmitterStarter.start(this, REQUEST_START);
    }

    /**
     * Back from the location settings that Start opened: the settings screen sets no result code,
     * so Start runs its checks again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_START)
            EmitterStarter.start(this, REQUEST_START);
    }

    private void sendAction(String action) {
        startService(new Intent(this, EmitterService.class).setAction(action));
    }

    private void updatePanel() {
        boolean running = service != null && EmitterService.isRunning();
        boolean paused = running && service.isPaused();
        rideState.setText(!running ? R.string.main_ride_stopped : paused ? R.string.main_ride_paused : R.string.main_ride_running);

        Location location = running ? service.getLocation() : null;
        rideLocationTime.setText(location == null ? "" : getString(R.string.main_ride_last_location,
                DateFormat.format("kk:mm:ss", location.getTime())));

        List<String> readings = new ArrayList<>();
        ArrayList<BeaconDevice> sensors = running ? service.getSensors() : null;
        if (sensors != null)
            for (BeaconDevice sensor : sensors)
                readings.add(sensor.getName() + ": " + (sensor.getReading() == null ? "-" : sensor.getReading()));
        rideSensors.setText(TextUtils.join("\n", readings));

        RideState session = running ? service.getSession() : null;
        String link = session != null ? session.getShareableLink() : null;
        rideLink.setText(link == null ? "" : link);

        start.setEnabled(!running);
        pause.setEnabled(running);
        pause.setText(paused ? R.string.main_ride_resume : R.string.main_ride_pause);
        stop.setEnabled(running);
        lowEnergy.setChecked(session != null && session.isLowEnergy());
        lowEnergy.setEnabled(running && !paused);
    }

    // A listener object rather than the activity itself: the listener's onResume would override
    // Activity.onResume. The service may call it from other threads.
    private final EmitterService.EmitterListener listener = new EmitterService.EmitterListener() {
        @Override public void onStarted() { refresh(); rideState.post(MainActivity.this::offerStartSms); }
        @Override public void onUpdated() { refresh(); }
        @Override public void onResume() { refresh(); }
        @Override public void onLocatorChanged() { refresh(); }
        @Override public void onStopped() { refresh(); }
        @Override public void onPausing() { refresh(); }
        @Override public void onPaused() { refresh(); }
        @Override public void onResumed() { refresh(); }
    };

    /**
     * With several contacts the service leaves the start SMS to this screen: they pick whom to text.
     * Posted from onStarted, so it runs after the dispatch that the service queued.
     */
    private void offerStartSms() {
        Dispatcher notifier = service == null ? null : service.getSmsNotifier();
        if (notifier == null || notifier.isIdle())
            return;
        SmsDialogHelper.showEntriesDialog(this, notifier.getPendingMessages(), false);
        notifier.markIdle();
    }

    private void refresh() {
        runOnUiThread(this::updatePanel);
    }
}
