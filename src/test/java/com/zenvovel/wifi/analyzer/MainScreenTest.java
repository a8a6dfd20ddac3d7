/*
 * Runs the main screen end to end under Robolectric, with a shadow Wi-Fi manager whose scan
 * results play the part of the radio. start sets the app's randomOffset, grants location and
 * storage permissions, mounts external storage, stores the results, builds the activity and runs
 * four seconds of the main looper. It keeps the controller in a static field for tests that later
 * pause, resume or recreate the screen. Most tests first write preferences through answered, so
 * the first-start questions stay away, then drive the screen through menus, buttons, touches,
 * broadcasts and activity results. They check the outcome in the scan history, dialogs, toasts,
 * preferences and started intents. Time moves only through idle, so scan intervals and timeouts
 * are measured in simulated seconds.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.BaseFragment;
import com.zenvovel.wifi.analyzer.views.ChannelGraphView;
import com.zenvovel.wifi.analyzer.views.ChannelRatingFragment;
import com.zenvovel.wifi.analyzer.views.MeterFragment;
import com.zenvovel.wifi.analyzer.views.TimeGraphFragment;
import com.zenvovel.wifi.analyzer.views.WifiListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Native graphics mode makes snapshots hold real drawn pixels, which pixelsOf counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * Starts the main screen as a user would (permissions granted) with the radio reporting the
     * given networks, and lets it run for a while.
     */
    static MainScreen start(int randomOffset, List<ScanResult> networks) {
        WifiAnalyzerApp app = (WifiAnalyzerApp) RuntimeEnvironment.getApplication();
        // licenceCheckKeepsResultsOut shows that an offset of 0 keeps every result out of the
        // history, while the other tests use 8 so that results get in.
        app.randomOffset = randomOffset;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every scan the screen asks for returns this same list until a test replaces it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
        // setup takes the activity through create, start and resume before returning; the
        // controller is kept for later lifecycle calls.
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        // Four simulated seconds let the first scan be requested, delivered and processed.
        idle(4);
        return controller.get();
    }

    /** The controller of the screen start() started. */
    static ActivityController<MainScreen> controller;

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static BaseFragment currentView(MainScreen screen) {
        // The fragment placed in Main_ContentView is the view currently shown.
        return (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.Main_ContentView);
    }

    /**
     * @return how many pixels of the current view's snapshot have the network's colour
     */
    static int pixelsOf(MainScreen screen, String bssid) {
        // The network is looked up in the current results, so its colour is the one the colour
        // assigner actually gave it.
        WifiAccessPoint ap = WifiAccessPoint.findByBssid(
                screen.getHost().getScanHistory().getResults(), bssid);
        int color = screen.getHost().getColorAssigner().getColor(ap);
        Bitmap snapshot = currentView(screen).takeSnapshot();
        // Counts the pixels that exactly equal that colour across the whole snapshot; blended edge
        // pixels do not count, so the tests' thresholds are lower bounds.
        int count = 0;
        for (int x = 0; x < snapshot.getWidth(); x++) {
            for (int y = 0; y < snapshot.getHeight(); y++) {
                count += snapshot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Home is strong on 2437 MHz (channel 6) and Cafe weak on 2412 MHz (channel 1); levels reads
     * the history of the first network, so each processed scan adds -45.
     */
    static final List<ScanResult> NETWORKS = Arrays.asList(
            ModelTest.scan("Home", "00:00:0c:11:22:33", "[WPA2-PSK-CCMP][ESS]", 2437, -45, 0, 0, 0),
            ModelTest.scan("Cafe", "00:03:93:aa:bb:cc", "[ESS]", 2412, -80, 0, 0, 0));

    @Test
    public void scanResultsReachTheChannelGraph() {
        MainScreen screen = start(8, NETWORKS);
        assertTrue(currentView(screen) instanceof ChannelGraphView);
        assertEquals(2, screen.getHost().getScanHistory().getResults().size());
        // Each network must cover more than 100 pixels in its own colour, so both are really
        // drawn.
        assertTrue(pixelsOf(screen, "00:00:0c:11:22:33") > 100);
        assertTrue(pixelsOf(screen, "00:03:93:aa:bb:cc") > 100);
    }

    @Test
    public void licenceCheckKeepsResultsOut() {
        MainScreen screen = start(0, NETWORKS);
        assertTrue(currentView(screen) instanceof ChannelGraphView);
        assertTrue(screen.getHost().getScanHistory().getResults().isEmpty());
    }

    static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preference_name", Context.MODE_PRIVATE);
    }

    /** The prefs of a user who has answered the first-start questions. */
    static SharedPreferences.Editor answered() {
        // Answering the channel-width and online-help questions keeps their dialogs from opening
        // on start.
        return stored().edit().putBoolean("use_channel_width", false).putBoolean("show_online_help_prompt", false);
    }

    static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // One second lets the click's handlers and any follow-up messages run.
        idle(1);
    }

    static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden views are skipped together with their children, so only text the user can see is
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text is followed by a bar, so a search for |1.0| matches a whole text
            // and not part of a longer one.
            texts.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A quick horizontal finger move of dx pixels across the middle of the screen. */
    static void fling(MainScreen screen, int dx) {
        long t = SystemClock.uptimeMillis();
        // The touch starts dx/2 left of x = 360 and ends dx/2 right of it, crossing dx pixels in
        // 20 ms; for dx = 400 it runs from 160 to 560, and a negative dx moves left.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360 - dx / 2, 600, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 360, 600, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 360 + dx / 2, 600, 0));
        idle(1);
    }

    /** @return the levels in the first network's history, oldest first; one per processed scan */
    static String levels(MainScreen screen) {
        StringBuilder levels = new StringBuilder();
        // Slots holding 255 are left out, so the string lists only the stored levels, separated by
        // spaces.
        for (int level : screen.getHost().getScanHistory().getLevelHistories().get(0)) {
            levels.append(level == 255 ? "" : level + " ");
        }
        return levels.toString().trim();
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // One second lets the receivers and the work they post run.
        idle(1);
    }

    static MenuItem menuItem(MainScreen screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that visibility and check marks match the
        // current state before an item is read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    @Test
    public void showsTheLastUsedViewAndStoresTheViewShownOnPause() {
        // ui_mode 0 opens the access-point list, marked by the highlighted icon background; after
        // switching to channel rating, pausing stores 2.
        answered().putInt("ui_mode", 0).commit();
        MainScreen screen = start(8, NETWORKS);
        assertTrue(currentView(screen) instanceof WifiListFragment);
        assertEquals(R.drawable.view_icon_background_hl, shadowOf(screen.findViewById(
                R.id.Main_Icon_AccessPoint).getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.Main_Icon_ChannelRating).performClick();
        assertTrue(currentView(screen) instanceof ChannelRatingFragment);
        screen.onPause();
        assertEquals(2, stored().getInt("ui_mode", -1));
    }

    @Test
    public void viewMenuSwitchesViewsAndHintsAtFlingThreeTimes() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        // Four switches through the menu, but the fling hint is shown only three times, counted in
        // show_fling_prompt_times.
        for (int i = 0; i < 4; i++) {
            shadowOf(screen).clickMenuItem(R.id.opt_view);
        }
        assertEquals(screen.getString(R.string.toastFlingPrompt), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(3, stored().getInt("show_fling_prompt_times", 0));
        SubMenu views = menuItem(screen, R.id.opt_view).getSubMenu();
        assertTrue(views.getItem(1).isChecked());
        assertEquals(screen.getString(R.string.viewSignalMeter), views.getItem(4).getTitle());
        // Choosing sub-menu item 4 jumps straight to the signal meter.
        screen.onOptionsItemSelected(views.getItem(4));
        assertTrue(currentView(screen) instanceof MeterFragment);
    }

    @Test
    public void flingGoesRoundTheViewsInOrder() {
        answered().putInt("ui_mode", 4).commit();
        MainScreen screen = start(8, NETWORKS);
        // Starting on mode 4 (the meter), a right fling goes back to the list, and left flings
        // step forward to the meter and then to the time graph.
        fling(screen, 400);
        assertTrue(currentView(screen) instanceof WifiListFragment);
        fling(screen, -400);
        assertTrue(currentView(screen) instanceof MeterFragment);
        fling(screen, -400);
        assertTrue(currentView(screen) instanceof TimeGraphFragment);
        // A move shorter than the threshold (80dp) switches nothing.
        fling(screen, 100);
        assertTrue(currentView(screen) instanceof TimeGraphFragment);
    }

    @Test
    public void scansOnTheSetInterval() {
        // The interval is stored as a string of milliseconds: 10 s between scans.
        answered().putString("auto_scan_interval", "10000").commit();
        MainScreen screen = start(8, NETWORKS);
        assertEquals("-45", levels(screen));
        // At 9 s only the first scan has been processed; by 11 s the scan due at 10 s has added a
        // second level.
        idle(5);
        assertEquals("-45", levels(screen));
        idle(2);
        assertEquals("-45 -45", levels(screen));
    }

    @Test
    public void scanWithoutResultsIsRetriedAfterTheTimeout() {
        answered().commit();
        MainScreen screen = start(8, Collections.<ScanResult>emptyList());
        // Nothing came: only the 7 s timeout scans again.
        shadowOf(wifi()).setScanResults(NETWORKS);
        // At 6 s no retry has happened yet, even though results are now available.
        idle(2);
        assertTrue(screen.getHost().getScanHistory().getResults().isEmpty());
        // At 8 s the retry after the 7 s timeout has delivered the new list.
        idle(2);
        assertEquals("-45", levels(screen));
    }

    @Test
    public void manualScanTakesOnlyTheResultsItAskedFor() {
        // With automatic scanning off, nothing is scanned until the scan menu item is used, and
        // that item becomes visible.
        answered().putBoolean("auto_scan", false).commit();
        MainScreen screen = start(8, NETWORKS);
        assertTrue(screen.getHost().getScanHistory().getResults().isEmpty());
        assertTrue(menuItem(screen, R.id.opt_scan).isVisible());
        shadowOf(screen).clickMenuItem(R.id.opt_scan);
        idle(10);
        assertEquals("-45", levels(screen));
        // Results nobody asked for (another app's scan) are dropped.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("-45", levels(screen));
    }

    @Test
    public void wifiOffDialogUntilWifiComesOn() {
        answered().commit();
        // With scan-always turned off, scanning needs Wi-Fi itself to be on, so start shows the
        // Wi-Fi off dialog.
        android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "wifi_scan_always_enabled", 0);
        wifi().setWifiEnabled(false);
        MainScreen screen = start(8, Collections.<ScanResult>emptyList());
        assertTrue(dialogTexts().contains(screen.getString(R.string.titleWifiOff)));
        wifi().setWifiEnabled(true);
        // While Wi-Fi is enabling, a progress dialog replaces the off dialog.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(wifi()).setScanResults(NETWORKS);
        // Moving from enabling to enabled closes the progress dialog and lets the waiting results
        // be processed.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("-45", levels(screen));
    }

    @Test
    public void turnsWifiOnAtStartAndOffAtExitWhenAsked() {
        answered().putBoolean("auto_wifi_on", true).putBoolean("auto_wifi_off", true).commit();
        android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "wifi_scan_always_enabled", 0);
        wifi().setWifiEnabled(false);
        MainScreen screen = start(8, NETWORKS);
        // auto_wifi_on switches Wi-Fi on during start, so no Wi-Fi off dialog appears.
        assertTrue(wifi().isWifiEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        // Finishing before onPause makes this pause an exit, which is when auto_wifi_off turns
        // Wi-Fi off and shows a toast.
        screen.finish();
        screen.onPause();
        assertFalse(wifi().isWifiEnabled());
        assertEquals(screen.getString(R.string.toastTurningWifiOff), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForTheLocationPermissionAfterTheRationale() {
        answered().commit();
        WifiAnalyzerApp app = (WifiAnalyzerApp) RuntimeEnvironment.getApplication();
        app.randomOffset = 8;
        shadowOf(wifi()).setScanResults(NETWORKS);
        // Built without granting the location permission, so the screen shows its rationale first.
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(1);
        // No permission is requested before the rationale is accepted.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        tap(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // Accepting clears the flag, so the rationale is not shown again.
        assertFalse(stored().getBoolean("location_permission_rationale_not_showed", true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A result of 0 is PERMISSION_GRANTED; scanning starts and one level arrives within a
        // second.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        idle(1);
        assertEquals("-45", levels(screen));
        // Denied: the app cannot scan and quits.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertEquals(screen.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void locationOffWithNoResultsPromptsUntilLocationIsOn() {
        answered().commit();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Location mode 0 is off; later, 3 is high accuracy.
        android.provider.Settings.Secure.putInt(resolver, "location_mode", 0);
        MainScreen screen = start(8, Collections.<ScanResult>emptyList());
        assertTrue(screen.getHost().getScanHistory().getResults().isEmpty());
        // With no results there is nothing to share, so the share item is hidden.
        assertFalse(menuItem(screen, R.id.opt_share_scan_results).isVisible());
        assertTrue(dialogTexts().contains(screen.getString(R.string.location_off)));
        android.provider.Settings.Secure.putInt(resolver, "location_mode", 3);
        // The mode-change broadcast makes the screen notice that location is back on and close the
        // prompt.
        broadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scansPauseWhileAnAddressIsObtained() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        // Type 1 is TYPE_WIFI. While an address is being obtained the screen holds off scanning
        // and says so in a toast; after 13 s in total the history holds two levels.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.OBTAINING_IPADDR, 1, 0, true, State.CONNECTING)));
        idle(9);
        assertEquals("-45 -45", levels(screen));
        assertEquals(screen.getString(R.string.toastDisableScanWhenObtainingAddress),
                ShadowToast.getTextOfLatestToast());
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, State.CONNECTED)));
        // Once connected, scanning resumes and a third level arrives within the broadcast's one
        // second.
        assertEquals("-45 -45 -45", levels(screen));
    }

    @Test
    public void sharesTheMergedResultsAsXmlAfterAskingOnce() {
        answered().commit();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/xml"), mail);
        // Home is listed twice, yet the exported XML says number="2", so the duplicate is merged
        // before export.
        MainScreen screen = start(8, Arrays.asList(NETWORKS.get(0), NETWORKS.get(1), NETWORKS.get(0)));
        assertTrue(menuItem(screen, R.id.opt_share_scan_results).isVisible());
        shadowOf(screen).clickMenuItem(R.id.opt_share_scan_results);
        // Confirming the one-time question stores share = true.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored().getBoolean("share", false));
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", send.getType());
        String xml = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(xml, xml.contains("generator=\"com.zenvovel.wifi.analyzer.pro (1.0)\""));
        assertTrue(xml, xml.contains("number=\"2\"><scanResult SSID=\"Home\" BSSID=\"00:00:0c:11:22:33\""
                + " capabilities=\"[WPA2-PSK-CCMP][ESS]\" frequency=\"2437\" level=\"-45\""));
        // Asked once: the next share goes straight to the chooser.
        shadowOf(screen).clickMenuItem(R.id.opt_share_scan_results);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void menuOpensSettingsLanNeighborsAndOuiLookup() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        shadowOf(screen).clickMenuItem(R.id.lan_neighbors);
        assertEquals(LanNeighborsScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.oui_lookup);
        assertEquals(OuiLookupScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.opt_settings);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
        // Settings answers "colours and merging changed": nothing restarts.
        shadowOf(screen).receiveResult(settings.intent, 1 + 2 + 4, null);
        assertFalse(screen.isFinishing());
        shadowOf(screen).clickMenuItem(R.id.opt_settings);
        // Adding 0x20 to the flags makes the screen finish and, after a second of looper time,
        // start itself again.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1 + 0x20, null);
        assertTrue(screen.isFinishing());
        idle(1);
        assertEquals(MainScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndTheOuiDataTimestamp() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        shadowOf(screen).clickMenuItem(R.id.opt_about);
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(1661631410000L)); // oui.csv of ieee-data 20220827.1
        // The about dialog lists the version and the OUI data time as separate texts in local
        // time.
        assertTrue(dialogTexts(), dialogTexts().contains("|1.0|" + time + "|"));
    }

    @Test
    public void onlineHelpIsOfferedOnceAndOpensTheLink() {
        // Only the channel-width question is answered, so the online-help prompt opens, and its
        // flag is cleared as soon as it is offered.
        stored().edit().putBoolean("use_channel_width", false).commit();
        MainScreen screen = start(8, NETWORKS);
        assertFalse(stored().getBoolean("show_online_help_prompt", true));
        // Accepting the prompt opens the help link; the menu item opens the same address.
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(screen.getString(R.string.urlOnlineHelp), help.getDataString());
        shadowOf(screen).clickMenuItem(R.id.opt_onlinehelp);
        assertEquals(help.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void asksWhetherToUseTheChannelWidth() {
        // With no prefs stored, the channel-width question opens first and cannot be cancelled, so
        // it must be answered.
        MainScreen screen = start(8, NETWORKS);
        assertTrue(dialogTexts().contains(screen.getString(R.string.dialog_use_channel_width)));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        tap(DialogInterface.BUTTON_NEGATIVE);
        // Answering no stores false.
        assertFalse(stored().getBoolean("use_channel_width", true));
    }

    @Test
    public void keepsTheScreenOnAndGoesImmersiveWhenSet() {
        answered().putBoolean("keep_screen_on", true).putBoolean("immersive_mode", true).commit();
        MainScreen screen = start(8, NETWORKS);
        assertTrue(screen.findViewById(android.R.id.content).getKeepScreenOn());
        // Immersive mode also shows an up arrow in the action bar, which closes the screen.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The immersive flags are applied when the window gains focus.
        screen.onWindowFocusChanged(true);
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adsThatNeverFillLeaveNoBanner() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        // Child 0 of the content view is the container the banner is added to.
        ViewGroup adContainer = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        int children = adContainer.getChildCount();
        // A connectivity change adds one banner view, which stays hidden because no ad is filled.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(children + 1, adContainer.getChildCount());
        assertEquals(View.GONE, adContainer.getChildAt(children).getVisibility());
        // The interstitial loaded at the start is shown on return from Settings: no fill, no harm.
        shadowOf(screen).clickMenuItem(R.id.opt_settings);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        idle(1);
        assertEquals(View.GONE, adContainer.getChildAt(children).getVisibility());
    }

    @Test
    public void viewAndHistorySurviveRecreationAlsoInDebugMode() {
        answered().putBoolean("debug", true).commit();
        // Switches to the time graph so that recreation must restore that view together with the
        // history.
        start(8, NETWORKS).findViewById(R.id.Main_Icon_TimeGraph).performClick();
        controller.recreate();
        idle(4);
        MainScreen screen = controller.get();
        assertTrue(currentView(screen) instanceof TimeGraphFragment);
        // The real scanner goes on scanning (in debug mode too) into the restored history.
        assertEquals("-45 -45 -45 -45", levels(screen));
    }

    @Test
    public void backKeyCloses() {
        answered().commit();
        MainScreen screen = start(8, NETWORKS);
        // Back is sent as a key down followed by a key up, as a real key press would be.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultsComeOnceAfterReturningFromTheSnapshotBrowser() {
        answered().putBoolean("debug", true).commit();
        MainScreen screen = start(8, Collections.<ScanResult>emptyList());
        ArrayList<WifiAccessPoint> mocks = WifiAccessPoint.fromScanResults(NETWORKS.subList(0, 1));
        // Other screens return their results to the paused screen: the mock setup, then a snapshot.
        controller.pause();
        // Request code 5 returns mock results, with the Wi-Fi mock flag off.
        screen.onActivityResult(5, Activity.RESULT_OK, new Intent()
                .putExtra("com.zenvovel.wifi.analyzer.analyzer.extra.SCAN_RESULTS", mocks)
                .putExtra("com.zenvovel.wifi.analyzer.analyzer.extra.WIFI_MOCK", false));
        controller.resume();
        // The dialog that follows the mock results is dismissed with its negative button.
        tap(DialogInterface.BUTTON_NEGATIVE);
        controller.pause();
        // Request code 3 returns a snapshot named snap, carrying the same results.
        screen.onActivityResult(3, Activity.RESULT_OK, new Intent()
                .putExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SNAPSHOT_NAME", "snap")
                .putExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SCAN_RESULTS", mocks));
        controller.resume();
        // The snapshot shown is renamed in the browser: the screen stops showing it and scans again.
        controller.pause();
        // renamedNames is a static set shared with the snapshot browser; listing snap there marks
        // the snapshot shown as renamed.
        ViewSnapshotsScreen.renamedNames.add("snap");
        screen.onActivityResult(3, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(5);
        // Scans at 0 and 3.3 s, one level each.
        assertEquals(2, levels(screen).split(" ").length);
    }
}
