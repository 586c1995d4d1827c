package com.garvetec.beacon.emitter.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.emitter.EmitterService;

import io.sentry.Sentry;

import java.io.IOException;

/**
 * Static helpers for the emitter's sound and notifications.
 */
public class Notifications {
    private static final String TAG = Notifications.class.getName();

    /**
     * Stops the given player if it is playing, and restarts it with the given sound resource, if
     * enabled in the preferences.
     * Uses an android.resource:// URI to obtain the sound.
     * @param service Service to lookup resources and preferences from.
     * @param mediaPlayer Player to reuse, or null to create one.
     * @param soundResource Android resource ID (R.raw.*) to be played.
     * @return The player that plays the sound, for the caller to keep and release.
     */
    public static MediaPlayer playResourceSound(Service service, MediaPlayer mediaPlayer, int soundResource) {
        // check if that's enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // Off by default: nothing plays until the preference has been set to true.
        if (prefs.getBoolean(service.getString(R.string.key_auto_start_play_sound), false) == false) {
            return mediaPlayer;
        }

        // check if there's any pre-existing instance of the mediaPlayer
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(service, soundResource);
        }
        // check if there's a sound that's played in background
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // reset returns the player to the idle state, which setDataSource requires, so any source
        // set by create is discarded.
        mediaPlayer.reset();

        Uri alert = Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            service.getPackageName() + "/" +
                soundResource
        );
        Log.d(TAG, "Resource uri: " + alert);

        try {
            mediaPlayer.setDataSource(service.getApplicationContext(), alert);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Sentry.capture(e);
        }
        mediaPlayer.start();
        return mediaPlayer;
    }

    public static void showCriticalBatteryNotification(Context context, Integer level) {
        Notification notification = new NotificationCompat.Builder(context, "com.garvetec.beacon.critical_battery")
            .setSmallIcon(R.mipmap.ic_beacon)
            .setContentTitle(context.getString(R.string.emitter_notification_stopped_critical))
            .setContentText(context.getString(
                R.string.emitter_notification_stopped_critical_text, level
            ))
            .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Fixed ID 2, so repeated critical alerts replace one notification instead of
            // stacking.
            manager.notify(2, notification);
        }
    }

    /**
     * Creates notification to show while EmitterService is running. Automatically manages pause /
     * resume action (singular!).
     * @param context Context to get resources from.
     * @param text Notification text.
     * @param paused Whether the emitter is paused (shows "Resume" instead of "Pause").
     * @return Built notification.
     */
    public static Notification buildRunningNotification(Context context, String text, boolean paused) {
        // set up Intent
        Intent appStartIntent = new Intent(context, MainActivity.class);
        // The pause and stop PendingIntents share request code 0 and target the same service. They
        // stay distinct only because their actions differ, and flags 0 reuses an existing match.
        PendingIntent appContentIntent = PendingIntent.getActivity(
            context,
            0,
            appStartIntent,
            0
        );

        // configure "pause" or "resume" action intent
        Intent pauseIntent = new Intent(
            context,
            EmitterService.class
        );

        // manage "pause or resume" by using the same intent
        if (paused == false) {
            pauseIntent.setAction("PAUSE_EMITTER");
        } else {
            pauseIntent.setAction("RESUME_EMITTER");
        }

        PendingIntent pausePendingIntent = PendingIntent.getService(
            context,
            0,
            pauseIntent,
            0
        );

        // configure "stop" action intent
        Intent stopIntent = new Intent(
            context,
            EmitterService.class
        )
        .setAction("STOP_EMITTER");

        PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, 0);

        // configure all parts of the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context,
            "com.garvetec.beacon.running"
        )
            .setContentTitle("Beacon")
            .setSmallIcon(R.mipmap.ic_beacon)
            .setContentText(text)
            .setTicker("Beacon started...")
            .addAction(new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop",
                stopPendingIntent
            )
            .build())
            .setContentIntent(appContentIntent);

        // Exactly one of Pause or Resume is added. Both use pausePendingIntent, whose action was
        // chosen above from the same flag.
        if (paused == false) {
            builder.addAction(new NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_pause,
                "Pause",
                pausePendingIntent
            ).build());
        } else {
            builder.addAction(new NotificationCompat.Action.Builder(
                android.R.drawable.ic_media_play,
                "Resume",
                pausePendingIntent
            ).build());
        }

        // lock screen visibility (API >= 21)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        return builder.build();
    }
}
