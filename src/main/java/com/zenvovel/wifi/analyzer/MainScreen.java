/*
 * Runs the main wifi analyzer screen: it hosts one fragment view at a time, feeds it scan results
 * and lets the user switch views by icon, menu item or horizontal fling. Results come from a
 * ScanController through wifiScanCallback. They are cached in scanResults, optionally
 * deduplicated, recorded in the color assigner and scan history, and pushed to the current view,
 * while a Handler re-arms each scan with a schedule message and a longer timeout message. onResume
 * calls startActivityScanning and onPause calls stopScanning, which register and unregister the
 * receivers and scan listener in pairs; the paused and resumed flags keep either from running
 * twice in a row. Viewing a snapshot swaps the cached results for loaded ones and suspends
 * scanning until stopViewingSnapshot runs. ScreenComponents is the AppHost handed to fragments and
 * holds the preferences, wifi manager, color assigner, history, drawing buffer and a lazily opened
 * alias database.
 */
package com.zenvovel.wifi.analyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.google.common.base.Preconditions;
import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.AppHost;
import com.zenvovel.wifi.analyzer.views.BaseFragment;
import com.zenvovel.wifi.analyzer.views.DrawingBuffer;
import com.zenvovel.wifi.analyzer.views.ViewNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * The application's gate way. It shows all available views and contains
 * optional Google Ad.
 */
