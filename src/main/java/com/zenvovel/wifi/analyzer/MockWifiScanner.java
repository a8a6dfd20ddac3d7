/*
 * Plugs generated results into the WifiScanner flow. onResultsUpdated appends the generator's next
 * batch to the list it receives, and state saving and restoring go to the generator's Bundle
 * entry.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.ArrayList;

class MockWifiScanner extends WifiScanner implements MockScanGenerator.MockScanSource {
    private final MockScanGenerator generator;

    MockWifiScanner(Context context, WifiManager wifiManager) {
        super(context, wifiManager);
        this.generator = new MockScanGenerator();
    }

    MockWifiScanner(Context context, WifiManager wifiManager, ArrayList<WifiAccessPoint> apList) {
        super(context, wifiManager);
        this.generator = new MockScanGenerator(apList);
    }

    @Override
    public MockScanGenerator getMockGenerator() {
        return generator;
    }

    @Override
    public void restoreState(Bundle bundle) {
        generator.restoreState(bundle);
    }

    @Override
    protected void onResultsUpdated(ArrayList<WifiAccessPoint> list) {
        // Appends rather than replaces, so entries already in the list stay alongside the mock
        // ones.
        list.addAll(generator.nextScanResults());
    }

    @Override
    public void saveState(Bundle outState) {
        generator.saveState(outState);
    }
}
