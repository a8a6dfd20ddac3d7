package com.zenvovel.wifi.analyzer;

/**
 * Subclasses decide when callback.onStart() runs; stop() must cancel whatever start() arranged.
 */
abstract class RefreshStrategy {

    final BeepPlayer callback;

    RefreshStrategy(final BeepPlayer callback) {
        this.callback = callback;
    }

    public abstract void start();

    public abstract void stop();
}