public class MainScreen extends FragmentActivity
    implements GestureDetector.OnGestureListener, AppHost.HostProvider {
  static private final String TAG = "WifiAnalyzer-MainScreen";
  static private final String AD_TAG = "MainScreen";

  /**
   * Ad unit id shared by the banner AdView and the interstitial ad.
   */
  private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

  // Handler messages.
  private static final int MsgSchedule = 1;
  /**
   * Posted together with every MsgSchedule but at a longer delay, and handled the same way: if no
   * result arrives to call scheduleScan again, this message starts another scan so scanning does
   * not stall.
   */
  private static final int MsgScanDurationTimeout = 2;
  /**
   * Fires three seconds after the device starts obtaining an IP address. It only shows a toast;
   * scans stay suspended until WifiStateReceiver sees the address phase end.
   */
  private static final int MsgObtainingAddressTimeout = 5;
  /**
   * Sent to move to the next view when the current one cannot show a snapshot;
   * cancelPendingViewSwitch drops it before any explicit view change.
   */
  private static final int MsgShowNextView = 6;

  // Dialog ids.
  private static final int DIALOG_WIFI_ENABLING = 1;
  private static final int DIALOG_ONLINE_HELP_PROMPT = 2;
  private static final int DIALOG_ABOUT = 3;
  private static final int DIALOG_SHARE_OR_NOT = 5;
  private static final int DIALOG_WIFI_OFF = 6;
  private static final int DIALOG_LOCATION_PERMISSION_RATIONALE = 7;
  private static final int DIALOG_LOCATION_OFF = 8;
  private static final int DIALOG_USE_CHANNEL_WIDTH = 9;

  // Activity request codes.
  private static final int ReqCodeViewSnapshot = 3;
  /**
   * Request code for the Settings activity, whose result code carries the change bits declared
   * below.
   */
  private static final int ReqCodeStartSettingsActivityFromMainScreen = 4;
  private static final int ReqCodeSetupMocks = 5;

  // Permission request codes.
  private static final int REQUEST_ACCESS_COARSE_LOCATION = 10;
  /**
   * Each storage request code leads back to its own export method once the permission is granted
   * in onRequestPermissionsResult.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SCAN_RESULT = 12;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SNAPSHOT_IMAGE = 13;

  // Bits of (result code - 1) returned by the Settings activity.
  private static final int SETTINGS_CHANGED_COLORS = 2;
  private static final int SETTINGS_CHANGED_MERGE_DUP = 4;
  /**
   * Example: result code 7 gives change value 6, so both colors and merge-duplicates are reloaded;
   * result code 0x21 gives 0x20, which only relaunches.
   */
  private static final int SETTINGS_NEED_RELAUNCH = 0x20;

  /**
   * How many times the view menu item shows the fling hint toast before it stops.
   */
  private static final int MAX_VIEW_BUTTON_PROMPT_TIMES = 3;

  /**
   * Name of the private SharedPreferences file opened by ScreenComponents; all PREF_ keys below
   * live in it.
   */
  private static final String PREFERENCES_NAME = "preference_name";
  private static final String PREF_UI_MODE = "ui_mode";
  private static final String PREF_DEBUG = "debug";
  private static final String PREF_TEST_AD = "test_ad";
  private static final String PREF_TEST_DISTANCE = "test_distance";
  private static final String PREF_SHARE = "share";
  private static final String PREF_INCOMPATIBLE_PACKAGES = "incompatible_packages";
  private static final String PREF_INCOMPATIBLE_PACKAGES_UPDATE_TIME = "incompatible_packages_update_time";
  private static final String PREF_DEBUG_INCOMPATIBLE_PACKAGES = "debug_incompatible_packages";
  private static final String PREF_SHOW_FLING_PROMPT_TIMES = "show_fling_prompt_times";
  /**
   * Holds the SDK_INT on which results were seen with location off. It is compared with the
   * running SDK_INT, so the default 0 or an OS update both mean the ability is unknown again.
   */
  private static final String PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON = "can_scan_wifi_when_location_off_on";
  private static final String PREF_SHOW_ONLINE_HELP_PROMPT = "show_online_help_prompt";
  private static final String PREF_USE_CHANNEL_WIDTH = "use_channel_width";
  /**
   * Defaults to true and is set false once the user accepts the rationale dialog; wifiScanCallback
   * then may request the permission directly.
   */
  private static final String PREF_LOCATION_PERMISSION_RATIONALE_NOT_SHOWED = "location_permission_rationale_not_showed";
  private static final String PREF_DO_NOT_SHOW_LOCATION_OFF_PROMPT = "do_not_show_location_off_prompt";
  private static final String PREF_ENABLE_WIFI_AP_ALIASES = "enable_wifi_ap_aliases";
  /**
   * When true, onCreateOptionsMenu keeps the view menu item out of the action bar.
   */
  private static final String PREF_BUGGY_MIUI_RES_NOT_FOUND = "miui_res_not_found_bug";

  /**
   * Instance-state keys written in onSaveInstanceState and read back in onRestoreInstanceState.
   */
  private static final String BUNDLE_WIFI_ON_BY_ME = "wifi_on_by_me";
  private static final String BUNDLE_WIFI_MOCK = "wifi_mock";
  private static final String BUNDLE_SNAPSHOT_IN_VIEW = "snapshot_in_view";
  private static final String BUNDLE_SNAPSHOT_CONTENT = "snapshot_content";

  /**
   * Intent extras exchanged with the snapshot browser and the mock setup screen.
   */
  private static final String EXTRA_SNAPSHOT_FILTER = "com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.FILTER";
  private static final String EXTRA_SNAPSHOT_NAME = "com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SNAPSHOT_NAME";
  private static final String EXTRA_SNAPSHOT_SCAN_RESULTS = "com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SCAN_RESULTS";
  private static final String EXTRA_MOCK_SCAN_RESULTS = "com.zenvovel.wifi.analyzer.analyzer.extra.SCAN_RESULTS";
  private static final String EXTRA_WIFI_MOCK = "com.zenvovel.wifi.analyzer.analyzer.extra.WIFI_MOCK";

  /**
   * Vendor name prefix found in scan results, stored by saveContextualKeyword and sent with each
   * ad request.
   */
  private final String PREF_CONTEXTUAL_KEYWORD = "contextual_keyword";
  /**
   * Location mode is read from Settings.Secure with LOCATION_MODE_OFF as the default, so an
   * unreadable setting counts as location off.
   */
  private final String SECURE_LOCATION_MODE = android.provider.Settings.Secure.LOCATION_MODE;
  private final int LOCATION_MODE_OFF = android.provider.Settings.Secure.LOCATION_MODE_OFF;

  /**
   * Created while the activity is built on the main thread, so every message and posted Runnable
   * below runs on the UI thread and may touch views and fields directly.
   */
  @SuppressLint("HandlerLeak")
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
        case MsgSchedule:
        case MsgScanDurationTimeout:
          // Either message starts one scan; the resulting callback calls scheduleScan(false),
          // which cancels both pending messages and posts a fresh pair.
          scanner.startScan();
          break;
        case MsgObtainingAddressTimeout:
          // Only informs the user; scans are resumed by WifiStateReceiver, not by this timeout.
          showDisableScanToast();
          break;
        case MsgShowNextView:
          // keepInDrawState is true here, matching a switch made while a snapshot is in view.
          showNextView(true);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Set when wifi is being turned off by the app; while set, wifi is not
   * enabled again on a state change.
   */
  private boolean wifiDisabledByApp;
  private GestureDetector gestureDetector;
  private WifiStateReceiver wifiStateReceiver;
  /**
   * Tracks whether wifiStateReceiver is registered so it is unregistered before re-registering and
   * only unregistered once on pause.
   */
  private boolean scanReceiverRegistered;
  private LocationModeReceiver locationReceiver;
  private boolean locationReceiverRegistered;
  private IntentFilter wifiStateFilter;
  private IntentFilter locationFilter;
  private ScanController scanner;
  /**
   * Set by the manual scan menu item. When auto-scan is off, results are dropped unless this is
   * set, and the first accepted result clears it.
   */
  private boolean scanRequested;
  /**
   * The components shared across different screens.
   */
  private ScreenComponents components;
  /**
   * True from the moment this screen asks wifi to turn on until a state broadcast arrives; it
   * stops handleWifiStateChange from asking again while the change is under way.
   */
  private boolean wifiEnabling;
  /**
   * Minimum horizontal finger move, in pixels, of a fling that switches views.
   */
  private int flingThreshold;
  /**
   * Milliseconds between scans, read from preferences in registerScanReceivers and clamped to at
   * least 0.
   */
  private int scanInterval;
  /**
   * paused and resumed guard onPause and onResume so stopScanning and startActivityScanning each
   * run once per cycle, even when the permission flow calls them directly.
   */
  private boolean paused;
  private boolean resumed;
  /**
   * Set only when this screen turned wifi on; saved across recreation and consulted by
   * turnOffWifiIfNeeded when the activity finishes.
   */
  private boolean wifiOnByMe;
  private WifiAnalyzerApp app;
  /**
   * Google banner Ad.
   */
  private AdView bannerAd;
  private LinearLayout adContainer;
  private InterstitialAd interstitialAd;
  /**
   * Decided at ACTION_DOWN by the current view and kept for the rest of the gesture; flings only
   * switch views when the gesture started on an area the view accepts.
   */
  private boolean touchOnView;
  private TextView viewingSnapshotText;
  private boolean debugMode = false;
  private boolean mergeDuplicates = false;
  /**
   * True when the mock setup picked the wifi-backed mock; such results must not mark the device as
   * able to scan with location off.
   */
  private boolean wifiMock;
  /**
   * True while the wifi network is obtaining an IP address; scheduleScan posts nothing during that
   * time.
   */
  private boolean obtainingAddress;
  /**
   * Makes saveContextualKeyword store at most one keyword per activity instance.
   */
  private boolean contextualKeywordSaved;
  /**
   * Cache the latest scan result.
   */
  private ArrayList<WifiAccessPoint> scanResults = new ArrayList<>();
  /**
   * Results of the snapshot in view, kept so they can be saved in the instance state; null while
   * showing live results.
   */
  private ArrayList<WifiAccessPoint> snapshotResults;
  /**
   * Views whose preview has to be stopped the next time they are selected.
   */
  private final Set<Integer> viewIds = new HashSet<>();
  private final DisplayMetrics displayMetrics = new DisplayMetrics();
  /**
   * Manage all views like time series graph view, table view...etc.
   */
  private ViewNavigator viewManager;
  /**
   * App's current view.
   */
  private BaseFragment currentView;
  private boolean playStoreInstalled = false;
  /**
   * Stops showBannerAd from requesting another ad while one is loaded; cleared on load failure and
   * in destroyBannerAd.
   */
  private boolean adLoaded = false;
  /**
   * Cached reflective handle to invalidateOptionsMenu, looked up on first use.
   */
  private Method invalidateOptionsMenuMethod = null;

  private final View.OnClickListener iconClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View clickedIcon) {
      int id = clickedIcon.getId();
      // Icons and views are paired through their ids; a click on an icon with no view fails the
      // check below with an IllegalStateException.
      BaseFragment view = viewManager.getViewByIconId(id);
      Preconditions.checkState(view != null, "No view for icon view " + clickedIcon);
      selectView(view);
    }
  };

  private final AdListener adListener = new AdListener() {
    // A click reports the event, asks Settings to schedule hiding ads in the preferences, and
    // destroys the banner so it leaves the layout at once.
    private void handleAdClick() {
      app.onAdEvent(MainScreen.this, "Click");
      Settings.scheduleAdHide(components.preferences);
      destroyBannerAd();
    }

    @Override
    public void onAdLoaded() {
      // The banner may already have been destroyed by an earlier click when a late load arrives.
      if (bannerAd != null) {
        bannerAd.setVisibility(View.VISIBLE);
      }
      app.onAdEvent(MainScreen.this, "Receive");
      adLoaded = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      adLoaded = false;
    }

    @Override
    public void onAdOpened() {
      handleAdClick();
    }
  };

  private final ScanController.ScanListener wifiScanCallback = new ScanController.ScanListener() {
    @Override
    public void onError(int reason) {
      // 1: scanning is blocked by the missing location permission.
      if (reason == 1) {
        // Stops receivers, listener and scheduled scans first; scanning is restarted by
        // onRequestPermissionsResult once the user answers the permission request.
        stopScanning();
        // First failure always shows the rationale dialog because the preference defaults to true.
        // Later failures request the permission directly, unless the system asks for a rationale,
        // in which case the dialog is shown again.
        if (!components.preferences
                 .getBoolean(PREF_LOCATION_PERMISSION_RATIONALE_NOT_SHOWED, true)
            && !ActivityCompat.shouldShowRequestPermissionRationale(
                MainScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          ActivityCompat.requestPermissions(MainScreen.this,
              new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
              REQUEST_ACCESS_COARSE_LOCATION);
        } else {
          showDialog(DIALOG_LOCATION_PERMISSION_RATIONALE);
        }
      }
    }

    @Override
    public void onResults(ArrayList<WifiAccessPoint> results, boolean spotty) {
      // Reading location mode on every result lets the screen learn whether this device scans with
      // location off.
      boolean isLocationDisabled = android.provider.Settings.Secure.getInt(getContentResolver(),
          SECURE_LOCATION_MODE, LOCATION_MODE_OFF) == LOCATION_MODE_OFF;
      boolean canScanWithLocationOff
          = components.getPreferences().getInt(PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON, 0)
          == Build.VERSION.SDK_INT;
      // Results arrived although location is off: this device can scan without location.
      if (isLocationDisabled && !canScanWithLocationOff && !wifiMock
          && !results.isEmpty()) {
        // Records the ability for this SDK version, cancels a pending location prompt and closes
        // any open location-off dialog, which also schedules an immediate scan.
        markCanScanWifiWhenLocationOff();
        cancelLocationPrompt();
        dismissLocationOffDialog();
      }
      // While a snapshot is in view, live results are ignored so the loaded results stay on
      // screen.
      if (!components.isViewingSnapshot()) {
        int offset = ((WifiAnalyzerApp) getApplication()).randomOffset;
        if (offset > 0 && offset % 8 == 0) {
          if (!isAutoScanEnabled()) {
            // Manual scan: accept the results only if a scan was requested.
            if (!scanRequested) {
              return;
            }
            scanRequested = false;
          }
          // The cache is replaced by the delivered list itself, and deduplication sorts and edits
          // that list in place.
          scanResults = results;
          if (mergeDuplicates) {
            AccessPointDeduper.sortAndDedupe(scanResults);
          }
          // Runs before the color and history updates but only does work the first time a known
          // vendor is found.
          saveContextualKeyword();
          components.colorAssigner.updateRecords(scanResults);
          // Spotty results are still shown and colored, but are kept out of the scan history.
          if (!spotty) {
            components.scanHistory.updateResults(scanResults);
          }
          updateCurrentView();
          // Schedules the next scan one interval from now, replacing the timeout posted for this
          // scan.
          scheduleScan(false);
        }
      }
    }
  };

  /**
   * Posted with a 3 second delay rather than shown at once, so a result or a location-mode
   * broadcast arriving first can cancel it through cancelLocationPrompt.
   */
  private final Runnable showLocationOffTask = new Runnable() {
    @Override
    public void run() {
      showLocationOffDialog();
    }
  };

  private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

  static private String timestampForFilename() {
    Calendar c = Calendar.getInstance();
    // Produces the date in yyyy-MM-dd form, a dash, then hours, minutes and seconds with no
    // separators in 24-hour time; it is used as the default file name stem.
    return String.format("%tF-%tH%tM%tS", c, c, c, c);
  }

  private void exportSnapshotImage() {
    final Bitmap savedBitmap = currentView.takeSnapshot();
    // A view that cannot produce a bitmap makes the export a no-op, with no dialog shown.
    if (savedBitmap == null) {
      return;
    }

    View container = View.inflate(this, R.layout.export_dialog, null);
    final EditText filenameEdit = container.findViewById(R.id.Export_Filename_EditText);
    filenameEdit.setHint(timestampForFilename());

    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Input is trimmed, so a name of only spaces falls back to the timestamp hint below.
            String filenameStem = filenameEdit.getText().toString().trim();

            // A secret knob entering the debugging mode.
            if (filenameStem.equals("*#dbg#")) {
              enableDebugMode();
              return;
            }

            if (filenameStem.length() == 0) {
              filenameStem = filenameEdit.getHint().toString();
            }

            try {
              ViewSnapshotsScreen.ensureStorage(MainScreen.this);
              File outputFile = new File(ViewSnapshotsScreen.SNAPSHOT_DIR.getPath()
                  + "/" + filenameStem + ".png");
              // createNewFile returns false when the name exists, and a temp file with a generated
              // suffix is used instead, so an existing snapshot is never overwritten.
              if (!outputFile.createNewFile()) {
                // The prefix of a temp file must be at least 3 chars.
                String prefix = filenameStem;
                // File.createTempFile rejects prefixes shorter than three characters; for example
                // the stem "ab" becomes "ab__".
                if (filenameStem.length() < 3) {
                  prefix = prefix + "__";
                }
                outputFile = File.createTempFile(prefix, ".png", ViewSnapshotsScreen.SNAPSHOT_DIR);
              }
              FileOutputStream os = new FileOutputStream(outputFile);
              boolean success =
                  savedBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
              // The bitmap is recycled whether or not compression worked; a retry calls
              // exportSnapshotImage again, which takes a new snapshot.
              savedBitmap.recycle();
              os.close();

              // A failed compress returns silently, leaving the created file in place.
              if (!success) {
                return;
              }

              // When a temp file was used its name differs from the typed stem, and the toast
              // reports the name actually written.
              String newStem = ViewSnapshotsScreen.stripExtension(outputFile.getName());
              if (newStem.equals(filenameStem)) {
                Toast.makeText(
                    MainScreen.this,
                    R.string.toastSaved,
                    Toast.LENGTH_LONG).show();
              } else {
                Toast.makeText(
                    MainScreen.this,
                    getString(R.string.formatSavedAs, newStem),
                    Toast.LENGTH_LONG).show();
              }
            } catch (IOException e) {
              showExceptionToast(MainScreen.this, e,
                      getString(R.string.toastSaveError));
              // On an I/O error the export dialog opens again so the user can try another name.
              exportSnapshotImage();
            }
          }
        };

    new AlertDialog.Builder(this)
        .setTitle(R.string.titleExport)
        .setView(container)
        .setPositiveButton(R.string.buttonOK, onClickListener)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void exportScanResults() {
    if (scanResults.size() == 0) {
      Toast.makeText(this, R.string.toastNothingToExport, Toast.LENGTH_LONG).show();
      return;
    }

    // Copying the results when the dialog opens means later scans cannot change what gets written.
    final List<WifiAccessPoint> savedAccessPoints = new ArrayList<WifiAccessPoint>(scanResults);

    View container = View.inflate(this, R.layout.export_dialog, null);
    final EditText filenameEdit = container.findViewById(R.id.Export_Filename_EditText);
    filenameEdit.setHint(timestampForFilename());

    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String filenameStem = filenameEdit.getText().toString().trim();
            if (filenameStem.length() == 0) {
              filenameStem = filenameEdit.getHint().toString();
            }

            try {
              // Returns the stem actually used, which differs from the requested one when a file
              // with that name already existed.
              String newStem = ViewSnapshotsScreen.writeSnapshotCsv(
                  MainScreen.this, filenameStem, savedAccessPoints);
              if (newStem.equals(filenameStem)) {
                Toast.makeText(
                    MainScreen.this,
                    R.string.toastSaved,
                    Toast.LENGTH_LONG).show();
              }
              else {
                Toast.makeText(
                    MainScreen.this,
                    getString(R.string.formatSavedAs, newStem),
                    Toast.LENGTH_LONG).show();
              }
            } catch (IOException e) {
              showExceptionToast(MainScreen.this, e,
                  getString(R.string.toastSaveError));
              // I/O errors reopen the export dialog; runtime errors from writing only show a
              // toast.
              exportScanResults();
            } catch (RuntimeException e) {
              showExceptionToast(MainScreen.this, e,
                  getString(R.string.toastSaveError));
            }
          }
        };

    new AlertDialog.Builder(this)
        .setTitle(R.string.titleExport)
        .setView(container)
        .setPositiveButton(R.string.buttonOK, onClickListener)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void loadInterstitialAd() {
    // Called once from onCreate; the loaded ad is shown later, when the user returns from
    // Settings.
    if (!isAdsEnabled()) {
      interstitialAd = null;
    } else {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(AD_UNIT_ID);
      try {
        // If building or loading the request throws, the ad is dropped and no listener is
        // attached.
        interstitialAd.loadAd(Settings.buildAdRequest(this, getContextualKeyword()));
      } catch (Throwable e) {
        Log.e(AD_TAG, "startLoadingInterstitialAd", e);
        interstitialAd = null;
        return;
      }
      interstitialAd.setAdListener(new AdListener() {
        private void handleAdClick() {
          app.onAdEvent(MainScreen.this, "Click");
          Settings.scheduleAdHide(components.preferences);
          // Once the user clicks through, the ad is dropped so onActivityResult will not show it
          // again.
          interstitialAd = null;
        }

        @Override
        public void onAdLoaded() {
          app.onAdEvent(MainScreen.this, "Receive");
        }

        @Override
        public void onAdLeftApplication() {
          handleAdClick();
        }
      });
    }
  }

  /**
   * @return false iff we must hide Ad.
   */
  private boolean isAdsEnabled() {
    return Settings.canShowAd(this);
  }

  /**
   * The real scanner is used until the mock setup or a restored debug state replaces it.
   */
  private void createWifiScanner() {
    scanner = new WifiScanner(this, components.wifiManager);
  }

  private void loadMergeDuplicatesPref() {
    // Merging duplicate access points is on unless the user turned it off.
    mergeDuplicates = components.preferences.getBoolean(getString(R.string.keyMergeDup), true);
  }

  /**
   * Called when connectivity returns, so ads are requested again after being offline.
   */
  private void refreshBannerAd() {
    if (!isAdsEnabled()) {
      hideBannerAd();
    } else {
      showBannerAd();
    }
  }

  private void showBannerAd() {
    // The banner is built once, hidden, and appended to adContainer; later calls reuse it and only
    // reload while no ad has loaded.
    if (bannerAd == null) {
      bannerAd = new AdView(this);
      // Visibility is set VISIBLE when an Ad is ready to show.
      bannerAd.setVisibility(View.GONE);
      bannerAd.setAdSize(AdSize.SMART_BANNER);
      bannerAd.setAdUnitId(AD_UNIT_ID);
      bannerAd.setAdListener(adListener);
      adContainer.addView(bannerAd
        , new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

      // The test-ad debug switch tints the banner area so its bounds are visible.
      if (components.preferences.getBoolean(PREF_TEST_AD, false)) {
        bannerAd.setBackgroundColor(Settings.getTransparentRedColor());
      }
    }
    // Load errors are logged only; adLoaded stays false, so the next refresh tries again.
    if (!adLoaded) {
      app.onAdEvent(this, "Request");
      try {
        bannerAd.loadAd(Settings.buildAdRequest(this, getContextualKeyword()));
      } catch (Throwable e) {
        Log.e(AD_TAG, "showGoogleBannerAdView", e);
      }
    }
  }

  /**
   * Null until a vendor keyword has been saved in some earlier session or scan.
   */
  private String getContextualKeyword() {
    return components.preferences.getString(PREF_CONTEXTUAL_KEYWORD, null);
  }

  private void hideBannerAd() {
    if (bannerAd != null) {
      bannerAd.setVisibility(View.GONE);
    }
  }

  private void destroyBannerAd() {
    hideBannerAd();
    // Removes the view from its parent and destroys it; resetting adLoaded makes the next
    // showBannerAd build and load a new banner.
    if (bannerAd != null) {
      ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
      bannerAd.destroy();
      bannerAd = null;
      adLoaded = false;
    }
  }

  private void startActivityScanning() {
    resumed = true;
    paused = false;
    // Paired with the unregister in stopScanning.
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    app.onScreenResumed(this);
    // A new visible cycle clears this so wifi state changes may again prompt to enable wifi.
    wifiDisabledByApp = false;
    // Keep-screen-on follows the preference every time the screen resumes.
    findViewById(android.R.id.content)
        .setKeepScreenOn(components.preferences
              .getBoolean(getString(R.string.keyKeepScreenOn), false));

    // Only scans in non-snapshot mode.
    if (components.snapshotName == null) {
      registerScanReceivers();
    }
    // The current view can't show a snapshot, move on to the next view.
    if (components.isViewingSnapshot() && !currentView.supportsSnapshots()) {
      // The switch goes through the handler so any later explicit view change can cancel it with
      // cancelPendingViewSwitch.
      cancelPendingViewSwitch();
      handler.sendEmptyMessage(MsgShowNextView);
    }
    if (bannerAd != null) {
      bannerAd.resume();
    }
  }

  /**
   * Sets these results to the current view.
   */
  private void updateCurrentView() {
    if (currentView.wantsResults()) {
      // Views that do not want results are left untouched; the list passed is scanResults itself.
      currentView.setResults(scanResults);
    }
  }

  /**
   * Saves the vendor name of the first known access point as the contextual
   * keyword for Ads, once.
   */
  private void saveContextualKeyword() {
    if (contextualKeywordSaved) {
      return;
    }
    // The first access point whose BSSID maps to a vendor with a name wins; info is reset each
    // time so a null after the loop means none matched.
    OuiDatabase.VendorInfo info = null;
    for (WifiAccessPoint result : scanResults) {
      info = ((WifiAnalyzerApp) getApplication()).getVendor(result.getBssid());
      if (info != null && info.vendorName != null) {
        break;
      }
      info = null;
    }
    if (info == null) {
      return;
    }
    String candidate;
    // A negative separatorIndex keeps the full vendor name; otherwise only the part before the
    // separator is used, so a name "Acme Corp" with separatorIndex 4 gives "Acme".
    if (info.separatorIndex < 0) {
      candidate = info.vendorName;
    } else {
      candidate = info.vendorName.substring(0, info.separatorIndex);
    }
    components.preferences
        .edit()
        .putString(PREF_CONTEXTUAL_KEYWORD, candidate)
        .apply();
    // Set only after a keyword was stored, so scans with no known vendor keep trying.
    contextualKeywordSaved = true;
  }

  private void invalidateOptionsMenuCompat() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      try {
        // Any reflection failure is swallowed and the menu is simply not refreshed.
        if (invalidateOptionsMenuMethod == null) {
          invalidateOptionsMenuMethod = MainScreen.class.getMethod("invalidateOptionsMenu");
        }
        invalidateOptionsMenuMethod.invoke(this);
      } catch (Exception e) {
        // Ignored
      }
    }
  }

  private void registerScanReceivers() {
    maybeShowOnlineHelpPrompt();

    // The interval is stored as a string; a non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    String intervalPreference = components.preferences.getString(getString(
        R.string.keyAutoScanInterval), "3000");
    scanInterval = Integer.valueOf(intervalPreference);
    // Negative intervals become 0, so the next scan is requested as soon as results come in.
    if (scanInterval < 0) {
      scanInterval = 0;
    }

    // Wifi is checked on every registration so the user is prompted, or wifi turned on, each time
    // scanning resumes.
    if (!components.wifiManager.isWifiEnabled()) {
      enableWifiIfNeeded();
    }
    // This method runs from startActivityScanning and from stopViewingSnapshot, so an existing
    // registration is removed first to avoid a double registration.
    if (scanReceiverRegistered) {
      unregisterReceiver(wifiStateReceiver);
    }
    registerReceiver(wifiStateReceiver, wifiStateFilter);
    scanReceiverRegistered = true;
    // Prepare to receive Location mode change event.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && components.getPreferences().getInt(PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON, 0)
        != Build.VERSION.SDK_INT) {
      // On Android M and later, unless scanning with location off is known to work on this SDK, an
      // off location mode schedules the delayed prompt and mode changes are watched.
      if (android.provider.Settings.Secure.getInt(getContentResolver(), SECURE_LOCATION_MODE,
          LOCATION_MODE_OFF) == LOCATION_MODE_OFF) {
        maybePostLocationPrompt();
      }
      if (locationReceiverRegistered) {
        unregisterReceiver(locationReceiver);
      }
      registerReceiver(locationReceiver, locationFilter);
      locationReceiverRegistered = true;
    }
    // The listener is attached last, then a scan is requested at once.
    scanner.setListener(wifiScanCallback);
    scheduleScan(true);
  }

  private void enableWifiIfNeeded() {
    // When scanning is always available, a disabled wifi radio does not block scans and nothing is
    // done.
    if (!isScanAlwaysAvailable(components.wifiManager)) {
      if (components.preferences.getBoolean(getString(R.string.keyAutoWifiOn), false)) {
        wifiEnabling = true;
        // wifiOnByMe lets turnOffWifiIfNeeded switch wifi off again when the activity finishes.
        components.wifiManager.setWifiEnabled(true);
        wifiOnByMe = true;
      } else {
        // In debug mode the wifi-off dialog is suppressed.
        if (!debugMode) {
          showWifiOffDialog();
        }
      }
    }
  }

  private void cancelLocationPrompt() {
    handler.removeCallbacks(showLocationOffTask);
  }

  /**
   * Removed again by cancelLocationPrompt when results prove scanning works or the screen pauses.
   */
  private void postLocationPrompt() {
    handler.postDelayed(showLocationOffTask, 3000);
  }

  private void maybePostLocationPrompt() {
    // Apps targeting M or later always get the prompt; pre-M targets get it unless the user chose
    // "do not show again", an option offered only to them in onCreateDialog.
    if (!WifiAnalyzerApp.targetsPreM(getApplicationContext()) ||
        !components.getPreferences()
            .getBoolean(PREF_DO_NOT_SHOW_LOCATION_OFF_PROMPT, false)) {
      postLocationPrompt();
    }
  }

  private void showWifiOffDialog() {
    try {
      showDialog(DIALOG_WIFI_OFF);
    } catch (WindowManager.BadTokenException e) {
      // Ignored
    }
    // BadTokenException from a window that is no longer valid is ignored; cached results are
    // cleared either way so views do not keep stale data.
    clearScanResults();
  }

  private void showLocationOffDialog() {
    try {
      showDialog(DIALOG_LOCATION_OFF);
    } catch (WindowManager.BadTokenException e) {
      // Ignored
    }
    clearScanResults();
  }

  private void applyColorSettings() {
    int[] colors = ColorsConfigScreen.loadColors(components.preferences);
    // The assigner gets the current results so colors can be handed out again under the new
    // palette.
    components.colorAssigner.setCandidateColors(colors, scanResults);
  }

  /**
   * Turn off Wifi only when we're the one who turned it on.
   */
  private void turnOffWifiIfNeeded() {
    int state = components.wifiManager.getWifiState();
    // Only acts when wifi is on or turning on, the auto-off preference is set and this screen
    // turned wifi on itself.
    if (state != WifiManager.WIFI_STATE_DISABLED
        && state != WifiManager.WIFI_STATE_DISABLING
        && components.preferences.getBoolean(getString(R.string.keyAutoWifiOff), false)
        && wifiOnByMe) {
      wifiOnByMe = false;
      // Marks the coming disabled broadcasts as caused by the app so handleWifiStateChange does
      // not turn wifi back on.
      wifiDisabledByApp = true;
      components.wifiManager.setWifiEnabled(false);
      Toast.makeText(this, R.string.toastTurningWifiOff,
          Toast.LENGTH_SHORT).show();
    }
  }

  private void stopScanning() {
    paused = true;
    resumed = false;
    // The receiver may not be registered, for example when scanning was already stopped; the
    // exception is ignored.
    try {
      unregisterReceiver(connectivityReceiver);
    } catch (IllegalArgumentException e) {
      // Not registered.
    }

    app.onScreenPaused(this);

    // A pending view switch is dropped, and wifiEnabling cleared so the next resume starts from a
    // clean state.
    cancelPendingViewSwitch();
    wifiEnabling = false;
    if (scanReceiverRegistered) {
      unregisterReceiver(wifiStateReceiver);
      scanReceiverRegistered = false;
    }
    if (locationReceiverRegistered) {
      unregisterReceiver(locationReceiver);
      locationReceiverRegistered = false;
    }
    scanner.removeListener(wifiScanCallback);
    // In snapshot mode scheduled scans were already cancelled by viewSnapshot.
    if (components.snapshotName == null) {
      cancelScheduledScans();
    }
    cancelObtainingAddressTimeout();
    // Wifi is only turned off when the activity is finishing, not on an ordinary pause.
    if (isFinishing()) {
      turnOffWifiIfNeeded();
    }
    // Stores the current view's order so the next launch opens the same view.
    saveUiMode();

    if (bannerAd != null) {
      bannerAd.pause();
    }
    cancelLocationPrompt();
  }

  public static void showExceptionToast(Context context, Exception e, String msg) {
    // A null exception shows nothing; otherwise msg is followed by the exception message, or by
    // toString when the message is null.
    if (e != null) {
      String exceptionMessage = e.getMessage();
      Toast.makeText(context, msg + (exceptionMessage == null ? e.toString() : exceptionMessage),
          Toast.LENGTH_LONG).show();
    }
  }

  private void handleWifiStateChange(Intent intent) {
    // A missing state extra is treated as unknown and falls into the default branch.
    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

    switch (state) {
      // While wifi turns on, the wifi-off dialog gives way to an indeterminate progress dialog.
      case WifiManager.WIFI_STATE_ENABLING:
        dismissWifiOffDialog();
        showDialog(DIALOG_WIFI_ENABLING);
        break;

      case WifiManager.WIFI_STATE_ENABLED:
        dismissWifiOffDialog();
        wifiEnabling = false;
        // Scans are requested immediately once wifi is on.
        scheduleScan(true);
        // The enabling dialog is only dismissed when the previous state was ENABLING, the case in
        // which it was shown.
        if (intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
            WifiManager.WIFI_STATE_UNKNOWN)
                == WifiManager.WIFI_STATE_ENABLING) {
          dismissWifiEnablingDialog();
        }
        break;

      default:
        // Disabled, disabling and unknown states try to enable wifi or prompt, except while this
        // screen is already enabling it or is turning it off itself.
        if (!wifiEnabling && !wifiDisabledByApp) {
          enableWifiIfNeeded();
        }
        // Cleared after any such state so the next off state prompts again.
        wifiEnabling = false;
        break;
    }
  }

  @SuppressLint("NewApi")
  private void configureMenuActions(Menu menu) {
    // Applied on HONEYCOMB and later when the flag stored under PREF_BUGGY_MIUI_RES_NOT_FOUND is
    // set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
        components.preferences.getBoolean(PREF_BUGGY_MIUI_RES_NOT_FOUND, false)) {
      menu.findItem(R.id.opt_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
  }

  private void deselectView(BaseFragment childView) {
    if (childView != null) {
      Integer order = childView.getOrder();
      // A view is told to stop its preview only if its order is in viewIds, and only once, because
      // the order is removed afterwards.
      if (viewIds.contains(order)) {
        childView.onStopPreview();
        viewIds.remove(order);
      }
    }
  }

  private void switchView(BaseFragment view, int fragmentAnimation) {
    // Any pending automatic switch is cancelled even when the target is already the current view.
    cancelPendingViewSwitch();
    if (view != currentView) {
      // commit throws IllegalStateException once the state is saved; the switch is then abandoned
      // and currentView stays unchanged.
      try {
        getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(fragmentAnimation, 0)
            .replace(R.id.Main_ContentView, view)
            .commit();
      } catch (IllegalStateException e) {
        Log.e(TAG, "Failed to commit FragmentTransaction", e);
        return;
      }
      currentView = view;
      // Forces the fragment in at once so the results pushed next reach a view that is already
      // attached.
      getSupportFragmentManager().executePendingTransactions();
      updateCurrentView();
      // Updates icon background.
      int id = viewManager.getIconIdForView(currentView);
      ViewGroup viewIcons = findViewById(R.id.Main_View_Icons);
      if (viewIcons != null) {
        int count = viewIcons.getChildCount();
        for (int i = 0; i < count; i++) {
          View icon = viewIcons.getChildAt(i);
          icon.setBackgroundResource
              (icon.getId() == id ?
                  R.drawable.view_icon_background_hl
                  : R.drawable.view_icon_background);
        }
      }
      // Runs after the switch so a view queued in viewIds stops its preview when it becomes
      // current.
      deselectView(currentView);
    }
  }

  private void viewSnapshot(String snapshotName,
      ArrayList<WifiAccessPoint> newResultSet) {
    // The loaded list is kept for saving the instance state, while scanResults is cleared and
    // refilled in place with the same entries.
    snapshotResults = newResultSet;
    scanResults.clear();
    for (WifiAccessPoint result : newResultSet) {
      scanResults.add(result);
    }
    // No automatic switch may run while the snapshot state is being set up.
    cancelPendingViewSwitch();
    components.snapshotName = snapshotName;
    ensureViewingSnapshotText();
    viewingSnapshotText.setVisibility(View.VISIBLE);
    viewingSnapshotText.setText(
        getString(R.string.formatViewingSnapshot, snapshotName));
    // No scan results are accepted while viewing a snapshot.
    cancelScheduledScans();
    // Color records are rebuilt from the snapshot's entries instead of being merged with live
    // ones.
    components.colorAssigner.resetRecords(scanResults);
    updateCurrentView();
    // Icons of views that cannot show snapshots are hidden until showAllIcons runs.
    hideUnavailableIcons();
  }

  private static boolean isScanAlwaysAvailable(WifiManager wifiManager) {
    // isScanAlwaysAvailable is only called on API 18 and later, where it exists.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        && wifiManager.isScanAlwaysAvailable();
  }

  private void cancelPendingViewSwitch() {
    handler.removeMessages(MsgShowNextView);
  }

  private void dismissWifiOffDialog() {
    try {
      dismissDialog(DIALOG_WIFI_OFF);
    } catch (IllegalArgumentException e) {
      // Ignored
    }
  }

  private void dismissLocationOffDialog() {
    try {
      dismissDialog(DIALOG_LOCATION_OFF);
    } catch (IllegalArgumentException e) {
      // Ignored
    }
    // Both callers are events that make scanning possible again, so an immediate scan follows.
    scheduleScan(true);
  }

  private void dismissWifiEnablingDialog() {
    try {
      dismissDialog(DIALOG_WIFI_ENABLING);
    } catch (IllegalArgumentException e) {
      // Ignored
    }
  }

  private void showDisableScanToast() {
    Toast.makeText(
        this,
        R.string.toastDisableScanWhenObtainingAddress,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * The flag is stored so debug mode survives restarts; cache statistics are switched on together
   * with it.
   */
  private void enableDebugMode() {
    debugMode = true;
    components.getPreferences().edit().putBoolean(PREF_DEBUG, debugMode).apply();
    WifiAccessPoint.setCacheStatsEnabled(debugMode);
    app.getOuiDatabase().setCacheStatsEnabled(debugMode);
    Toast.makeText(this, "debugging...", Toast.LENGTH_SHORT).show();
  }

  private void disableDebugMode() {
    debugMode = false;
    components.getPreferences().edit().putBoolean(PREF_DEBUG, debugMode).apply();
    WifiAccessPoint.setCacheStatsEnabled(debugMode);
    app.getOuiDatabase().setCacheStatsEnabled(debugMode);
  }

  /**
   * Keeps the view and settings items out of the action bar.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void showMenuItemsInOverflow(Menu menu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      menu.findItem(R.id.opt_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      menu.findItem(R.id.opt_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
  }

  private void selectView(BaseFragment view) {
    // The very first selection, made while currentView is still null, uses no animation.
    switchView(view, currentView == null ? 0 : viewManager.getTransitionAnim(currentView, view));
  }

  private void scheduleScan(boolean immediately) {
    // Both pending messages are dropped first, so there is never more than one schedule and one
    // timeout pending.
    cancelScheduledScans();
    // Nothing is posted when auto-scan is off or an address is being obtained; the manual scan
    // item or WifiStateReceiver restarts scanning.
    if (isAutoScanEnabled() && !obtainingAddress) {
      int delay = 0;
      if (!immediately) {
        // Example: with interval 3000 a delayed call posts the scan at 3000 ms and the timeout at
        // 7000 ms; with interval 10000 they go at 10000 and 20000 ms.
        delay = scanInterval;
      }
      handler.sendEmptyMessageDelayed(MsgSchedule, delay);
      // The timeout is at least 7000 ms, and twice the interval once the interval reaches 7000 or
      // more.
      delay = scanInterval < 7000 ? 7000 : scanInterval * 2;
      handler.sendEmptyMessageDelayed(MsgScanDurationTimeout, delay);
    }
  }

  /**
   * keepInDrawState is passed through to the navigator; fling callers pass whether a snapshot is
   * in view.
   */
  private void showPreviousView(boolean keepInDrawState) {
    BaseFragment previousView = viewManager.getPreviousView(currentView, keepInDrawState);
    switchView(previousView, ViewNavigator.leftToRight());
  }

  private void showNextView(boolean keepInDrawState) {
    BaseFragment nextView = viewManager.getNextView(currentView, keepInDrawState);
    switchView(nextView, ViewNavigator.rightToLeft());
  }

  private int getUiMode() {
    // Without a saved order the view with order 1 opens first.
    return components.preferences.getInt(PREF_UI_MODE, 1);
  }

  /**
   * currentView must already be set, which onCreate guarantees by selecting a view.
   */
  private void saveUiMode() {
    components.preferences
        .edit()
        .putInt(PREF_UI_MODE, currentView.getOrder())
        .apply();
  }

  private boolean isAutoScanEnabled() {
    return components.preferences
        .getBoolean(getString(R.string.keyAutoScan), true);
  }

  private void cancelScheduledScans() {
    handler.removeMessages(MsgSchedule);
    handler.removeMessages(MsgScanDurationTimeout);
  }

  private void restartObtainingAddressTimeout() {
    cancelObtainingAddressTimeout();
    // Restarting cancels the previous timeout, so only one is pending at a time.
    handler.sendEmptyMessageDelayed(MsgObtainingAddressTimeout,
        3 * 1000);
  }

  private void cancelObtainingAddressTimeout() {
    handler.removeMessages(MsgObtainingAddressTimeout);
  }

  private void hideUnavailableIcons() {
    ViewGroup viewIcons = findViewById(R.id.Main_View_Icons);
    if (viewIcons != null) {
      int count = viewIcons.getChildCount();
      for (int i = 0; i < count; i++) {
        View icon = viewIcons.getChildAt(i);
        BaseFragment requestedView = viewManager.getViewByIconId(icon
            .getId());
        // Every icon must map to a view; otherwise an IllegalStateException is thrown.
        Preconditions.checkState(requestedView != null, "No view for icon view " + icon);
        if (!requestedView.supportsSnapshots()) {
          icon.setVisibility(View.GONE);
        }
      }
    }
  }

  private void showAllIcons() {
    ViewGroup viewIcons = findViewById(R.id.Main_View_Icons);
    if (viewIcons != null) {
      int count = viewIcons.getChildCount();
      for (int i = 0; i < count; i++) {
        View icon = viewIcons.getChildAt(i);
        icon.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Finds the "Viewing a snapshot" text view, inflating it on first use.
   */
  private void ensureViewingSnapshotText() {
    if (viewingSnapshotText == null) {
      viewingSnapshotText = findViewById(R.id.Main_Viewing_Snapshot);
      // The text view lives in a ViewStub and exists only after the stub is inflated; later calls
      // find it directly.
      if (viewingSnapshotText == null) {
        ((ViewStub) findViewById(R.id.Main_Viewing_Snapshot_Stub)).inflate();
        // The click listener is attached only once, when the stub is first inflated.
        viewingSnapshotText = findViewById(R.id.Main_Viewing_Snapshot);
        // Stop viewing a snapshot if user wants to do that.
        viewingSnapshotText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Toast.makeText(
                MainScreen.this,
                R.string.toastStoppingViewingSnapshot,
                Toast.LENGTH_LONG
                ).show();
            stopViewingSnapshot();
          }
        });
      }
    }
  }

  private void stopViewingSnapshot() {
    // A pending automatic switch made for the snapshot is dropped before returning to live
    // results.
    cancelPendingViewSwitch();
    snapshotResults = null;
    // Clearing the name first makes isViewingSnapshot false, so live results are accepted again by
    // the time scans restart below.
    components.snapshotName = null;
    ensureViewingSnapshotText();
    viewingSnapshotText.setVisibility(View.GONE);
    // Re-registers receivers and the listener and schedules an immediate scan.
    registerScanReceivers();
    // Snapshot entries are cleared so the view starts empty until live results arrive.
    clearScanResults();
    components.colorAssigner.resetRecords(scanResults);
    currentView.refresh();
    showAllIcons();
    // The menu is rebuilt so snapshot items give way to the live-mode items.
    invalidateOptionsMenuCompat();
  }

  private void clearScanResults() {
    scanResults.clear();
    // History is reset together with the cached results so views do not mix old and new data.
    components.scanHistory.reset(true);
  }

  private void openOnlineHelp() {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(getString(R.string.urlOnlineHelp))));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shows the online help prompt once, when scanning is possible.
   */
  private void maybeShowOnlineHelpPrompt() {
    // The prompt only appears when scanning can really work: wifi on or scan always available,
    // location not in the way, location permission granted or a pre-M target, and on M and later
    // the channel width question already answered.
    if ((components.wifiManager.isWifiEnabled() || isScanAlwaysAvailable(components.wifiManager))
        && (components.getPreferences().getInt(PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON, 0)
                == Build.VERSION.SDK_INT
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || android.provider.Settings.Secure.getInt(getContentResolver(),
                   SECURE_LOCATION_MODE, LOCATION_MODE_OFF) != LOCATION_MODE_OFF)
        && components.preferences.getBoolean(PREF_SHOW_ONLINE_HELP_PROMPT, true)
        && (WifiAnalyzerApp.targetsPreM(getApplication())
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || components.getPreferences().contains(PREF_USE_CHANNEL_WIDTH))) {
      // The flag is cleared before the dialog shows, so the prompt appears at most once.
      components.preferences
          .edit()
          .putBoolean(PREF_SHOW_ONLINE_HELP_PROMPT, false)
          .apply();
      showDialog(DIALOG_ONLINE_HELP_PROMPT);
    }
  }

  /**
   * Records that wifi scanning works on this SDK version while location is off.
   */
  private void markCanScanWifiWhenLocationOff() {
    components.getPreferences()
        .edit()
        .putInt(PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON,
                Build.VERSION.SDK_INT)
        .apply();
  }

  private boolean isImmersiveModeEnabled() {
    return Settings.isImmersiveMode(components.getPreferences());
  }

  private void openSnapshotBrowser() {
    Intent snapshotIntent = new Intent(this,
        ViewSnapshotsScreen.class);
    // Views that can't show scan result snapshots only list images.
    String[] filters = null;
    // A null filter array leaves the snapshot browser unfiltered; views without snapshot support
    // only get image files listed.
    if (!currentView.supportsSnapshots()) {
      filters = new String[]{"png"};
    }
    snapshotIntent.putExtra(EXTRA_SNAPSHOT_FILTER, filters);
    startActivityForResult(snapshotIntent, ReqCodeViewSnapshot);
  }

  private void openSetupMocks() {
    Intent setupMocks = new Intent(this, SetupMocksScreen.class);
    startActivityForResult(setupMocks, ReqCodeSetupMocks);
  }

  private String buildScanResultsXml() {
    String packageName = getPackageName();
    // Kept as "N/A" when the package info cannot be read.
    String versionName = "N/A";
    try {
      PackageInfo info = getPackageManager().getPackageInfo(packageName, 0 /* flags */);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Never mind...
    }
    // The generator attribute holds the package name and version, such as "pkg (1.0)".
    String generator = String.format("%s (%s)", packageName, versionName);
    String generatorUrl = app.marketUrl(packageName);

    XmlSerializer xmlSerializer = Xml.newSerializer();
    StringWriter stringWriter = new StringWriter();
    try {
      xmlSerializer.setOutput(stringWriter);
      xmlSerializer.startDocument("UTF-8", true/*standalone*/);
      xmlSerializer.startTag("", "wifiScanResults");
      xmlSerializer.attribute("", "generator", generator);
      xmlSerializer.attribute("", "generatorUrl", generatorUrl);
      // The root element carries the entry count followed by one scanResult element per cached
      // access point.
      xmlSerializer.attribute("", "number", String.valueOf(scanResults.size()));
      for (WifiAccessPoint result : scanResults) {
        result.getApDetails();
        xmlSerializer.startTag("", "scanResult");
        xmlSerializer.attribute("", "SSID", result.getSsid());
        xmlSerializer.attribute("", "BSSID", result.getBssid());
        xmlSerializer.attribute("", "capabilities", result.getCapabilities());
        xmlSerializer.attribute("", "frequency", String.valueOf(result.getFrequency()));
        xmlSerializer.attribute("", "level", String.valueOf(result.getLevel()));
        xmlSerializer.attribute("", "centerFreq0", String.valueOf(result.getCenterFreq0()));
        xmlSerializer.attribute("", "centerFreq1", String.valueOf(result.getCenterFreq1()));
        xmlSerializer.attribute("", "channelWidth", String.valueOf(result.getChannelWidth()));
        // Both values are converted with toString, so each must be non-null here.
        xmlSerializer.attribute("", "operatorFriendlyName", result.getOperatorFriendlyName().toString());
        xmlSerializer.attribute("", "venueName", result.getVenueName().toString());
        xmlSerializer.attribute("", "is80211mcResponder", String.valueOf(result.is80211mcResponder()));
        xmlSerializer.attribute("", "isPasspointNetwork", String.valueOf(result.isPasspointNetwork()));
        xmlSerializer.endTag("", "scanResult");
      }
      xmlSerializer.endTag("", "wifiScanResults");
      xmlSerializer.endDocument();
      return stringWriter.toString();
    } catch (Exception e) {
      // Any serializer failure is rethrown unchecked, which propagates out of shareScanResults.
      throw new RuntimeException(e);
    }
  }

  private boolean canHandleShare() {
    boolean response = false;
    try {
      // True when at least one activity can receive an ACTION_SEND of text/xml; a
      // NullPointerException during the query counts as false.
      if (getPackageManager()
          .queryIntentActivities(createShareIntent(), PackageManager.MATCH_DEFAULT_ONLY)
          .size() > 0) {
        response = true;
      }
    } catch (NullPointerException e) {
      // Just never mind...
    }
    return response;
  }

  private static Intent createShareIntent() {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/xml");
    return shareIntent;
  }

  private void shareScanResults() {
    Intent shareIntent = createShareIntent();
    // The whole XML document goes into EXTRA_TEXT rather than into a file.
    shareIntent.putExtra(Intent.EXTRA_TEXT, buildScanResultsXml());
    try {
      startActivity(Intent.createChooser(shareIntent,
          getString(R.string.labelShareScanResultsChooserTitle)));
    } catch (Exception e) {
      Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A RuntimeException from the default dispatch is logged and the key counts as consumed, so
    // the activity does not crash.
    try {
      return super.dispatchKeyEvent(event);
    } catch (RuntimeException e) {
      Log.e(TAG, "Weird!", e);
      return true;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Every touch restarts the current view's preview.
    currentView.onStartPreview();
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      touchOnView = currentView.acceptTouch(ev.getX(), ev.getY());
    }
    // When the gesture detector consumes the event, for example a fling, the views below never see
    // it.
    if (touchOnView && gestureDetector.onTouchEvent(ev)) {
      return true;
    } else {
      super.dispatchTouchEvent(ev);
      return false;
    }
  }

  @Override
  public AppHost getHost() {
    return components;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Any return from Settings refreshes the menu, whatever the result code.
    if (requestCode == ReqCodeStartSettingsActivityFromMainScreen) {
      invalidateOptionsMenuCompat();
      boolean relaunching = false;
      // RESULT_CANCELED (0) means nothing changed; values of 1 and above carry change bits in
      // resultCode - 1.
      if (resultCode >= 1) {
        int changeValue = resultCode - 1;
        if ((changeValue & SETTINGS_CHANGED_COLORS) != 0) {
          applyColorSettings();
          // Queues view order 1 to stop its preview so the next draw uses the new colors.
          viewIds.add(1);
          deselectView(currentView);
        }
        if ((changeValue & SETTINGS_CHANGED_MERGE_DUP) != 0) {
          loadMergeDuplicatesPref();
        }
        if ((changeValue & SETTINGS_NEED_RELAUNCH) != 0) {
          Toast.makeText(this, R.string.relaunching, Toast.LENGTH_SHORT).show();
          // The activity finishes, and a new instance is started after 800 ms through the handler.
          finish();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              startActivity(new Intent(getApplication(), MainScreen.class));
            }
          }, 800);
          relaunching = true;
        }
      }
      // The interstitial is shown at most once per load, and never when the screen is about to
      // relaunch.
      if (isAdsEnabled() && interstitialAd != null && !relaunching) {
        interstitialAd.show();
        interstitialAd = null;
      }
    } else if (requestCode == ReqCodeViewSnapshot) {
      if (resultCode == Activity.RESULT_OK) {
        String snapshotName = intent.getStringExtra(EXTRA_SNAPSHOT_NAME);
        ArrayList<WifiAccessPoint> newResultSet = intent.getParcelableArrayListExtra(
            EXTRA_SNAPSHOT_SCAN_RESULTS);
        // A result without a name leaves the current content unchanged.
        if (snapshotName != null) {
          viewSnapshot(snapshotName, newResultSet);
        }
      }
      // The snapshot in view may have been renamed or deleted.
      for (String renamed : ViewSnapshotsScreen.renamedNames) {
        // A renamed or deleted snapshot that is currently shown makes the screen drop back to live
        // results.
        if (renamed.equals(components.snapshotName)) {
          stopViewingSnapshot();
          break;
        }
      }
      // The shared list of renamed names is emptied after each return from the browser.
      ViewSnapshotsScreen.renamedNames.clear();
    } else if (requestCode == ReqCodeSetupMocks && resultCode == Activity.RESULT_OK) {
      // EXTRA_WIFI_MOCK defaults to true, choosing the wifi-backed mock scanner.
      ArrayList<WifiAccessPoint> mockResults = intent.getParcelableArrayListExtra(
          EXTRA_MOCK_SCAN_RESULTS);
      wifiMock = intent.getBooleanExtra(EXTRA_WIFI_MOCK, true);
      // The old scanner loses the callback; the new one gets it from registerScanReceivers when
      // onResume follows this result.
      scanner.removeListener(wifiScanCallback);
      if (wifiMock) {
        scanner = new MockWifiScanner(this, components.wifiManager, mockResults);
      } else {
        scanner = new MockScanController(mockResults);
      }
      // The chosen mock's configuration dialog opens at once.
      MockScanGenerator.createConfigDialog(
          this, ((MockScanGenerator.MockScanSource) scanner).getMockGenerator()).show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    app = (WifiAnalyzerApp) getApplication();

    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // The package lookup runs off the main thread, and its result is posted back so the field is
    // written on the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean playStoreInstalled = false;
        try {
          PackageInfo packageInfo = getPackageManager().getPackageInfo("com.android.vending", 0);
          if (packageInfo != null) {
            playStoreInstalled = true;
          }
        } catch (PackageManager.NameNotFoundException e) {
          // Not installed.
        }
        final boolean result = playStoreInstalled;
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainScreen.this.playStoreInstalled = result;
          }
        });
      }
    }).start();

    // Components and navigator are built before super.onCreate, which may restore fragments that
    // ask getHost for the shared components.
    components = new ScreenComponents(getApplication());
    viewManager = new ViewNavigator(this);
    super.onCreate(savedInstanceState);
    if (isImmersiveModeEnabled()) {
      ActivityTheme.setActionBarBackground(this);
      ActionBarHelper.setHomeUpEnabled(this, true);
    }
    // The interstitial is requested once per activity instance.
    loadInterstitialAd();
    flingThreshold = getResources().getDimensionPixelSize(
        R.dimen.fling_threshold);
    createWifiScanner();

    setContentView(R.layout.main);

    final FrameLayout rootView = findViewById(android.R.id.content);
    // The first child of the content root is the ad container; banners are added to it at runtime.
    this.adContainer = (LinearLayout) rootView.getChildAt(0);

    gestureDetector = new GestureDetector(this, this);
    wifiStateReceiver = new WifiStateReceiver();
    // The same receiver handles wifi on/off changes and network state changes.
    wifiStateFilter = new IntentFilter();
    wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    // The location receiver and filter exist only on M and later, the only case in which
    // registerScanReceivers uses them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      locationReceiver = new LocationModeReceiver();
      locationFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
    }

    // Colors and the merge preference must be loaded before the first results arrive.
    applyColorSettings();
    loadMergeDuplicatesPref();

    // Reopens the view last saved by saveUiMode; an unknown order fails the check below.
    int uiMode = getUiMode();
    BaseFragment childView = viewManager.getViewByOrder(uiMode);
    Preconditions.checkState(childView != null, "No view for type " + uiMode);
    selectView(childView);

    // Initialize view icons.
    ViewGroup viewIcons = findViewById(R.id.Main_View_Icons);
    if (viewIcons != null) {
      ImageView iconGraph =
          (ImageView) viewIcons.findViewById(R.id.Main_Icon_ChannelGraph);
      iconGraph.setImageResource(R.drawable.view_channel_graph);
      iconGraph.setOnClickListener(iconClickListener);
      ImageView iconTimeGraph =
          (ImageView) viewIcons.findViewById(R.id.Main_Icon_TimeGraph);
      iconTimeGraph.setImageResource(R.drawable.view_time_graph);
      iconTimeGraph.setOnClickListener(iconClickListener);
      ImageView iconRating =
          (ImageView) viewIcons.findViewById(R.id.Main_Icon_ChannelRating);
      iconRating.setImageResource(R.drawable.view_channel_rating);
      iconRating.setOnClickListener(iconClickListener);
      ImageView iconTable =
          (ImageView) viewIcons.findViewById(R.id.Main_Icon_AccessPoint);
      iconTable.setImageResource(R.drawable.view_access_point);
      iconTable.setOnClickListener(iconClickListener);
      ImageView iconSignal =
          (ImageView) viewIcons.findViewById(R.id.Main_Icon_SingalMeter);
      iconSignal.setImageResource(R.drawable.view_signal_meter);
      iconSignal.setOnClickListener(iconClickListener);
    }

    // The debug flag is restored from preferences and the cache statistics follow it.
    debugMode = components.getPreferences().getBoolean(PREF_DEBUG, false);
    WifiAccessPoint.setCacheStatsEnabled(debugMode);
    app.getOuiDatabase().setCacheStatsEnabled(debugMode);

    app.onMainScreenCreated(this, components.preferences);

    // Ask user whether to use channel width.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !components.getPreferences().contains(PREF_USE_CHANNEL_WIDTH)) {
      // On M and later the channel width question is asked until answered; the dialog cannot be
      // cancelled.
      showDialog(DIALOG_USE_CHANNEL_WIDTH);
    }
  }

  /**
   * Dialogs are built once per id by the framework and reused by later showDialog calls.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_WIFI_OFF:
        // Cancelling this dialog finishes the activity, since nothing can be scanned with wifi
        // off; OK only closes it and Settings opens the wifi picker.
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.titleWifiOff)
          .setMessage(R.string.dialogWifiOff)
          .setCancelable(true)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              finish();
            }
          })
          .setPositiveButton(android.R.string.ok, null)
          .setNegativeButton(R.string.buttonSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(MainScreen.this, e.toString(),
                    Toast.LENGTH_LONG).show();
              }
            }
          })
          .create();
        break;

      // Cancelling the progress dialog also finishes the activity.
      case DIALOG_WIFI_ENABLING:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.labelWifiEnabling));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
        dialog = pd;
        break;

      // Cancelling finishes the activity; Settings opens the location source settings.
      case DIALOG_LOCATION_OFF:
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.location_off)
          .setMessage(R.string.location_off_msg)
          .setCancelable(true)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              finish();
            }
          })
          .setPositiveButton(android.R.string.ok, null)
          .setNegativeButton(R.string.buttonSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                Intent intent = new Intent(
                  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(MainScreen.this, e.toString(),
                    Toast.LENGTH_LONG).show();
              }
            }
          });
        // Only pre-M targets can opt out, and the stored choice is read by
        // maybePostLocationPrompt.
        if (WifiAnalyzerApp.targetsPreM(getApplicationContext())) {
          builder.setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              components.getPreferences().edit().putBoolean(
                PREF_DO_NOT_SHOW_LOCATION_OFF_PROMPT, true).apply();
            }
          });
        }
        dialog = builder.create();
        break;

      case DIALOG_ABOUT:
        dialog = onCreateAboutDialog();
        break;

      case DIALOG_ONLINE_HELP_PROMPT:
        dialog = new AlertDialog.Builder(this)
          .setView(View.inflate(this, R.layout.online_help_prompt_dialog, null))
          .setTitle(R.string.labelOnlineHelpPromptTitle)
          .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              openOnlineHelp();
            }
          })
          .setNegativeButton(R.string.buttonNo, null)
          .create();
        break;

      case DIALOG_USE_CHANNEL_WIDTH:
        dialog = new AlertDialog.Builder(this)
          .setMessage(R.string.dialog_use_channel_width)
          .setCancelable(false)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Either answer is stored, which also lets the online help prompt appear, and a scan
              // starts at once.
              components.getPreferences().edit()
                .putBoolean(PREF_USE_CHANNEL_WIDTH, true).apply();
              adContainer.invalidate();
              scanner.startScan();
            }
          })
          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              components.getPreferences().edit()
                .putBoolean(PREF_USE_CHANNEL_WIDTH, false).apply();
              adContainer.invalidate();
              scanner.startScan();
            }
          })
          .create();
        break;

      case DIALOG_LOCATION_PERMISSION_RATIONALE:
        dialog = new AlertDialog.Builder(this)
          .setView(View.inflate(this, R.layout.location_permission_rationale, null))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Accepting the rationale requests the permission and records that the rationale was
              // shown.
              ActivityCompat.requestPermissions(MainScreen.this,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_ACCESS_COARSE_LOCATION);
              components.preferences.edit()
                .putBoolean(PREF_LOCATION_PERMISSION_RATIONALE_NOT_SHOWED, false).apply();
            }
          })
          .setCancelable(false)
          .create();
        break;

      case DIALOG_SHARE_OR_NOT:
        dialog = new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.titleShare)
          .setMessage(R.string.dialogSendOrNot)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              shareScanResults();
              // Once the user agrees, the preference makes later shares skip this dialog.
              components.preferences.edit().putBoolean(PREF_SHARE, true).apply();
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .create();
        break;

      // Unknown ids yield null, leaving the framework without a dialog.
      default:
        dialog = null;
        break;
    }
    return dialog;
  }

  /**
   * Construct the about dialog.
   */
  private Dialog onCreateAboutDialog() {
    String ver = "";
    try {
      // Version stays empty when the package info cannot be read.
      ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Ignored
    }
    View container = View.inflate(this, R.layout.about, null);
    TextView aboutVersion =
        (TextView) container.findViewById(R.id.About_Version_TextView);
    aboutVersion.setText(ver);

    TextView viewTranslator =
        (TextView) container.findViewById(R.id.aboutTranslator);
    // The translator row is hidden when its text is empty.
    if (viewTranslator.getText().length() == 0) {
      container.findViewById(R.id.layoutTranslator).setVisibility(View.GONE);
    }
    TextView viewTimestampOfOuiDb =
        (TextView) container.findViewById(R.id.oui_db_timestamp);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(app.getOuiTimestamp());
    // The OUI database time is shown as yyyyMMddHHmmss in the US locale, so digits do not depend
    // on the device language.
    viewTimestampOfOuiDb.setText(String.format(Locale.US, "%tY%tm%td%tH%tM%tS",
      calendar, calendar, calendar, calendar, calendar, calendar));
    return new AlertDialog.Builder(this)
      .setTitle(R.string.aboutDialogTitle)
      .setView(container)
      .setPositiveButton(R.string.buttonOK, null).create();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.opt_menu, menu);

    // Immersive mode keeps the view and settings items in the overflow.
    if (isImmersiveModeEnabled()) {
      showMenuItemsInOverflow(menu);
    }

    configureMenuActions(menu);
    // The navigator adds one item per view, which later reach onOptionsItemSelected's final
    // branch.
    viewManager.addMenuItems(menu);
    app.onPopulateMenu(this, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    // The banner is destroyed and the alias database closed before the activity is torn down.
    destroyBannerAd();
    components.closeAliasDatabase();
    super.onDestroy();
  }

  /**
   * Returning false here keeps the gesture detector from claiming plain touches.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    // Only mostly horizontal flings count: velocities 900 and 300 give a ratio of 3 and qualify,
    // and a zero vertical velocity gives an infinite ratio, which also qualifies.
    if (touchOnView && Math.abs(velocityX / velocityY) > 1.5) {
      // Deal with horizontal events only.
      float fingerMove = e2.getX() - e1.getX();
      boolean viewingSnapshot = components.isViewingSnapshot();
      // A move right by more than the threshold shows the next view, a move left the previous one;
      // smaller moves fall through unhandled.
      if (fingerMove > flingThreshold) {
        showNextView(viewingSnapshot);
        return true;
      }
      if (fingerMove < -flingThreshold) {
        showPreviousView(viewingSnapshot);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back while a snapshot is in view returns to live results instead of leaving; otherwise
        // the key falls through to the default handling.
        if (components.snapshotName != null) {
          Toast.makeText(
              this,
              R.string.toastStoppingViewingSnapshot,
              Toast.LENGTH_LONG
            ).show();
          stopViewingSnapshot();
          return true;
        }
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = true;
    // The result of the superclass call is ignored; processed stays true except for ids the app
    // itself does not handle.
    super.onOptionsItemSelected(item);
    int id = item.getItemId();

    if (id == android.R.id.home) {
      finish();
    } else if (id == R.id.opt_snapshot_save_image) {
      // Without storage permission the request is made first, and the export resumes in
      // onRequestPermissionsResult.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SNAPSHOT_IMAGE);
      } else {
        exportSnapshotImage();
      }
    } else if (id == R.id.opt_debug_test_exception) {
      throw new RuntimeException("I'm just a little dog, my name is Max!");
    } else if (id == R.id.opt_debug_stop_debug) {
      disableDebugMode();
    } else if (id == R.id.opt_debug_setup_mocks) {
      openSetupMocks();
    } else if (id == R.id.opt_debug_mocks_config) {
      // The config dialog needs a mock scanner; otherwise the mock setup screen opens.
      if (scanner != null && scanner instanceof MockScanGenerator.MockScanSource) {
        MockScanGenerator.createConfigDialog(
            this, ((MockScanGenerator.MockScanSource) scanner).getMockGenerator()).show();
      } else {
        Toast.makeText(this, "Not mocking!", Toast.LENGTH_LONG).show();
        openSetupMocks();
      }
    } else if (id == R.id.opt_debug_show_color_records) {
      final ListView list = new ListView(this);
      final Context context = getApplicationContext();
      list.setAdapter(components.colorAssigner.createAdapter(context, components.preferences));
      // Clicking any row rebuilds the adapter so the list shows the assigner's latest records.
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
          // Refreshes the list.
          list.setAdapter(components.colorAssigner.createAdapter(context, components.preferences));
        }
      });
      new AlertDialog.Builder(this).setTitle("Color Records(click to update)")
          .setView(list).show();
    } else if (id == R.id.opt_snapshot_take) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SCAN_RESULT);
      } else {
        exportScanResults();
      }
    } else if (id == R.id.opt_select_snapshot || id == R.id.opt_snapshot_view) {
      // A pending automatic switch is dropped before leaving for the browser.
      cancelPendingViewSwitch();
      openSnapshotBrowser();
    } else if (id == R.id.opt_stop_viewing_snapshot) {
      stopViewingSnapshot();
    } else if (id == R.id.opt_onlinehelp) {
      openOnlineHelp();
    } else if (id == R.id.opt_view) {
      int promptTimes =
          components.preferences.getInt(PREF_SHOW_FLING_PROMPT_TIMES, 0);
      // The fling hint is shown up to MAX_VIEW_BUTTON_PROMPT_TIMES times, counted in preferences.
      if (promptTimes < MAX_VIEW_BUTTON_PROMPT_TIMES) {
        Toast.makeText(this, getString(R.string.toastFlingPrompt), Toast.LENGTH_LONG).show();
        components.preferences
            .edit()
            .putInt(PREF_SHOW_FLING_PROMPT_TIMES, promptTimes + 1)
            .apply();
      }
    } else if (id == R.id.opt_settings) {
      Intent settings = new Intent(this, Settings.class);
      startActivityForResult(settings, ReqCodeStartSettingsActivityFromMainScreen);
    } else if (id == R.id.opt_scan) {
      // Marks the next results as wanted even when auto-scan is off.
      scanRequested = true;
      scanner.startScan();
    } else if (id == R.id.opt_about) {
      showDialog(DIALOG_ABOUT);
    } else if (id == R.id.opt_share_scan_results) {
      // Users who already agreed to share skip the confirmation dialog.
      if (components.preferences.getBoolean(PREF_SHARE, false)) {
        shareScanResults();
      } else {
        showDialog(DIALOG_SHARE_OR_NOT);
      }
    } else if (id == R.id.opt_debug_incompatible_packages) {
      boolean debugIncompatiblePackages = !components.preferences
          .getBoolean(PREF_DEBUG_INCOMPATIBLE_PACKAGES, false);
      // Toggling the flag also clears the cached package list and its update time, and the
      // activity finishes so the change applies at the next launch.
      components.preferences
          .edit()
          .putBoolean(PREF_DEBUG_INCOMPATIBLE_PACKAGES, debugIncompatiblePackages)
          .remove(PREF_INCOMPATIBLE_PACKAGES)
          .remove(PREF_INCOMPATIBLE_PACKAGES_UPDATE_TIME)
          .apply();
      Toast.makeText(
        this,
        debugIncompatiblePackages
          ? "Debug on, http://config.example/incompatible-packages-debug will be used at the next launch!"
          : "off",
        Toast.LENGTH_LONG
      ).show();
      finish();
    } else if (id == R.id.opt_debug_test_ad) {
      boolean value = components.preferences
          .getBoolean(PREF_TEST_AD, false);
      components.preferences
          .edit()
          .putBoolean(PREF_TEST_AD, !value)
          .apply();
    } else if (id == R.id.opt_debug_test_distance) {
      boolean value = components.preferences
          .getBoolean(PREF_TEST_DISTANCE, false);
      components.preferences
          .edit()
          .putBoolean(PREF_TEST_DISTANCE, !value)
          .apply();
    } else if (id == R.id.opt_debug_test_drawing_buffer_out_of_memory_error) {
      // Toggles the drawing buffer's simulated allocation failure.
      boolean value = components.drawingBuffer.isFailOnAlloc();
      components.drawingBuffer.setFailOnAlloc(!value);
    } else if (id == R.id.opt_debug_cache_stats) {
      // The dialog sits in a one-element array so the listeners below can reach it and clear it on
      // dismiss.
      final AlertDialog[] dialogHolder = new AlertDialog[] { new AlertDialog.Builder(this)
          .setMessage("……").create() };
      final ScanController.ScanListener listener = new ScanController.ScanListener() {
        @Override
        public void onError(int reason) {
        }

        @Override
        public void onResults(ArrayList<WifiAccessPoint> results, boolean spotty) {
          dialogHolder[0].setMessage
              (String.format(Locale.US, "ScanResult Cache: %s\n----------\n"
                  + "IEEE_OUI Cache:%s", WifiAccessPoint.cacheStats().toString(),
                  app.getOuiDatabase().getStats().toString()));
        }
      };
      // Each result refreshes the statistics text; the listener is removed when the dialog is
      // dismissed.
      scanner.setListener(listener);
      dialogHolder[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          dialogHolder[0] = null;
          scanner.removeListener(listener);
        }
      });
      dialogHolder[0].show();
    } else if (id == R.id.lan_neighbors) {
      startActivity(new Intent(this, LanNeighborsScreen.class));
    } else if (id == R.id.oui_lookup) {
      startActivity(new Intent(this, OuiLookupScreen.class));
    } else {
      // Remaining ids are either view items from the navigator or items left to the app; selecting
      // the current view again does nothing.
      BaseFragment selectedView = viewManager.getViewByItemId(id);
      if (selectedView != null) {
        if (selectedView != currentView) {
          selectView(selectedView);
        }
      } else {
        processed = app.onMenuItemSelected(this, item);
      }
    }
    return processed;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Skipped when scanning was already stopped, for example by the permission error path.
    if (!paused) {
      stopScanning();
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // Results reach the view again after the resume has completed.
    updateCurrentView();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Snapshot items and the plain snapshot menu are mutually exclusive.
    boolean hasSnapshot = components.snapshotName != null;

    menu.findItem(R.id.opt_debug).setVisible(debugMode);

    menu.findItem(R.id.opt_snapshot).setVisible(!hasSnapshot);
    menu.setGroupVisible(R.id.opt_group_view_snapshot, hasSnapshot);

    // The manual scan item is shown only when auto-scan is off and live results are shown.
    menu.findItem(R.id.opt_scan)
        .setVisible(
          !isAutoScanEnabled() && components.snapshotName == null
        );

    boolean hasResults = !scanResults.isEmpty();
    // Sharing is offered only with results and an app able to receive them.
    menu.findItem(R.id.opt_share_scan_results)
        .setVisible(hasResults && canHandleShare());

    if (debugMode) {
      menu.findItem(R.id.opt_debug_test_ad).setChecked(
          components.preferences.getBoolean(PREF_TEST_AD, false)
        );
      menu.findItem(R.id.opt_debug_test_distance).setChecked(
          components.preferences.getBoolean(PREF_TEST_DISTANCE, false)
        );
      menu.findItem(R.id.opt_debug_test_drawing_buffer_out_of_memory_error)
          .setChecked(components.drawingBuffer.isFailOnAlloc());
    }

    // The navigator updates the view items for the current view and snapshot state.
    viewManager.updateMenu(menu, currentView, hasSnapshot);

    app.onPrepareMenu(this, menu);
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ACCESS_COARSE_LOCATION:
        // Scanning restarts before the answer is checked, since the error path stopped it while
        // the request was pending.
        startActivityScanning();
        // Anything but one granted coarse location result is treated as a denial, and the screen
        // closes.
        if (permissions.length != 1
            || !permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
            || grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          // Request denied, we cannot scan...quit...
          Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_LONG).show();
          finish();
        } else {
          updateCurrentView();
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SCAN_RESULT:
        // Both storage cases require exactly one granted WRITE_EXTERNAL_STORAGE result before
        // retrying their export.
        if (permissions.length == 1
            && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          exportScanResults();
        } else {
          Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORTING_SNAPSHOT_IMAGE:
        if (permissions.length == 1
            && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          exportSnapshotImage();
        } else {
          Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
    // Restored so a recreated screen still turns off the wifi it switched on.
    wifiOnByMe = bundle.getBoolean(BUNDLE_WIFI_ON_BY_ME, false);
    // Mock scanners are rebuilt only in debug mode when one was saved, matching onSaveInstanceState.
    if (debugMode && bundle.containsKey(BUNDLE_WIFI_MOCK)) {
      // Mock scanners are only rebuilt in debug mode when one was saved, matching
      // onSaveInstanceState.
      wifiMock = bundle.getBoolean(BUNDLE_WIFI_MOCK);
      if (wifiMock) {
        scanner = new MockWifiScanner(this, components.wifiManager);
      } else {
        scanner = new MockScanController();
      }
      scanner.restoreState(bundle);
    }
    components.restoreState(bundle);
    scanner.restoreState(bundle);
    viewManager.restoreState(bundle);
    // A saved snapshot name requires saved content; a null list fails the check.
    String snapshotName = bundle.getString(BUNDLE_SNAPSHOT_IN_VIEW);
    if (snapshotName != null) {
      ArrayList<WifiAccessPoint> snapshotResults =
          bundle.getParcelableArrayList(BUNDLE_SNAPSHOT_CONTENT);
      Preconditions.checkState(snapshotResults != null, "snapshotContent of " + snapshotName
          + " is null");
      viewSnapshot(snapshotName, snapshotResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skipped when the permission result already restarted scanning during this cycle.
    if (!resumed) {
      startActivityScanning();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    bundle.putBoolean(BUNDLE_WIFI_ON_BY_ME, wifiOnByMe);
    // The mock kind is saved only in debug mode and only for mock scanners.
    if (debugMode && scanner instanceof MockScanGenerator.MockScanSource) {
      bundle.putBoolean(BUNDLE_WIFI_MOCK, wifiMock);
      scanner.saveState(bundle);
    }
    components.saveState(bundle);
    scanner.saveState(bundle);
    viewManager.saveState(bundle);
    // Snapshot name and content are saved together so restore can show the snapshot again.
    if (components.snapshotName != null) {
      bundle.putString(BUNDLE_SNAPSHOT_IN_VIEW, components.snapshotName);
      bundle.putParcelableArrayList(BUNDLE_SNAPSHOT_CONTENT, snapshotResults);
    }
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Immersive UI is reapplied whenever focus returns, since the system may leave that mode in
    // between.
    if (hasFocus && isImmersiveModeEnabled()) {
      ActivityTheme.setImmersiveUi(this);
    }
  }

  /**
   * Refreshes the banner Ad and the options menu when connectivity comes back.
   */
  public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only broadcasts reporting that connectivity exists refresh the ads and menu.
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
          && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        refreshBannerAd();
        invalidateOptionsMenuCompat();
      }
    }
  }

  /**
   * Prompts for location when location is switched off and scanning needs it.
   */
  public class LocationModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
        // Location off without a known ability to scan posts the delayed prompt; any other change
        // closes the dialog and scans at once.
        int mode = android.provider.Settings.Secure.getInt(getContentResolver(),
            SECURE_LOCATION_MODE, LOCATION_MODE_OFF);
        boolean canScanNow = components.getPreferences()
            .getInt(PREF_CAN_SCAN_WIFI_WHEN_LOCATION_OFF_ON, 0)
            == Build.VERSION.SDK_INT;
        if (mode == LOCATION_MODE_OFF && !canScanNow) {
          maybePostLocationPrompt();
        } else {
          dismissLocationOffDialog();
        }
      }
    }
  }

  /**
   * Handles wifi state and network state changes.
   */
  public class WifiStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is never null for these registered filters.
      String action = intent.getAction();
      if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        handleWifiStateChange(intent);
      } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Entering address acquisition suspends scans once and starts the toast timer; repeated
        // broadcasts during it change nothing.
        if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
          if (!obtainingAddress) {
            obtainingAddress = true;
            cancelScheduledScans();
            restartObtainingAddressTimeout();
          }
        } else if (obtainingAddress) {
          // Leaving that phase clears the flag before scheduleScan, which posts nothing while it
          // is set.
          obtainingAddress = false;
          // Scans were paused while obtaining an address; resume them.
          scheduleScan(true);
          cancelObtainingAddressTimeout();
        }
      }
      // Every wifi or network broadcast pushes the cached results to the view again.
      updateCurrentView();
    }
  }

  /**
   * Shared objects used across different Wifi Analyzer Screens.
   */
  private class ScreenComponents implements AppHost {
    /**
     * If not null, we are viewing a snapshot, and the name of the snapshot is
     * this member variable's value.
     */
    String snapshotName;
    /**
     * Opened lazily by openAliasDatabase; stays null after a failed open.
     */
    private AliasDatabase aliasDatabase;
    /**
     * Shared with the views through AppHost and saved and restored with the instance state.
     */
    final ScanHistory scanHistory = new ScanHistory();
    private final DrawingBuffer drawingBuffer = new DrawingBuffer();
    final Application application;
    final WifiManager wifiManager;
    final SharedPreferences preferences;
    final ColorAssigner colorAssigner;

    ScreenComponents(Application application) {
      this.application = application;
      // Wifi manager and preferences come from the Application context, not the activity.
      wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
      preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      colorAssigner = new ColorAssigner(preferences);
    }

    /**
     * Try to open database if it is not open, return false iff error happened.
     */
    private boolean openAliasDatabase() {
      // A failed open shows a toast, switches aliases off in preferences and returns false; the
      // next call tries again because the field stays null.
      if (aliasDatabase == null) {
        try {
          aliasDatabase = new AliasDatabase(application);
          aliasDatabase.open();
        } catch (RuntimeException e) {
          Toast.makeText(application, getString(R.string.toastUnableToOpenDatabaseFile)
              + "\n\n"
              + e.toString(), Toast.LENGTH_LONG).show();
          preferences.edit().
              putBoolean(PREF_ENABLE_WIFI_AP_ALIASES, false).
              apply();
          aliasDatabase = null;
          return false;
        }
      }
      return true;
    }

    @Override
    public Application getHostApplication() {
      return application;
    }

    @Override
    public ScanResult findScanResult(WifiAccessPoint accessPoint) {
      // Only the real WifiScanner can map an access point to a platform ScanResult; mocks yield
      // null.
      return scanner instanceof WifiScanner
          ? ((WifiScanner) scanner).findScanResult(accessPoint) : null;
    }

    @Override
    public String lookupAlias(String bssid) {
      String name = null;
      // A null BSSID yields no alias without touching the database.
      if (openAliasDatabase() && bssid != null) {
        Preconditions.checkState(aliasDatabase != null, "aliasDatabase is null");
        name = aliasDatabase.lookupAlias(bssid);
      }
      return name;
    }

    @Override
    public String formatSsidBssid(String ssid, String bssid) {
      // With aliases enabled, a stored alias replaces the SSID; for example SSID "Home" with alias
      // "Office" is shown as "Office".
      if (preferences.getBoolean(PREF_ENABLE_WIFI_AP_ALIASES, true)) {
        String alias = lookupAlias(bssid);
        if (alias != null) {
          ssid = alias;
        }
      }
      return ssid;
    }

    /**
     * Called to save state like scan time plot, bandwidth plot...etc.
     */
    public void saveState(Bundle bundle) {
      // Saves color and history state; the caller saves the scanner and navigator separately.
      colorAssigner.saveState(bundle);
      scanHistory.saveState(bundle);
    }

    @Override
    public WifiManager getWifiManager() {
      return wifiManager;
    }

    /**
     * Called to restore state like scan time series plot, bandwidth plots.
     */
    public void restoreState(Bundle bundle) {
      // Mirrors saveState in the same order.
      colorAssigner.restoreState(bundle);
      scanHistory.restoreState(bundle);
    }

    @Override
    public void removeAlias(String bssid) {
      // Silently does nothing when the database cannot be opened.
      if (openAliasDatabase()) {
        Preconditions.checkState(aliasDatabase != null, "aliasDatabase is null");
        aliasDatabase.removeAlias(bssid);
      }
    }

    @Override
    public void setAlias(String bssid, String alias) {
      // A failed open toasts here in addition to the toast from openAliasDatabase.
      if (!openAliasDatabase()) {
        Toast.makeText(application, R.string.toastUnableToOpenDatabaseFile, Toast.LENGTH_LONG)
             .show();
      } else {
        Preconditions.checkState(aliasDatabase != null, "aliasDatabase is null");
        aliasDatabase.setAlias(bssid, alias);
      }
    }

    @Override
    public boolean isViewingSnapshot() {
      return snapshotName != null;
    }

    @Override
    public SharedPreferences getPreferences() {
      return preferences;
    }

    @Override
    public ColorAssigner getColorAssigner() {
      return colorAssigner;
    }

    @Override
    public ScanHistory getScanHistory() {
      return scanHistory;
    }

    @Override
    public DrawingBuffer getDrawingBuffer() {
      return drawingBuffer;
    }

    @Override
    public boolean isDebugMode() {
      return debugMode;
    }

    void closeAliasDatabase() {
      // The reference is left set after closing, and it is only called from onDestroy.
      if (aliasDatabase != null) {
        aliasDatabase.close();
      }
    }

    @Override
    public boolean isAliasEnabled() {
      // Aliases are enabled by default; a failed database open turns them off.
      return preferences.getBoolean(PREF_ENABLE_WIFI_AP_ALIASES, true);
    }

    @Override
    public void refreshCurrentView() {
      // currentView can be null before onCreate has selected a view.
      if (currentView != null) {
        currentView.refresh();
      }
    }
  }
}
