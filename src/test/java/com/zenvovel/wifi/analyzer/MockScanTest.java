/*
 * Covers the hidden debug mode and the mock-scan feature. Entering a code as a snapshot name turns
 * debug on, which reveals a debug menu whose items are then exercised one by one. Mocks are
 * entered on a setup screen that validates its fields. A config dialog then picks which mocks are
 * active, and the scan history shows whether only mocks or mocks plus real scans are reported and
 * that mock levels drift. The last test drives MockScanController directly to check delivery count
 * and the size of each drift.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MockScanTest {
    /**
     * The first mock's BSSID, reused both when adding it and when reading its level history.
     */
    static final String MOCK_A = "02:00:00:00:00:01";

    static Menu menu(MainScreen screen) {
        // The PopupMenu only supplies an empty Menu. Running the activity's own create and prepare
        // callbacks makes item visibility and checked state follow the current preferences.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static SetupMocksScreen setup(MainScreen screen) {
        // The setup screen is reached through the intent the menu item starts, so the test sees
        // the same extras the app would pass.
        shadowOf(screen).clickMenuItem(R.id.opt_debug_setup_mocks);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The main screen is paused as it would be when the setup screen comes to the front.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        return Robolectric.buildActivity(SetupMocksScreen.class, intent).setup().get();
    }

    /** Fills the fields in screen order and taps Add. */
    static String add(SetupMocksScreen setup, String... fields) {
        // The ids are listed in the same order as the fields argument. Passing fewer values leaves
        // the remaining fields untouched, and passing more than seven throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.ssid, R.id.bssid, R.id.frequency, R.id.security, R.id.centerFreq0,
                R.id.centerFreq1, R.id.channelWidth};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) setup.findViewById(ids[i])).setText(fields[i]);
        }
        setup.findViewById(R.id.add).performClick();
        // The returned text is the latest toast, which is where validation errors appear.
        return SnapshotTest.toast();
    }

    /** Newest last; 255 = not yet seen. */
    static int[] levels(MainScreen screen, String bssid) {
        ScanHistory history = screen.getHost().getScanHistory();
        // Results and level histories are parallel lists, so the index found in one selects the
        // history in the other. A BSSID that is not in the results yields null.
        int i = history.getResults().indexOf(WifiAccessPoint.findByBssid(history.getResults(), bssid));
        return i < 0 ? null : history.getLevelHistories().get(i);
    }

    @Test
    public void debugCodeAndDebugMenuItems() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        // Debug is off at start, so its menu is hidden.
        assertFalse(menu(screen).findItem(R.id.opt_debug).isVisible());
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_save_image);
        // Typed as a snapshot name, this code switches on debugging instead of saving an image, so
        // no file with that name appears.
        SnapshotTest.answer("*#dbg#");
        assertEquals("debugging...", SnapshotTest.toast());
        assertFalse(new File(SnapshotTest.DIR, "*#dbg#.png").exists());
        assertTrue(screen.getHost().getPreferences().getBoolean("debug", false));
        assertTrue(menu(screen).findItem(R.id.opt_debug).isVisible());

        // No crash handler (which would exit) is installed: the exception reaches the caller.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> shadowOf(screen).clickMenuItem(R.id.opt_debug_test_exception));
        assertEquals("I'm just a little dog, my name is Max!", e.getMessage());

        shadowOf(screen).clickMenuItem(R.id.opt_debug_show_color_records);
        ListView records = (ListView) shadowOf(SnapshotTest.dialog()).getView();
        // The first colour-record row names Home, one of the networks the screen started with.
        assertTrue(SnapshotTest.texts(records.getAdapter().getView(0, null, records)).contains("Home"));

        shadowOf(screen).clickMenuItem(R.id.opt_debug_cache_stats);
        AlertDialog stats = SnapshotTest.dialog();
        // The looper runs so the statistics message is filled in before it is read.
        MainScreenTest.idle(4);
        assertTrue(shadowOf(stats).getMessage().toString().startsWith("ScanResult Cache: CacheStats{"));

        // Each of these items is a checkable toggle; after one click each reads as checked, and
        // its effect is asserted just below.
        for (int id : new int[] {R.id.opt_debug_test_ad, R.id.opt_debug_test_distance,
                R.id.opt_debug_test_drawing_buffer_out_of_memory_error}) {
            shadowOf(screen).clickMenuItem(id);
            assertTrue(menu(screen).findItem(id).isChecked());
        }
        assertTrue(screen.getHost().getPreferences().getBoolean("test_ad", false));
        assertTrue(AnalyzerApp.isTestDistance());
        assertTrue(screen.getHost().getDrawingBuffer().isFailOnAlloc());

        shadowOf(screen).clickMenuItem(R.id.opt_debug_mocks_config);
        // With no mocking active, the config item only toasts and starts the setup screen.
        assertEquals("Not mocking!", SnapshotTest.toast());
        assertEquals(SetupMocksScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.opt_debug_stop_debug);
        assertFalse(screen.getHost().getPreferences().getBoolean("debug", true));
        assertFalse(menu(screen).findItem(R.id.opt_debug).isVisible());
        // clickMenuItem reaches this item even though the debug menu is now hidden. It sets its
        // preference, toasts and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.opt_debug_incompatible_packages);
        assertTrue(SnapshotTest.toast().startsWith("Debug on"));
        assertTrue(screen.getHost().getPreferences().getBoolean("debug_incompatible_packages", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mocksAreSetUpAndTheirLevelsDrift() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_save_image);
        SnapshotTest.answer("*#dbg#");
        SetupMocksScreen setup = setup(screen);
        // Submitting with every field empty fails first on the BSSID.
        assertEquals("BSSID can't be null", add(setup));
        // A frequency of 0 is rejected, with a message that starts with the field name.
        assertTrue(add(setup, "MockA", MOCK_A, "0", "[ESS]", "0", "0", "0").startsWith("Frequency: "));
        // A width value of 5 is rejected the same way, even though the frequency is now valid.
        assertTrue(add(setup, "MockA", MOCK_A, "2437", "[ESS]", "0", "0", "5").startsWith("ChannelWidth: "));
        add(setup, "MockA", MOCK_A, "2437", "[ESS]", "0", "0", "0");
        add(setup, "MockB", "02:00:00:00:00:02", "5180", "[WPA2-PSK-CCMP][ESS]", "5210", "0", "2");
        ListView list = setup.getListView();
        MainScreenTest.idle(1);
        // The row for the second mock shows its frequency, channel and segment text; idling first
        // lets the list lay out its children.
        assertTrue(SnapshotTest.texts(list.getChildAt(1)).contains("5180 MHz(CH 36 5G, [segments:5210+0@2 MHz])"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Tapping a row loads that mock back into the form, which is why its centre frequency
        // reappears.
        assertEquals("5210", ((EditText) setup.findViewById(R.id.centerFreq0)).getText().toString());
        // An empty SSID with only a BSSID is accepted, giving a third row.
        add(setup, "", "02:00:00:00:00:03");
        assertEquals(3, list.getCount());
        // A long click on a row deletes that mock.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertEquals(2, list.getCount());
        setup.findViewById(R.id.mock).performClick();
        assertTrue(setup.isFinishing());
        SnapshotTest.back(screen, setup);

        // Only the checked network is mocked, and only mocks are reported.
        AlertDialog config = SnapshotTest.dialog();
        // After returning, the config dialog lists both saved mocks. Only the first is checked
        // before confirming.
        assertEquals(2, config.getListView().getCount());
        shadowOf(config.getListView()).performItemClick(0);
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle(60);
        assertNull(levels(screen, "02:00:00:00:00:02"));
        // -100 is the level recorded for a known network that is missing from the newest scan,
        // which is slot 29.
        assertEquals(-100, levels(screen, SnapshotTest.HOME)[29]);
        Set<Integer> seen = new HashSet<>();
        for (int level : levels(screen, MOCK_A)) {
            seen.add(level);
        }
        // More than two distinct values across MockA's history show that its level keeps changing
        // between scans.
        assertTrue(seen.size() > 2);
        // Recreation keeps the mocks and which of them is on.
        screen = recreatedWithMocks(screen, 1);

        // The saved mocks come back; "Wi-Fi mock" adds them to the real scans.
        setup = setup(screen);
        assertEquals(2, setup.getListView().getCount());
        // This button starts mocking with real scans included rather than mocks alone.
        setup.findViewById(R.id.wifi_mock).performClick();
        SnapshotTest.back(screen, setup);
        SnapshotTest.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreenTest.idle(4);
        // Home again reports its real -45 dBm, and the second mock now appears with a level above
        // -90.
        assertEquals(-45, levels(screen, SnapshotTest.HOME)[29]);
        assertTrue(levels(screen, "02:00:00:00:00:02")[29] > -90);
        recreatedWithMocks(screen, 2);
    }

    /**
     * Recreates the screen, then reopens the mock config. It checks that both mocks were kept and
     * that the given number of them are checked.
     */
    private static MainScreen recreatedWithMocks(MainScreen screen, int enabled) {
        screen = TimeGraphFragmentTest.recreate(screen);
        shadowOf(screen).clickMenuItem(R.id.opt_debug_mocks_config);
        MainScreenTest.idle(1);
        assertEquals(2, SnapshotTest.dialog().getListView().getCount());
        assertEquals(enabled, SnapshotTest.dialog().getListView().getCheckedItemCount());
        return screen;
    }

    @Test
    public void mockLevelsStartDisabledAndDriftByAtMost10() {
        // One access point at -100 dBm on 2412 MHz.
        List<WifiAccessPoint> aps = Arrays.asList(ModelTest.ap("0c:00:00:00:00:01", 2412, -100));
        // The controller gets its own list, but that list holds the same access point object, so
        // level changes are visible through aps.
        MockScanController controller = new MockScanController(new ArrayList<>(aps));
        List<Integer> calls = new ArrayList<>();
        ScanController.ScanListener listener = new ScanController.ScanListener() {
            public void onResults(ArrayList<WifiAccessPoint> results, boolean spotty) {
                calls.add(results.size());
            }

            public void onError(int msg) {
            }
        };
        // Set again when a viewed snapshot is renamed while mocking: still one delivery a scan.
        controller.setListener(listener);
        controller.setListener(listener);
        controller.startScan();
        MainScreenTest.idle(1);
        // A single delivery with zero results shows that mocks start disabled.
        assertEquals(Arrays.asList(0), calls);
        int level = aps.get(0).getLevel();
        // Even before mocking is enabled, the starting level has already been moved into -79 to
        // -41.
        assertTrue(level >= -79 && level <= -41);

        MockScanGenerator.createConfigDialog(Robolectric.buildActivity(Activity.class).setup().get(),
                controller.getMockGenerator()).show();
        // After the dialog's negative button is clicked, nextScanResults returns the list as given
        // on each call.
        SnapshotTest.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreenTest.idle(1);
        Set<Integer> seen = new HashSet<>();
        // level is refreshed at the end of each pass, so every scan is compared with the one
        // before it.
        for (int scan = 0; scan < 100; scan++, level = aps.get(0).getLevel()) {
            assertEquals(aps, controller.getMockGenerator().nextScanResults());
            assertTrue(Math.abs(aps.get(0).getLevel() - level) <= 10);
            seen.add(level);
        }
        // Across 100 scans, the level took more than three distinct values without ever jumping
        // more than 10 dB at a time.
        assertTrue(seen.size() > 3);
    }
}
