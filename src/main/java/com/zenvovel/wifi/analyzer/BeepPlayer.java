/*
 * Plays a beep on the music stream through a single-stream SoundPool, either once or as a loop.
 * setBeepEnabled loads the sound lazily and routes the activity's volume keys to the music stream,
 * and onStart marks the player as started; playBeep and stopBeep only touch the pool after
 * onStart. The looping, beepEnabled and started flags gate these calls, and release stops the
 * refresh helper, frees the pool and clears every flag.
 */
package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.google.common.base.Preconditions;
import com.zenvovel.wifi.analyzer.pro.R;

public class BeepPlayer {
    private final Activity activity;
    private final RefreshStrategy refreshStrategy;
    private SoundPool soundPool;
    private int beepSoundId, activeStreamId;
    private boolean looping, beepEnabled;
    private boolean started;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        // The refresh helper is picked by platform level, with FROYO (API 8) and up getting
        // SoundPoolRefresh; loadBeep starts it and release stops it.
        this.refreshStrategy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new SoundPoolRefresh(this) : new DelayedRefresh(this);
    }

    private void loadBeep() {
        if (!this.started) {
            // Allows at most one playing stream, and runs only while started is still false.
            this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            this.refreshStrategy.start();
            this.beepSoundId = this.soundPool.load(activity, R.raw.beep, 1);
        }
    }

    private void startLooping() {
        Preconditions.checkState(this.soundPool != null, "soundPool is null when startLooping()");

        // A loop count of -1 repeats until stopped; play returns 0 on failure, and then the flags
        // stay unchanged.
        int streamId = this.soundPool.play(this.beepSoundId, 1f, 1f, 1, -1, 1f);
        if (streamId != 0) {
            this.activeStreamId = streamId;
            this.looping = true;
        }
    }

    void onStart() {
        this.started = true;
        // Resumes a loop only if one was already marked as running when the player was started
        // again.
        if (this.beepEnabled && this.looping) {
            startLooping();
        }
    }


    public void setBeepEnabled(boolean enabled) {
        if (enabled != this.beepEnabled) {
            if (enabled) {
                if (soundPool == null) {
                    loadBeep();
                }
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } else {
                stopBeep();
                activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }

            this.beepEnabled = enabled;
        }
    }

    SoundPool getSoundPool() {
        return soundPool;
    }

    public void release() {
        refreshStrategy.stop();
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        beepSoundId = activeStreamId = 0;
        looping = beepEnabled = started = false;
    }

    /**
     * One-off beep
     */
    public void playBeep() {
        // A one-off beep is skipped while a loop plays, before onStart, or when beeping is
        // disabled; loop count 0 plays it a single time.
        if (this.started && !this.looping && this.beepEnabled) {
            Preconditions.checkState(soundPool != null, "soundPool is null when playBeep()");

            int streamId = this.soundPool.play(this.beepSoundId, 1f, 1f, 1, 0, 1f);
            if (streamId != 0) {
                this.activeStreamId = streamId;
            }
        }
    }

    public void stopBeep() {
        // Clears looping even before onStart, so a later onStart will not restart a loop.
        if (this.beepEnabled) {
            this.looping = false;

            if (this.started) {
                Preconditions.checkState(this.soundPool != null, "soundPool is null when stopBeep()");
                this.soundPool.stop(this.activeStreamId);
            }
        }
    }

    public void silence() {
        stopBeep();
    }
}
