/*
 * Feeds listeners simulated scan results from a MockScanGenerator instead of real scans. startScan
 * posts a delayed message to the handler, and the handler pulls the next batch from the generator
 * and hands that same list to each registered listener. restoreState reloads the generator's saved
 * networks and pushes a batch at once, marked spotty.
 */
package com.zenvovel.wifi.analyzer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class MockScanController implements MockScanGenerator.MockScanSource, ScanController {
    private final ArrayList<ScanListener> listeners = new ArrayList<ScanListener>();
    private final MockScanGenerator generator;

    MockScanController() {
        generator = new MockScanGenerator();
    }

    MockScanController(ArrayList<WifiAccessPoint> apList) {
        generator = new MockScanGenerator(apList);
    }

    @SuppressLint("HandlerLeak")
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyListeners(false);
            }

            super.handleMessage(msg);
        }
    };

    private void notifyListeners(boolean spotty) {
        // One batch is built per notification and is shared by all listeners.
        ArrayList<WifiAccessPoint> aps = generator.nextScanResults();
        for (ScanListener listener : listeners) {
            listener.onResults(aps, spotty);
        }
    }

    @Override
    public MockScanGenerator getMockGenerator() {
        return generator;
    }

    @Override
    public void restoreState(Bundle bundle) {
        generator.restoreState(bundle);
        // Restored results go out immediately and are flagged spotty (true), unlike the delayed
        // scan results.
        notifyListeners(true);
    }

    @Override
    public void setListener(ScanListener listener) {
        // Null is rejected up front. A listener that is already set is ignored.
        if (listener == null) {
            throw new NullPointerException();
        }

        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * With no listeners nothing is scheduled. Otherwise one batch is delivered 300 ms later as a
     * non-spotty result.
     */
    @Override
    public void startScan() {
        if (!listeners.isEmpty()) {
            timeoutHandler.sendEmptyMessageDelayed(0, 300);
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        generator.saveState(savedInstanceState);
    }

    @Override
    public void removeListener(ScanListener listener) {
        // Removing a listener that is not in the list has no effect; a batch already scheduled
        // still goes out to the remaining listeners.
        listeners.remove(listener);
    }
}
