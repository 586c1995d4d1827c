/*
 * Runs a ride-tracking session as an Android foreground service driven by action intents sent to
 * onStartCommand. A start builds the RideState session, a sender from createSender that reports
 * back through callback, a location emitter chosen by the session's low-energy flag, a battery
 * monitor and a speech player. Callback events update and persist the session, and a full stop
 * clears the persisted state. Bound clients reach the service through LocalBinder and hear events
 * through EmitterListener. A full stop plays the end sound and stops the sender, and the sender's
 * onStopped callback then removes the foreground state and stops the service.
 */
package com.garvetec.beacon.emitter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.emitter.util.BatteryMonitor;
import com.garvetec.beacon.emitter.util.Dispatcher;
import com.garvetec.beacon.emitter.util.Message;
import com.garvetec.beacon.emitter.util.Notifications;
import com.garvetec.beacon.emitter.util.SpeechPlayer;
import com.garvetec.beacon.emitter.emitters.ApiEmitter;
import com.garvetec.beacon.emitter.emitters.BaseEmitter;
import com.garvetec.beacon.emitter.ride.RideState;
import com.garvetec.beacon.emitter.ride.RideStorage;
import com.garvetec.beacon.emitter.location.FusedEmitter;
import com.garvetec.beacon.emitter.location.GpsEmitter;
import com.garvetec.beacon.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EmitterService extends Service {

    /**
     * Static so isRunning works without binding; set by startEmitter and cleared only by a
     * non-pause stopEmitter, so a second START_EMITTER or RESUME_FROM_SHARED is ignored until
     * then.
     */
    protected static boolean running = false;


    /**
     * Replaced wholesale by updateLocator; set to null only by a full stop, so a pause keeps it
     * for RESUME_EMITTER.
     */
    protected com.garvetec.beacon.emitter.location.BaseEmitter locator = null;

    /**
     * Built anew on each start; nulled on a full stop, which startSender checks for.
     */
    private BaseEmitter sender = null;

    private MediaPlayer player = null;

    private SpeechPlayer speaker = null;

    private boolean paused = false;

    /**
     * Set by the first STOP_EMITTER and reset by startEmitter.
     */
    private boolean stopping = false;

    /**
     * Null before the first start and after finish(); callback and batteryListener read it without
     * null checks, so they rely on a ride being active.
     */
    private RideState session = null;

    public enum Target { STRAVA, ELEMNT }

    private static final String TAG = EmitterService.class.getCanonicalName();

    private BatteryMonitor monitor = null;

    private Dispatcher smsNotifier = null;

    public class LocalBinder extends Binder {
        public EmitterService getService() {
            return EmitterService.this;
        }
    }

    private EmitterListener listener = null;

    protected BaseEmitter.EmitterListener callback = new BaseEmitter.EmitterListener() {
        private EmitterService service = EmitterService.this;

        @Override
        public void onRideStarted(long sessionId, long start, String shareableLink, String smsToken, String smsNumber) {
            session.setStarted(start);
            session.setRideId(sessionId);
            session.setShareableLink(shareableLink);
            session.setRecipients(sender.getRecipients());
            session.setSmsToken(smsToken);
            session.setSmsNumber(smsNumber);
            session.markDirty();
            session.persist(service);

            // Dispatch a SMS notification.
            smsNotifier.dispatch(service, sender.getRecipients(), session.getStartedUsing(), session.isQuickStart(),false, 0);

            if (listener != null)
                listener.onStarted();

            // Sends the current battery level through the monitor once the ride has started.
            if (monitor != null)
                monitor.dispatchLevel(DeviceHelper.getBatteryLevel(service));
        }

        @Override
        public void onStartFailed() {
            Log.i(TAG, "Start failure..");

            Intent intent = new Intent(service, EmitterService.class);
            intent.setAction("STOP_EMITTER");
            intent.putExtra("START_FAILURE", true);
            startService(intent);

            Toast.makeText(service, getString(R.string.emitter_start_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStopped(List<BaseEmitter.Recipient> recipients) {
            if (recipients != null && smsNotifier != null) {
                Log.i(TAG, "Notifying by SMS..");
                smsNotifier.dispatch(service, recipients, session.getStartedUsing(), session.isQuickStart(),true, 500);
            }

            // Let a playing sound finish before shutting down.
            final Runnable finish = this::finish;
            if (player != null && player.isPlaying())
                player.setOnCompletionListener(player -> finish.run());
            else
                finish.run();
        }

        // Clears smsNotifier and session after stopSelf, so getSmsNotifier and getSession return
        // null from here on.
        private void finish() {
            stopForeground(true);
            stopSelf();
            smsNotifier = null;
            session = null;
        }

        @Override
        public void onMessageReceived(Message message) {
            Log.i(TAG, "Received message n°" + message.getId() + "\nLocale: " + message.getLocale());
            session.addReceivedMessage(message);
            session.persist(service);

            if (sender != null)
                sender.acknowledge(message.getId());

            if (speaker != null) {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(service);
                if (pref.getBoolean("contacts_message_speaker", true)) {
                    speaker.synthesizeMessage(message);
                }
            }
        }

        @Override
        public void onLocationAdded(LatLng latLng) {
            if (latLng != null) {
                session.addLocation(latLng);
                session.persist(service);
            }
            if (listener != null)
                listener.onUpdated();

            // "HH" gives hours 00–23, so half past midnight shows as 00:30:00.
            String time = DateFormat.format("HH:mm:ss", Calendar.getInstance().getTime()).toString();
            showNotification(getString(R.string.emitter_notification_sent, time), false);
        }
    };

    /**
     * Low battery switches to the GPS locator once, leaving it alone if low energy is already on;
     * critical battery stops the ride through STOP_EMITTER, where stopEmitter reads
     * isCriticalBattery to pass noBatteryLeft to sender.stop.
     */
    private BatteryMonitor.BatteryListener batteryListener = new BatteryMonitor.BatteryListener() {
        @Override
        public void onLowBattery(int level) {
            if (!session.isLowEnergy()) {
                Log.w(TAG, "Battery low! Switching to low energy mode.");
                session.setLowEnergy(true);
                session.persist(EmitterService.this);
                updateLocator();
            } else Log.w(TAG, "Battery low! Low energy mode already active, not switching.");
        }

        @Override
        public void onCriticalBattery(int level, int threshold) {
            Notifications.showCriticalBatteryNotification(EmitterService.this, level);
            Intent intent = new Intent(EmitterService.this, EmitterService.class);
            intent.setAction("STOP_EMITTER");
            startService(intent);

            Log.w(TAG, "Stopping: battery level is below critical.");
        }
    };

    // Binder given to clients
    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null)
            return super.onStartCommand(null, flags, startId);

        Log.i(TAG, "Action received: " + intent.getAction());
        switch (intent.getAction()) {
            case "START_EMITTER":
                startEmitter(false, RideState.fromIntent(intent));
                break;
            case "RESUME_FROM_SHARED":
                // Restores the persisted state; startEmitter with restarted true skips the start
                // sound and sender.start and reuses the stored start time.
                startEmitter(true, RideState.load(this));
                break;
            case "PAUSE_EMITTER":
                pauseEmitter();
                break;
            // Relies on pauseEmitter having kept locator, since it is dereferenced here;
            // restartMonitor also calls locator.start again.
            case "RESUME_EMITTER":
                paused = false;
                locator.initialize();
                restartMonitor();
                if (listener != null)
                    listener.onResume();
                break;
            case "STOP_EMITTER":
                // Only the first STOP_EMITTER of a ride is handled; startEmitter clears the flag.
                if (stopping) break;
                else stopping = true;

                showNotification(getString(R.string.emitter_notification_stopping), false);
                stopEmitter(false, intent.getBooleanExtra("START_FAILURE", false));
                break;
            case "SWITCH_TO_LOW_ENERGY_MODE":
                // The flag is persisted before the locator is rebuilt, so a restored ride uses the
                // same locator type.
                if (!session.isLowEnergy()) {
                    session.setLowEnergy(true);
                    session.persist(this);
                    updateLocator();
                }
                break;
            case "SWITCH_TO_NORMAL_MODE":
                if (session.isLowEnergy()) {
                    session.setLowEnergy(false);
                    session.persist(this);
                    updateLocator();
                }
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startEmitter(boolean restarted, RideState state) {
        // The check and set of running sit together so a duplicate start returns before any field
        // is replaced.
        if (running) {
            Log.w(TAG, "Attempt to start the service while it's already running.");
            return;
        } else running = true;
        stopping = false;

        // Session must be set before any sender callback can fire, as every callback writes to it.
        session = state;
        smsNotifier = new Dispatcher();
        sender = createSender();
        speaker = new SpeechPlayer(this);

        if (!restarted && state.getStartedUsing() != null) // We don't need to play the sound twice if this is a restoration.
            player = Notifications.playResourceSound(this, player, R.raw.notification_start);

        String notification = getString(R.string.emitter_notification_waiting);
        // Foreground starts before any network wait, so the service is in the foreground while
        // sender start is pending.
        startForeground(1, Notifications.buildRunningNotification(this, notification, false));

        final long start;
        // Start time is in seconds: 90500 ms becomes 90 s by integer division.
        if (!restarted)
            start = (System.currentTimeMillis()/1000);
        else start = RideStorage.getStarted(this);

        // Set up Wi-Fi and Mobile Data if user wants to.
        boolean waitForData = configureNetwork();
        Log.d(TAG, "Waiting for data connectivity: " + waitForData);

        if (!restarted) { // Don't create a new session if this is supposed to be a restart.
            if (waitForData) {
                NetworkUtils.runWhenDataConnected(this, 5000, () -> startSender(start, state));
            } else sender.start(start, state.isNotify());
        }

        // Finally, start the locator service.
        updateLocator();
        restartMonitor();
    }


    /**
     * Sender start deferred until data connectivity.
     */
    private void startSender(long start, RideState state) {
        // A stop while waiting for data has dropped the sender.
        if (sender != null)
            sender.start(start, state.isNotify());
    }

    /**
     * Replaces any existing monitor so only one runs. It also starts the locator, so locator must
     * already exist; startEmitter calls updateLocator first.
     */
    private void restartMonitor() {
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }

        monitor = new BatteryMonitor(this, batteryListener);
        monitor.start();
        locator.start();
    }

    /**
     * Returns true only when it changed a network setting and the sender should wait for data.
     * Example: turn_off_wifi on gives true; both preferences off, or mobile data already connected
     * with turn_off_wifi off, gives false.
     */
    private boolean configureNetwork() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean waitForData = false;

        if (sharedPref.getBoolean("turn_off_wifi", false)) {
            NetworkUtils.setWifiEnabled(this, false);
            waitForData = true;
        }

        if (!NetworkUtils.isMobileDataConnected(this)) {
            if (sharedPref.getBoolean("turn_on_data", false)) {
                NetworkUtils.setMobileDataEnabled(true);
                waitForData = true;
            }
        }

        return waitForData;
    }

    /**
     * Cleans up the old locator before replacing it: low energy gives GpsEmitter, otherwise
     * FusedEmitter.
     */
    private void updateLocator() {
        if (locator != null)
            locator.cleanup(true);

        locator = session.isLowEnergy() ? new GpsEmitter(this) : new FusedEmitter(this);
        locator.onStart(false);
        locator.initialize();
        locator.start();

        if (listener != null)
            listener.onLocatorChanged();
    }

    /**
     * A partial stop: running and sender stay set, while the locator is cleaned in paused mode,
     * the monitor is stopped and the end sound plays.
     */
    private void pauseEmitter() {
        paused = true;
        sender.pause(RideStorage.getRideId(this));
        locator.reset();
        stopEmitter(true, false);

        String time = DateFormat.format("HH:mm:ss", Calendar.getInstance().getTime()).toString();
        showNotification(getString(R.string.emitter_notification_sent, time), true);

        if (listener != null)
            listener.onPausing();
    }

    /**
     * paused means keep sender, locator and persisted state for a resume; stopped means a start
     * failure, where the service stops itself here instead of waiting for onStopped.
     */
    private void stopEmitter(boolean paused, boolean stopped) {
        if (!paused) running = false;
        // Read before the monitor is stopped and nulled below; after that it would always be
        // false.
        boolean noBatteryLeft = monitor != null && monitor.isCriticalBattery();

        if (locator != null) {
            locator.cleanup(paused);

            if (!paused)
                locator = null;
        }

        if (listener != null && !paused)
            listener.onStopped();

        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }

        if (session.getStartedUsing() != null)
            player = Notifications.playResourceSound(this, player, R.raw.notification_end);

        if (!paused && speaker != null)
             speaker.shutdown();

        if (stopped) {
            stopForeground(true);
            stopSelf();
        }

        if (sender != null && !paused) {
            // The last argument is true except on a start failure.
            sender.stop(RideStorage.getRideId(this),noBatteryLeft, !stopped);
            sender = null;
        }

        if (!paused && session != null) {
            // Only the persisted state is cleared; the in-memory session lives until finish() in
            // callback.
            RideState.clear(this);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
            player = null;
        }

        super.onDestroy();
    }

    /**
     * Overridable hook; whatever it returns is wired to callback.
     */
    protected BaseEmitter createSender() {
        return new ApiEmitter(this, callback);
    }

    /**
     * Uses the same notification id as startForeground, so it replaces the running notification's
     * text.
     */
    private void showNotification(String contentText, boolean paused) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            mNotificationManager.notify(1, Notifications.buildRunningNotification(this, contentText, paused));
        }
    }

    /**
     * False when no monitor exists, as during a pause or after a stop.
     */
    public boolean isLowBattery() {
        return monitor != null && monitor.isLowBattery();
    }

    public void notifyPaused() {
        if (listener != null)
            listener.onPaused();
    }

    public void notifyResumed() {
        if (listener != null)
            listener.onResumed();
    }

    public void notifyUpdated() {
        if (listener != null)
            listener.onUpdated();
    }

    public BaseEmitter getSender() {
        return sender;
    }

    public static boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Null before the first start and after a full stop.
     */
    public Location getLocation() {
        if (locator == null)
            return null;
        else return locator.getLastLocation();
    }

    /**
     * Null whenever there is no locator, as in getLocation.
     */
    public ArrayList<BeaconDevice> getSensors() {
        if (locator == null)
            return null;
        else return locator.getSensors();
    }

    public void setListener(EmitterListener listener) {
        this.listener = listener;
    }

    public Dispatcher getSmsNotifier() {
        return smsNotifier;
    }

    public RideState getSession() {
        return session;
    }

    /**
     * onPaused, onResumed and onUpdated can also be triggered from outside through the public
     * notify methods.
     */
    public interface EmitterListener {
        void onStarted();
        void onUpdated();
        void onResume();
        void onLocatorChanged();
        void onStopped();
        void onPausing();
        void onPaused();
        void onResumed();
    }
}
