package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;

/**
 * The application object. Screens cast it as WifiAnalyzerApp or as AnalyzerApp, which extends it.
 */
public class WifiAnalyzerApp extends Application {
    private static final String TAG = "WifiAnalyzerApp";

    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static WifiAnalyzerApp instance;

    /**
     * Scan results are used only when this is positive and a multiple of 8 (MainScreen).
     */
    public int randomOffset;

    private OuiDatabase ouiDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new Uncaught(this));
    }

    public static boolean targetsPreM(Context context) {
        return context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M;
    }

    /**
     * The debug switch "test distance" (MainScreen's debug menu).
     */
    public static boolean isTestDistance() {
        return instance != null && instance.getSharedPreferences("preference_name", MODE_PRIVATE)
                .getBoolean("test_distance", false);
    }

    /**
     * The OUI vendor database from R.raw.ieee_oui, opened on first use.
     */
    public synchronized OuiDatabase getOuiDatabase() {
        if (ouiDatabase == null) {
            try {
                ouiDatabase = new OuiDatabase(this);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open the OUI database", e);
            }
        }
        return ouiDatabase;
    }

    /**
     * @return the vendor of the MAC address "xx:xx:xx:xx:xx:xx", or null
     */
    public synchronized OuiDatabase.VendorInfo getVendor(String mac) {
        try {
            return getOuiDatabase().lookupVendor(mac);
        } catch (IOException e) {
            Log.w(TAG, "lookupVendor", e);
            return null;
        }
    }

    /**
     * @return the vendor of a 24-bit OUI, or null
     */
    public synchronized OuiDatabase.VendorInfo getVendorByOui(int oui) {
        try {
            return getOuiDatabase().lookupEntry(oui);
        } catch (IOException e) {
            Log.w(TAG, "lookupEntry", e);
            return null;
        }
    }

    /**
     * @return the build time of the OUI database in milliseconds
     */
    public long getOuiTimestamp() {
        return getOuiDatabase().timestamp;
    }

    public String marketUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    /**
     * @return whether the Wi-Fi hardware supports the 5 GHz band, or null when unknown
     */
    public Boolean getDualBandSupported() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.is5GHzBandSupported();
    }

    /**
     * @return whether this build has ads, which the hide-ads setting controls
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Ad events ("Request", "Receive", "Click").
     */
    public void onAdEvent(Activity activity, String event) {
        Log.d(TAG, activity.getClass().getSimpleName() + ": ad " + event);
    }

    /** Called when a screen resumes. */
    public void onScreenResumed(Activity activity) {
    }

    /** Called when a screen pauses. */
    public void onScreenPaused(Activity activity) {
    }

    /** Called at the end of the main screen's onCreate. */
    public void onMainScreenCreated(Activity activity, SharedPreferences preferences) {
    }

    /** Adds application menu items to the main screen's options menu. */
    public void onPopulateMenu(Activity activity, Menu menu) {
    }

    /** Prepares the application menu items before the options menu shows. */
    public void onPrepareMenu(Activity activity, Menu menu) {
    }

    /**
     * @return true when the item is an application menu item and was handled
     */
    public boolean onMenuItemSelected(Activity activity, MenuItem item) {
        return false;
    }
}
