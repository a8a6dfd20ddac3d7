/*
 * Calls player.onStart() one second after start(), on the Looper thread the Handler bound to at
 * construction; stop() cancels a call not yet run.
 */
package com.zenvovel.wifi.analyzer;

import android.os.Handler;

class DelayedRefresh extends RefreshStrategy {

    private final Handler handler = new Handler();

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            player.onStart();
        }
    };

    DelayedRefresh(final BeepPlayer player) {
        super(player);
    }

    @Override
    public void start() {
        this.handler.postDelayed(refreshTask, 1000);
    }

    @Override
    public void stop() {
        this.handler.removeCallbacks(refreshTask);
    }
}
