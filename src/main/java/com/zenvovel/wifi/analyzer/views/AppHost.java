/*
 * Lists what a hosting activity gives its visualization fragments: the application, Wi-Fi manager,
 * preferences, scan history and colors, per-BSSID aliases, one shared off-screen drawing buffer,
 * and a way to refresh the current view.
 */
package com.zenvovel.wifi.analyzer.views;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenvovel.wifi.analyzer.ColorAssigner;
import com.zenvovel.wifi.analyzer.ScanHistory;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;

/**
 * Interface provided by the application host to child fragments.
 */
public interface AppHost {

    /**
     * Activities hosting the fragments implement this, and MeterFragment.onAttach casts its
     * activity to it to reach the host.
     */
    public interface HostProvider {
        public AppHost getHost();
    }


    public Application getHostApplication();

    public WifiManager getWifiManager();

    public boolean isDebugMode();

    public boolean isAliasEnabled();

    public boolean isViewingSnapshot();

    public void refreshCurrentView();

    public void removeAlias(String bssid);

    public void setAlias(String bssid,String alias);

    public ColorAssigner getColorAssigner();

    public ScanResult findScanResult(WifiAccessPoint accessPoint);

    public ScanHistory getScanHistory();

    public String formatSsidBssid(String ssid,String bssid);

    /**
     * One buffer shared by all views that draw off-screen, such as the signal meter.
     */
    public DrawingBuffer getDrawingBuffer();

    /**
     * Gets the preference storage instance.
     * @return Preferences provider.
     */
    public SharedPreferences getPreferences();

    public String lookupAlias(String bssid);
}
