package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.BaseFragment;
import com.zenvovel.wifi.analyzer.views.ChannelGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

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
        app.randomOffset = randomOffset;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(4);
        return screen;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static BaseFragment currentView(MainScreen screen) {
        return (BaseFragment) screen.getFragmentManager().findFragmentById(R.id.Main_ContentView);
    }

    /**
     * @return how many pixels of the current view's snapshot have the network's colour
     */
    static int pixelsOf(MainScreen screen, String bssid) {
        WifiAccessPoint ap = WifiAccessPoint.findByBssid(
                screen.getHost().getScanHistory().getResults(), bssid);
        int color = screen.getHost().getColorAssigner().getColor(ap);
        Bitmap snapshot = currentView(screen).takeSnapshot();
        int count = 0;
        for (int x = 0; x < snapshot.getWidth(); x++) {
            for (int y = 0; y < snapshot.getHeight(); y++) {
                count += snapshot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    static final List<ScanResult> NETWORKS = Arrays.asList(
            ModelTest.scan("Home", "00:00:0c:11:22:33", "[WPA2-PSK-CCMP][ESS]", 2437, -45, 0, 0, 0),
            ModelTest.scan("Cafe", "00:03:93:aa:bb:cc", "[ESS]", 2412, -80, 0, 0, 0));

    @Test
    public void scanResultsReachTheChannelGraph() {
        MainScreen screen = start(8, NETWORKS);
        assertTrue(currentView(screen) instanceof ChannelGraphView);
        assertEquals(2, screen.getHost().getScanHistory().getResults().size());
        assertTrue(pixelsOf(screen, "00:00:0c:11:22:33") > 100);
        assertTrue(pixelsOf(screen, "00:03:93:aa:bb:cc") > 100);
    }

    @Test
    public void licenceCheckKeepsResultsOut() {
        MainScreen screen = start(0, NETWORKS);
        assertTrue(currentView(screen) instanceof ChannelGraphView);
        assertTrue(screen.getHost().getScanHistory().getResults().isEmpty());
    }
}
