/*
 * Calls player.onStart() when the player's SoundPool reports a finished sample load with status 0;
 * start() installs that listener and stop() clears it, and both do nothing while getSoundPool()
 * returns null.
 */
package com.zenvovel.wifi.analyzer;

import android.annotation.SuppressLint;
import android.media.SoundPool;

@SuppressLint("NewApi")
class SoundPoolRefresh extends RefreshStrategy {

    private final SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(final SoundPool pool, final int sampleId, final int status) {
            // Status 0 marks a successful load; any other status leaves the player unstarted.
            if (status == 0) {
                player.onStart();
            }
        }
    };

    SoundPoolRefresh(final BeepPlayer player) {
        super(player);
    }

    @Override
    public void start() {
        final SoundPool soundPool = this.player.getSoundPool();
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(loadListener);
        }
    }

    @Override
    public void stop() {
        final SoundPool soundPool = this.player.getSoundPool();
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
        }
    }
}
