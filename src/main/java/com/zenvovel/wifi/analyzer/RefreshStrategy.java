package com.zenvovel.wifi.analyzer;

/**
 * Subclasses decide when player.onStart() runs; stop() must cancel whatever start() arranged.
 */
abstract class RefreshStrategy {

    final BeepPlayer player;

    RefreshStrategy(final BeepPlayer player) {
        this.player = player;
    }

    public abstract void start();

    public abstract void stop();
}
