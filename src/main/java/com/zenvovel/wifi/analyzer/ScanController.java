package com.zenvovel.wifi.analyzer;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Supplies scan results to listeners and keeps its state across Bundle save and restore.
 */
interface ScanController {

    /**
     * Sets listener for scan results
     *
     * @param listener scan listener
     */
    void setListener(ScanListener listener);

    /**
     * Removes scan listener
     *
     * @param listener scan listener
     */
    void removeListener(ScanListener listener);

    /**
     * Method is called to restore state from bundle
     *
     * @param bundle bundle
     */
    void restoreState(Bundle bundle);

    /**
     * Method is called to save state to bundle
     *
     * @param bundle bundle
     */
    void saveState(Bundle bundle);

    void startScan();

    /**
     * Receives the list of access points from each scan, or an error code.
     */
    interface ScanListener {

        void onResults(ArrayList<WifiAccessPoint> results, boolean spotty);

        void onError(int reason);
    }
}
