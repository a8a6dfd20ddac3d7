package com.zenvovel.wifi.analyzer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans through the platform's WifiManager and hands each batch of results to the listeners.
 */
class WifiScanner implements ScanController {
    private final Context context;
    private final WifiManager wifiManager;
    private final ArrayList<ScanListener> listeners = new ArrayList<>();
    /**
     * The raw results of the last delivery, for findScanResult.
     */
    private List<ScanResult> lastScanResults = Collections.emptyList();

    private final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that are not fresh are delivered but kept out of the history.
            deliverResults(!intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        }
    };

    WifiScanner(Context context, WifiManager wifiManager) {
        this.context = context;
        this.wifiManager = wifiManager;
    }

    /**
     * A listener that is already set is ignored. The results receiver is registered while there
     * are listeners.
     */
    @Override
    public void setListener(ScanListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            context.registerReceiver(resultsReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    public void removeListener(ScanListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(resultsReceiver);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
    }

    @Override
    public void saveState(Bundle bundle) {
    }

    /**
     * Without the location permission the listeners get error 1 instead of a scan.
     */
    @Override
    public void startScan() {
        if (!WifiAnalyzerApp.targetsPreM(context) && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            notifyError(1);
            return;
        }
        try {
            wifiManager.startScan();
        } catch (SecurityException e) {
            notifyError(1);
        }
    }

    /**
     * Hook for subclasses to change the results before the listeners get them.
     */
    protected void onResultsUpdated(ArrayList<WifiAccessPoint> list) {
    }

    /**
     * @return the raw scan result of the access point in the last results, or null
     */
    ScanResult findScanResult(WifiAccessPoint ap) {
        for (ScanResult result : lastScanResults) {
            if (ap.getBssid().equals(result.BSSID) && ap.getSsid().equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }

    private void deliverResults(boolean spotty) {
        List<ScanResult> results = wifiManager.getScanResults();
        lastScanResults = results != null ? results : Collections.<ScanResult>emptyList();
        // Each delivery gets its own list: the main screen keeps and changes it.
        ArrayList<WifiAccessPoint> list = WifiAccessPoint.fromScanResults(lastScanResults);
        onResultsUpdated(list);
        for (ScanListener listener : new ArrayList<>(listeners)) {
            listener.onResults(list, spotty);
        }
    }

    private void notifyError(int reason) {
        for (ScanListener listener : new ArrayList<>(listeners)) {
            listener.onError(reason);
        }
    }
}
