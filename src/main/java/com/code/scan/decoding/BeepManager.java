/*
 * Plays a short beep through a ToneGenerator that is created on first use, reused for every code
 * and released by close.
 */
package com.code.scan.decoding;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays a short beep when a code is read, unless the phone is on silent or vibrate.
 */
public final class BeepManager {

    private static final String TAG = "BeepManager";

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void playBeep() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        // Vibrate and silent modes skip the beep; a missing audio service does not stop it.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        try {
            if (toneGenerator == null) {
                // Created on the music stream at volume 80 of 100, so the media volume governs it.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            // The tone lasts 150 ms. A failure to create or play it is only logged, so scanning
            // goes on.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            Log.w(TAG, "beep can not be played", e);
        }
    }

    /**
     * After close, the next playBeep creates a new generator.
     */
    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
