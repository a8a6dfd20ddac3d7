/*
 * Robolectric runs the app's real application and one chosen activity, with optional fake scan
 * results, then captures the screen. start() does all its setup before the activity is built:
 * permissions, the mounted storage state and the WifiManager scan results. It then advances the
 * paused main looper so timers and posted work run before the window is drawn. readScanFile turns
 * the scan file into ScanResult objects for the shadow WifiManager. printTexts walks a view tree
 * and is called once for the activity window and once for a dialog that is still showing.
 */
package com.zenvovel.wifi.analyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android would: the real application, then one activity
 * (-Dactivity=Name, MainScreen by default). Wi-Fi scan results come from -Dscan=file, one network
 * a line: SSID,BSSID,capabilities,frequency,level[,channelWidth,centerFreq0,centerFreq1].
 * The user grants the location and storage permissions. After -Dseconds (default 5) of running,
 * the screen goes to target/screens/Name.png and its texts are printed, with those of a dialog
 * that shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These grants and the mounted state come before buildActivity, so permission or storage
        // checks made during create and resume already pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String scan = System.getProperty("scan");
        // If -Dscan is unset or empty, the shadow WifiManager's scan results are left as they are.
        if (scan != null && !scan.isEmpty()) {
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifiManager).setScanResults(readScanFile(new File(scan)));
        }

        String name = System.getProperty("activity", "MainScreen");
        // The name is looked up in this class's package, so "MainScreen" becomes
        // com.zenvovel.wifi.analyzer.MainScreen; a class that is not an Activity makes asSubclass
        // throw ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // decor view is laid out before it is drawn below.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // idleFor moves the main looper clock forward and runs every message due in that span;
        // -Dseconds must parse as a long, and "5" gives five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofSeconds(Long.parseLong(System.getProperty("seconds", "5"))));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which at the configured 360x640 dp and
        // xhdpi (2x) is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        // Creates target/screens, relative to the working directory, when it does not exist yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        printTexts(screen);
        // Only the most recent dialog is checked, and its texts print only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Splits on plain commas with no quoting, so an SSID must not contain a comma. SSID, BSSID and
     * capabilities are kept untrimmed, and numbers are trimmed before parsing. For example,
     * "Home,00:00:0c:11:22:33,[ESS],2437,-45" gives frequency 2437 and level -45 and leaves the
     * width fields untouched. A line with six or seven fields throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    static List<ScanResult> readScanFile(File file) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            ScanResult r = new ScanResult();
            r.SSID = f[0];
            r.BSSID = f[1];
            r.capabilities = f[2];
            r.frequency = Integer.parseInt(f[3].trim());
            r.level = Integer.parseInt(f[4].trim());
            if (f.length > 5) {
                r.channelWidth = Integer.parseInt(f[5].trim());
                r.centerFreq0 = Integer.parseInt(f[6].trim());
                r.centerFreq1 = Integer.parseInt(f[7].trim());
            }
            results.add(r);
        }
        return results;
    }

    private static void printTexts(View view) {
        // Returning here, before the children are visited, means an INVISIBLE or GONE view hides
        // its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, buttons included; an empty text prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
