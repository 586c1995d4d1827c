/*
 * Turns messages into speech files with TextToSpeech and plays them one after another through a
 * single MediaPlayer while holding audio focus. synthesizeMessage writes two cache files per
 * message, a header and the content, each tagged with an utterance ID. The progress listener waits
 * until both IDs of a message are done and then queues the pair. queueMessage appends the header
 * and then the content to pendingFiles, and playNext and onPlaybackComplete consume that list from
 * the front, deleting each file once it has played. When the list empties, the player is released
 * and focus is given up, and shutdown does the same for anything left.
 */
package com.garvetec.beacon.emitter.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.garvetec.beacon.util.LocaleHelper;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SpeechPlayer implements TextToSpeech.OnInitListener {
    private static final String TAG = SpeechPlayer.class.getName();

    private MediaPlayer player;
    private final Context context;
    private final TextToSpeech tts;

    /**
     * These lists hold utterance IDs whose synthesis has finished; a message is queued only once
     * its header ID and its content ID are both present.
     */
    private ArrayList<String> finishedHeaders = new ArrayList<>();
    private ArrayList<String> finishedMessages = new ArrayList<>();
    /**
     * This is the playback queue; index 0 is the file currently loaded in the player.
     */
    private ArrayList<File> pendingFiles = new ArrayList<>();

    /**
     * This flag is set before focus is requested, whatever the request returns, so focus is asked
     * for once per run of the queue.
     */
    private boolean hasFocus = false;

    AudioManager.OnAudioFocusChangeListener focusListener = SpeechPlayer::onFocusChange;
    private UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.i(TAG, "Task started: " + utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            Log.i(TAG, "Task done: " + utteranceId);

            // The other half is checked before this one is recorded, so whichever half finishes
            // second triggers the queue. For example, if "7" finishes first, then "7-header" finds
            // "7" in finishedMessages and queues message 7.
            if (utteranceId.endsWith("-header")) {
                if (finishedMessages.contains(utteranceId.replace("-header", ""))) {
                    queueMessage(utteranceId.replace("-header", ""));
                }

                finishedHeaders.add(utteranceId);
            } else {
                if (finishedHeaders.contains(utteranceId + "-header")) {
                    queueMessage(utteranceId);
                }

                finishedMessages.add(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId) {
            Log.i(TAG, "Task failed: " + utteranceId);
        }
    };

    public SpeechPlayer(Context context) {
        this.context = context;
        this.tts = new TextToSpeech(context, this);
        this.tts.setOnUtteranceProgressListener(this.progressListener);
    }

    private static void onFocusChange(int focusChange) {
        Log.i(TAG, "Focus change" + String.valueOf(focusChange));
    }

    @Override
    public void onInit(int status) {
        Log.i(TAG, "TTS initialized");
    }

    /**
     * This deletes every file still queued, including the one that was playing, after the player
     * has been released.
     */
    public synchronized void shutdown() {
        this.tts.shutdown();

        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        for (int i = 0; i < this.pendingFiles.size(); i++) {
            boolean result = this.pendingFiles.get(i).delete();
            Log.i(
                TAG,
                "Delete on shutdown for " + this.pendingFiles.get(i).getAbsolutePath() + ": " + result
            );
        }

        if (this.hasFocus == true) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this.focusListener);
            this.hasFocus = false;
        }
    }

    /**
     * Generate corresponding .wav files and store them in internal cache directory (they will be
     * singularly played when available).
     * @param message Message to convert to speech.
     */
    public void synthesizeMessage(Message message) {
        // The synthesizeToFile overload that takes a Bundle and a File needs API 21, so older
        // versions skip speech.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "Can't play audio message: below lollipop.");
            return;
        }

        Log.i(TAG, "Preparing to play message: " + message);

        // initialize text-to-speech for introduction
        final String introductionFile = this.context.getCacheDir().getAbsolutePath() + "/" + String.valueOf(message.getId()) + "-header.wav";
        // The header is spoken in the app's locale; only the content switches to the message's
        // locale.
        Locale currentLocale = LocaleHelper.getLocale(this.context);
        this.tts.setLanguage(currentLocale);
        this.tts.synthesizeToFile(message.getIntroduction(this.context), null, new File(introductionFile), String.valueOf(message.getId()) + "-header");

        // initialize text-to-speech for final message
        int result = this.tts.setLanguage(message.getLocale());
        // Any result other than LANG_AVAILABLE, including a country-level match, falls back to the
        // app locale.
        if (result != TextToSpeech.LANG_AVAILABLE) {
            Log.i(TAG, "Custom locale not supported: using " + currentLocale);
            this.tts.setLanguage(currentLocale);
        }

        String destinationFile = this.context.getCacheDir().getAbsolutePath() + "/" + String.valueOf(message.getId()) + ".wav";
        // File names must match the ones queueMessage rebuilds from the ID: <id>-header.wav and
        // <id>.wav in the cache directory.
        this.tts.synthesizeToFile(message.getContent(), null, new File(destinationFile), String.valueOf(message.getId()));
    }

    /**
     * Queues one message for playback and starts playing if idle. Automatically requests focus.
     * @param messageId ID of the message to play.
     */
    private synchronized void queueMessage(String messageId) {
        Log.i(TAG, "Playing message n°" + messageId);

        // request focus
        if (this.hasFocus == false) {
            this.hasFocus = true;
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.i(TAG, "Audio focus result => " + String.valueOf(result) + ", granted: " + String.valueOf(AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
        }

        // Paths are rebuilt from the ID, so they must stay in step with synthesizeMessage. The
        // header is added first so that it plays before the content.
        File introductionFile = new File(this.context.getCacheDir() + "/" + messageId + "-header.wav");
        File audioFile = new File(this.context.getCacheDir() + "/" + messageId + ".wav");

        this.pendingFiles.add(introductionFile);
        this.pendingFiles.add(audioFile);

        // A non-null player means a file is playing, and its completion callback will reach the
        // new entries.
        if (this.player == null) {
            playNext();
        }
    }

    /**
     * This method is only called from synchronized methods, so the queue and the player are used
     * under this object's lock.
     */
    private void playNext() {
        if (this.pendingFiles.size() <= 0) {
            this.player.release();
            this.player = null;
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this.focusListener);
            this.hasFocus = false;
            return;
        }

        Log.i(TAG, "Playing: " + this.pendingFiles.get(0).getAbsolutePath());

        // One player is reused for the whole queue, and reset returns it to the idle state that
        // setDataSource needs.
        if (this.player == null) {
            // initialize if first playback
            this.player = new MediaPlayer();
            this.player.setOnCompletionListener(mediaPlayer -> {
                onPlaybackComplete(mediaPlayer);
            });
        } else {
            // reset if already used for playing previous messages / segments
            this.player.reset();
        }

        try {
            this.player.setDataSource(this.pendingFiles.get(0).getAbsolutePath());
            this.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Sentry.capture(e);
            // An unreadable file is dropped like a played one, so the queue moves on.
            onPlaybackComplete(this.player);
            // Returning skips start on the player that failed to prepare, because the call above
            // has already moved the queue on.
            return;
        }

        this.player.start();
    }

    // (this is a player callback)
    private synchronized void onPlaybackComplete(MediaPlayer mediaPlayer) {
        // delete current file
        boolean result = this.pendingFiles.get(0).delete();

        Log.i(TAG, "Deleted: " + result);

        // remove current file and try playing next
        this.pendingFiles.remove(0);
        // The head is removed after its file is deleted, so index 0 is the file that playNext
        // loads next.
        playNext();
    }
}
