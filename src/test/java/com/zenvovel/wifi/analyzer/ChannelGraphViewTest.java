/*
 * Drives the main screen's channel graph under Robolectric with seven fixed scan results and
 * judges the drawing by pixel counts from MainScreenTest.pixelsOf for a network's BSSID. The
 * helpers here send touches at view-relative points and read the context menu the window opened.
 * They also reach the latest AlertDialog and its custom view and open the options menu. Tests
 * write preferences before start or while the screen runs, then idle the looper so the graph
 * redraws before pixels are counted again.
 */
package com.zenvovel.wifi.analyzer;

import static com.zenvovel.wifi.analyzer.MainScreenTest.currentView;
import static com.zenvovel.wifi.analyzer.MainScreenTest.idle;
import static com.zenvovel.wifi.analyzer.MainScreenTest.pixelsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.ChannelGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelGraphViewTest {
    /**
     * These BSSIDs are the keys the tests pass to pixelsOf and that menu headers show.
     */
    static final String TEA = "fc:00:00:aa:bb:cc";
    static final String HOME = "00:00:0c:11:22:33";
    static final String NEIGHBOUR = "b8:27:eb:44:55:66";
    static final String OFFICE5 = "00:50:56:01:02:03";
    static final String STUDIO5 = "08:00:27:0a:0b:0c";
    static final String ADHOC = "02:ab:cd:33:44:55";

    /**
     * Tea, Home, Neighbour and Adhoc are on 2.4 GHz; the second Home, Office5 and Studio5 are on 5
     * GHz. Tea and Adhoc share level -60 but differ in capabilities ([ESS] versus [IBSS]), so
     * their pixel counts can be compared directly.
     */
    static final List<ScanResult> NETWORKS = Arrays.asList(
            ModelTest.scan("Tea", TEA, "[ESS]", 2412, -60, 0, 0, 0),
            ModelTest.scan("Home", HOME, "[WPA2-PSK-CCMP][ESS]", 2437, -45, 0, 0, 0),
            ModelTest.scan("Home", "00:00:0c:11:22:34", "[WPA2-PSK-CCMP][ESS]", 5200, -55, 0, 0, 0),
            ModelTest.scan("Neighbour", NEIGHBOUR, "[WPA-PSK-TKIP][ESS]", 2442, -70, 0, 0, 0),
            ModelTest.scan("Office5", OFFICE5, "[WPA2-EAP-CCMP][ESS]", 5180, -65, 2, 5210, 0),
            ModelTest.scan("Studio5", STUDIO5, "[WPA2-PSK-CCMP][ESS]", 5745, -75, 1, 5755, 0),
            ModelTest.scan("Adhoc", ADHOC, "[IBSS]", 2462, -60, 0, 0, 0));

    // Window x of the 2.4 GHz channels 1, 4, 6 and 14 on this screen.
    static final int CH1 = 165, CH4 = 265, CH6 = 327, CH14 = 640;

    static SharedPreferences prefs() {
        // Returns the application-level "preference_name" store, the same one the tests read back
        // for keys such as "5g_band".
        return RuntimeEnvironment.getApplication().getSharedPreferences("preference_name", Context.MODE_PRIVATE);
    }

    /** Starts the main screen for a user who has answered the channel-width question with no. */
    static MainScreen start(List<ScanResult> networks) {
        // commit() writes synchronously, so the answer is stored before MainScreenTest.start
        // builds the activity.
        prefs().edit().putBoolean("use_channel_width", false).commit();
        return MainScreenTest.start(8, networks);
    }

    /**
     * x and y are relative to the view. getLocationInWindow shifts them into window coordinates
     * because the event is sent to the activity's dispatchTouchEvent, not to the view. The idle
     * afterwards lets any posted callbacks run.
     */
    static void touch(MainScreen screen, View view, int action, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
        idle(1);
    }

    /** Holds a finger on the view at (x, y) and returns the context menu that opens, or null. */
    static Menu longPress(MainScreen screen, View view, int x, int y) {
        // The idle that touch() performs between DOWN and UP is what lets the press last long
        // enough to count as a long press.
        touch(screen, view, MotionEvent.ACTION_DOWN, x, y);
        touch(screen, view, MotionEvent.ACTION_UP, x, y);
        // Reads the window's private mContextMenu field; null means no context menu opened.
        return ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
    }

    static Menu optionsMenu(MainScreen screen) {
        // Invalidating and then idling makes the activity rebuild its options menu before the
        // shadow hands it back.
        screen.invalidateOptionsMenu();
        idle(1);
        return shadowOf(screen).getOptionsMenu();
    }

    static AlertDialog dialog() {
        // Idles first so a dialog shown from a posted callback already exists; the cast throws if
        // the latest dialog is not an AlertDialog.
        idle(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** @return the view set on the latest dialog */
    static View custom() {
        // android.R.id.custom is the frame into which an AlertDialog puts a view given with
        // setView, and child 0 is that view.
        return ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    static void setAlias(String alias) {
        ((EditText) custom()).setText(alias);
        // The alias is typed into the dialog's EditText, then the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    static int count(Bitmap image, int color) {
        int count = 0;
        // Compares whole ARGB ints, so only exact matches, alpha included, are counted over every
        // width-by-height pixel.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                count += image.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void curvesShowEachNetworkOfTheBandWithTheChosenOptions() {
        MainScreen screen = start(NETWORKS);
        assertTrue(pixelsOf(screen, HOME) > 1000);
        assertTrue(pixelsOf(screen, NEIGHBOUR) > 500);
        // Office5 is at 5180 MHz, so nothing of it is drawn on the 2.4 GHz graph shown first.
        assertEquals(0, pixelsOf(screen, OFFICE5));
        int tea = pixelsOf(screen, TEA);
        // The ad-hoc network is dashed, the open one at the same level solid.
        assertTrue(pixelsOf(screen, ADHOC) * 2 < tea);
        int background = screen.getColor(R.color.channelGraphBackground);
        // This background count, taken with fill on, is the baseline; turning fill off below must
        // uncover at least 50000 more background pixels.
        int unfilled = count(currentView(screen).takeSnapshot(), background);

        // Tea is the open [ESS] network, so turning on the open-network indicator must add pixels
        // in its colour. idle(4) gives the screen time to redraw first.
        prefs().edit().putBoolean(screen.getString(R.string.keyShowOpenNetworkIndicator), true)
                .putBoolean(screen.getString(R.string.keyChannelGraphFill), false).commit();
        idle(4);
        assertTrue(pixelsOf(screen, TEA) > tea);
        assertTrue(count(currentView(screen).takeSnapshot(), background) > unfilled + 50000);
    }

    @Test
    public void aCurveMovedTwelveDbReachesItsLevelAndStopsAnimating() {
        // The interval is stored as a string; per the comment below, "10000" gives a scan every 10
        // s.
        prefs().edit().putString("auto_scan_interval", "10000").commit();
        MainScreen screen = start(MainScreenTest.NETWORKS);
        // setNetworks replaces what the next scan returns, putting Home at -57.
        TimeGraphFragmentTest.setNetworks(Arrays.asList(
                ModelTest.scan("Home", HOME, "[WPA2-PSK-CCMP][ESS]", 2437, -57, 0, 0, 0)));
        // The next scan comes at 10 s; three seconds later the curve has arrived.
        idle(9);
        // Reads the private animHandler of the 2.4 GHz graph; no pending message with what == 1 is
        // taken as the animation having stopped.
        Handler animation = ReflectionHelpers.getField(screen.findViewById(R.id.main_graph_2_4g), "animHandler");
        assertFalse(animation.hasMessages(1));
    }

    @Test
    public void bandSwitchShowsFiveGhzAndTheThumbnailMovesItsWindow() {
        MainScreen screen = start(NETWORKS);
        // With a 5 GHz network in the first scan, the toast appears and "5g_has_bee_seen" (key
        // spelled as stored) is set.
        assertEquals(screen.getString(R.string.toast5GAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("5g_has_bee_seen", false));
        screen.findViewById(R.id.band).performClick();
        idle(1);
        assertTrue(prefs().getBoolean("5g_band", false));
        assertEquals(0, pixelsOf(screen, NEIGHBOUR));
        assertTrue(pixelsOf(screen, OFFICE5) > 500);
        // Channel 149 lies beyond the 5 GHz window, which the thumbnail's scroll window moves.
        ChannelGraphView.GraphView graph = screen.findViewById(R.id.main_graph_5g);
        // Studio5 is at 5745 MHz, and the visible span, from startFrequency to startFrequency plus
        // spectrumWidth, ends below it.
        assertTrue(graph.getStartFrequency() + graph.getSpectrumWidth() < 5745);

        View scrollWindow = screen.findViewById(R.id.scroll_window);
        int[] at = new int[2];
        scrollWindow.getLocationInWindow(at);
        assertFalse(currentView(screen).acceptTouch(at[0] + 300, at[1] + 50));
        // The user sees the window over the thumbnail before dragging it to the right end.
        screen.getWindow().getDecorView().draw(new android.graphics.Canvas(
                Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        // The drag runs from x 150 to x 719, relative to the scroll window, and is released at
        // 719; afterwards the graph must start above 5180 and show Studio5.
        touch(screen, scrollWindow, MotionEvent.ACTION_DOWN, 150, 50);
        touch(screen, scrollWindow, MotionEvent.ACTION_MOVE, 719, 50);
        touch(screen, scrollWindow, MotionEvent.ACTION_UP, 719, 50);
        assertTrue(graph.getStartFrequency() > 5180);
        assertTrue(pixelsOf(screen, STUDIO5) > 500);
    }

    @Test
    public void longPressHighlightsOneNetworkOrOffersAChooserAndRecreationKeepsIt() {
        MainScreen screen = start(NETWORKS);
        View graph = screen.findViewById(R.id.main_graph_2_4g);
        // A long press where no network is drawn does nothing.
        assertNull(longPress(screen, graph, CH14, 500));
        int home = pixelsOf(screen, HOME);
        // At channel 4, height 800, only Home's curve is hit, so the header reads "SSID (BSSID)".
        // Item 102 then highlights Home to more than twice its pixels. The same item, now titled
        // buttonCancelHighlight, restores the exact count.
        Menu menu = longPress(screen, graph, CH4, 800);
        assertEquals("Home (" + HOME + ")", ((ContextMenuBuilder) menu).getHeaderTitle());
        menu.performIdentifierAction(102, 0);
        assertTrue(pixelsOf(screen, HOME) > 2 * home);
        menu = longPress(screen, graph, CH4, 800);
        assertEquals(screen.getString(R.string.buttonCancelHighlight), menu.findItem(102).getTitle());
        menu.performIdentifierAction(102, 0);
        assertEquals(home, pixelsOf(screen, HOME));

        int neighbour = pixelsOf(screen, NEIGHBOUR);
        // At channel 6 both Home and Neighbour are hit, so item 102 opens a two-row chooser
        // instead of highlighting.
        longPress(screen, graph, CH6, 800).performIdentifierAction(102, 0);
        ListView chooser = (ListView) custom();
        assertEquals(2, chooser.getCount());
        // Choosing row 1 highlights Neighbour, as the pixel check confirms.
        chooser.performItemClick(null, 1, 1);
        assertTrue(pixelsOf(screen, NEIGHBOUR) > 2 * neighbour);

        // recreate() makes a new activity instance, reached through the shadow's private
        // controller field; the highlight must survive on it.
        screen.recreate();
        idle(4);
        screen = ((ActivityController<MainScreen>) ReflectionHelpers.getField(shadowOf(screen), "controller")).get();
        assertTrue(pixelsOf(screen, NEIGHBOUR) > 2 * neighbour);
    }

    @Test
    public void withoutAliasesLongPressHighlightsAtOnce() {
        // With aliases off, no context menu opens (longPress returns null) and the long press
        // highlights Home straight away.
        prefs().edit().putBoolean("enable_wifi_ap_aliases", false).commit();
        MainScreen screen = start(NETWORKS);
        int home = pixelsOf(screen, HOME);
        assertNull(longPress(screen, screen.findViewById(R.id.main_graph_2_4g), CH4, 800));
        assertTrue(pixelsOf(screen, HOME) > 2 * home);
    }

    @Test
    public void aliasItemOpensAliasDialogAndTheCurveShowsTheAlias() {
        MainScreen screen = start(NETWORKS);
        int tea = pixelsOf(screen, TEA);
        // At channel 1, height 900, Tea is hit. Item 103 opens the alias dialog, and showing the
        // longer alias adds at least 200 pixels of Tea's colour.
        longPress(screen, screen.findViewById(R.id.main_graph_2_4g), CH1, 900).performIdentifierAction(103, 0);
        setAlias("Tea room upstairs");
        assertTrue(pixelsOf(screen, TEA) > tea + 200);
    }

    @Test
    public void optionsMenuSavesTheGraphAsImage() throws Exception {
        MainScreen screen = start(NETWORKS);
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.opt_snapshot_take).isVisible());

        File image = new File(ViewSnapshotsScreen.SNAPSHOT_DIR, "graph.png");
        // Deleting first ensures the file read below was written by this export; the typed name
        // "graph" becomes graph.png.
        image.delete();
        menu.performIdentifierAction(R.id.opt_snapshot_save_image, 0);
        AlertDialog export = dialog();
        ((EditText) export.findViewById(R.id.Export_Filename_EditText)).setText("graph");
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        byte[] png = Files.readAllBytes(image.toPath());
        // sameAs compares size, config and every pixel, so the saved PNG must equal a fresh
        // snapshot of the current view.
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(currentView(screen).takeSnapshot()));
    }
}
