/*
 * Robolectric tests for the time graph view and for the ScanHistory it draws from. The static
 * helpers start MainScreen with a scan list and switch views by tapping an icon. They also swap
 * the shadow WifiManager's scan results between scans, tap dialog rows by label prefix and rebuild
 * the activity from saved state. The tests cover a graph that keeps drawing while networks vanish,
 * label selection and filtering that outlive recreation, and the shift-and-purge rules of the
 * level histories.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.primitives.Ints;
import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.TimeGraphFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeGraphFragmentTest {
    /**
     * BSSID whose graph line is measured in pixels and which is named Home in the label tests.
     */
    static final String HOME = "00:00:0c:11:22:33";

    /**
     * Starts the main screen with the networks and taps the view's icon.
     */
    static MainScreen show(List<ScanResult> networks, int iconId) {
        MainScreen screen = MainScreenTest.start(8, networks);
        // The idle afterwards lets the switched-in view process its queued work before callers
        // inspect it.
        screen.findViewById(iconId).performClick();
        MainScreenTest.idle(2);
        return screen;
    }

    static void setNetworks(List<ScanResult> networks) {
        // Only later scans see the new list, so callers must idle before the screen reflects it.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
    }

    /**
     * Taps the row of the latest dialog (a list, a picker or a context menu) that starts with text.
     */
    static void choose(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List-style dialogs expose getListView(); dialogs built on a custom view carry their
        // ListView as the first child of android.R.id.custom instead.
        ListView list = dialog.getListView() != null ? dialog.getListView()
                : (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows that are not plain TextViews fall back to the adapter item's string form.
            String label = row instanceof TextView ? ((TextView) row).getText().toString()
                    : String.valueOf(list.getAdapter().getItem(i));
            // Prefix match with the first hit winning, so callers can pass a formatted label or
            // just its start.
            if (label.startsWith(text)) {
                list.performItemClick(row, i, i);
                MainScreenTest.idle(1);
                return;
            }
        }
        // Failing loudly here stops a missing menu entry from surfacing later as an unrelated
        // assertion.
        throw new AssertionError("no row " + text);
    }

    /**
     * Recreates the screen the way Android does on rotation.
     */
    static MainScreen recreate(MainScreen screen) {
        Instrumentation instrumentation = new Instrumentation();
        Bundle state = new Bundle();
        // Pausing before saving follows the order Android uses, and the new activity is set up
        // from that bundle as on a rotation.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnSaveInstanceState(screen, state);
        return Robolectric.buildActivity(MainScreen.class).setup(state).get();
    }

    private static int[] levels(MainScreen screen, String bssid) {
        ScanHistory history = screen.getHost().getScanHistory();
        // getResults() and getLevelHistories() are read as parallel lists, so the access point's
        // index in one selects its history in the other.
        return history.getLevelHistories().get(history.getResults()
                .indexOf(WifiAccessPoint.findByBssid(history.getResults(), bssid)));
    }

    @Test
    public void historyKeepsMovingWhileShown() {
        MainScreen screen = show(MainScreenTest.NETWORKS, R.id.Main_Icon_TimeGraph);
        assertTrue(MainScreenTest.currentView(screen) instanceof TimeGraphFragment);
        // Pixel count of Home's line before the scan list shrinks; it must grow as the graph keeps
        // drawing on later scans.
        int line = MainScreenTest.pixelsOf(screen, HOME);
        setNetworks(MainScreenTest.NETWORKS.subList(0, 1));
        MainScreenTest.idle(6);
        assertTrue(MainScreenTest.pixelsOf(screen, HOME) > line);
        int[] cafe = levels(screen, "00:03:93:aa:bb:cc");
        assertTrue(Ints.contains(cafe, -80));
        // Index 29 is the newest slot, and -100 marks a scan in which Cafe was absent, while the
        // earlier -80 shows it was once seen.
        assertEquals(-100, cafe[29]);
    }

    @Test
    public void labelsSelectAndFilterAndSurviveRecreation() {
        MainScreen screen = show(MainScreenTest.NETWORKS, R.id.Main_Icon_TimeGraph);
        ViewGroup labels = (ViewGroup) screen.findViewById(R.id.TimeGraph_APLayout);
        assertEquals(2, labels.getChildCount());
        // Tapping a label selects it, and that selection is checked again after recreation.
        labels.getChildAt(1).performClick();
        assertEquals(R.drawable.ap_selector_bg_hilighted,
                shadowOf(labels.getChildAt(1).getBackground()).getCreatedFromResId());
        // Both nine-patch backgrounds pad the text by 6 dp (12 px here) on each side.
        for (int i = 0; i < 2; i++) {
            View label = labels.getChildAt(i);
            assertEquals(24, label.getPaddingLeft() + label.getPaddingRight());
        }

        // Rebuilds the options menu so the filter item reflects the time graph now shown.
        screen.invalidateOptionsMenu();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.opt_filter).isVisible());
        shadowOf(screen).clickMenuItem(R.id.opt_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) ((ViewGroup) filter.findViewById(android.R.id.custom)).getChildAt(0))
                .setItemChecked(0, true);
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle(1);
        assertEquals(1, labels.getChildCount());
        assertEquals("Cafe", ((TextView) labels.getChildAt(0)).getText().toString());

        // A long press on the panel opens the context menu whose Show all entry lifts the filter.
        screen.findViewById(R.id.TimeGraph_APPanel).performLongClick();
        choose(screen.getString(R.string.contextMenuShowAll));
        assertEquals(2, labels.getChildCount());
        labels.getChildAt(1).performLongClick();
        choose(screen.getString(R.string.formatCxtMenuShowThisOnly, "Home"));

        // After rotation Home must still be the only label and still highlighted, so both the
        // filter and the selection live in saved state.
        labels = (ViewGroup) recreate(screen).findViewById(R.id.TimeGraph_APLayout);
        assertEquals(1, labels.getChildCount());
        assertEquals("Home", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.ap_selector_bg_hilighted,
                shadowOf(labels.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void historyShiftsMarksMissingAndPurges() {
        ScanHistory history = new ScanHistory();
        WifiAccessPoint a = ModelTest.ap("aa:00:00:00:00:01", 2412, -50);
        WifiAccessPoint b = ModelTest.ap("aa:00:00:00:00:02", 2437, -70);
        history.updateResults(Arrays.asList(a, b));
        history.updateResults(Arrays.asList(a));
        // Expected history for b: 255 in slots never written, -70 from the first scan one slot
        // from the end, and -100 in the newest slot for the scan without b.
        int[] expected = new int[30];
        Arrays.fill(expected, 255);
        expected[28] = -70;
        expected[29] = -100;
        assertArrayEquals(expected, history.getLevelHistories().get(1));
        // Each scan shifts b's -70 one slot left; after these 28, b has missed 29 scans and the
        // -70 sits at index 0, so b is still kept.
        for (int i = 0; i < 28; i++) {
            history.updateResults(Arrays.asList(a));
        }
        assertEquals(2, history.getResults().size());
        // This scan pushes the -70 out, leaving b only -100 readings, and b is purged from both
        // lists.
        history.updateResults(Arrays.asList(a));
        assertEquals(Arrays.asList(a), history.getResults());
        // a was seen in all 31 scans, so even its oldest slot holds -50.
        assertEquals(-50, history.getLevelHistories().get(0)[0]);
    }
}
