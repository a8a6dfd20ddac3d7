/*
 * Tests how snapshots are saved, browsed, viewed, sent, renamed and deleted, and how the CSV
 * format round-trips. Snapshots are files in ViewSnapshotsScreen.SNAPSHOT_DIR, and the @Before
 * method empties that directory so each test starts with none. MainScreen saves through its menu
 * and a name dialog. The browser activity lists the directory on a separate thread that listed
 * waits for. back() hands the browser's result code and intent to MainScreen and then resumes it.
 * Rows are found by the text of their TextViews, and read returns the access-point list the
 * browser puts in its result intent.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SnapshotTest {
    /**
     * The address of the network whose drawn pixels are counted. The viewing test drops it from
     * the live scan, so only a snapshot can draw it.
     */
    static final String HOME = "00:00:0c:11:22:33";
    static final File DIR = ViewSnapshotsScreen.SNAPSHOT_DIR;

    @Before
    public void noSnapshotsYet() {
        // listFiles returns null when the directory does not exist yet, so the null test lets the
        // first run pass. Only entries directly in the directory are deleted.
        File[] files = DIR.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void ok() {
        // Clicks OK on whatever AlertDialog is newest, so callers must make sure the dialog they
        // mean is the latest one.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle(1);
    }

    /** Types the name into the name dialog and presses OK. */
    static void answer(String name) {
        ((EditText) dialog().findViewById(R.id.Export_Filename_EditText)).setText(name);
        ok();
    }

    /** Waits for the listing thread. */
    static ViewSnapshotsScreen listed(ViewSnapshotsScreen browser) throws InterruptedException {
        // Polls up to 200 times at 10 ms each, about two seconds, while the progress bar is shown,
        // with an idle(0) step between sleeps. The loop ends without failing, and one more idle
        // step follows.
        for (int i = 0; i < 200 && browser.findViewById(R.id.ViewSnapshots_ProgressBar).isShown(); i++) {
            Thread.sleep(10);
            MainScreenTest.idle(0);
        }
        MainScreenTest.idle(1);
        return browser;
    }

    /** Opens the snapshot browser from the menu; MainScreen pauses meanwhile. */
    static ViewSnapshotsScreen browse(MainScreen screen, int item) throws InterruptedException {
        shadowOf(screen).clickMenuItem(item);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Pausing MainScreen by hand gives it the order a real launch would: paused while the
        // browser is on top, then resumed in back().
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        return listed(Robolectric.buildActivity(ViewSnapshotsScreen.class, intent).setup().get());
    }

    /** Hands the browser's result back to MainScreen, which resumes. */
    static void back(MainScreen screen, Activity browser) {
        // The result is delivered before the resume, the order a returning activity sees. The
        // request intent is built fresh and names only the browser's class.
        shadowOf(screen).receiveResult(new Intent(screen, browser.getClass()),
                shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
        MainScreenTest.idle(1);
    }

    static View row(ViewSnapshotsScreen browser, String name) {
        ListView list = browser.getListView();
        // Only children currently laid out are searched, so a row scrolled off screen is not
        // found. Matching on the name plus a space keeps "b" from matching a row named "both".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name + " ")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static void click(ViewSnapshotsScreen browser, String name) {
        ListView list = browser.getListView();
        // The row is looked up twice, once as the clicked view and once to get its adapter
        // position.
        list.performItemClick(row(browser, name), list.getPositionForView(row(browser, name)), 0);
    }

    static void open(MainScreen screen, String name) throws InterruptedException {
        ViewSnapshotsScreen browser = browse(screen, R.id.opt_snapshot_view);
        click(browser, name);
        back(screen, browser);
    }

    /** Long-presses the row and picks the context menu entry (View, Send, Rename, Delete). */
    static void longPress(ViewSnapshotsScreen browser, String name, int entry) {
        // The context menu appears as the latest AlertDialog, and its item list is clicked by
        // index.
        browser.getListView().showContextMenuForChild(row(browser, name));
        shadowOf(dialog()).clickOnItem(entry);
        MainScreenTest.idle(1);
    }

    /**
     * Depth-first walk where each TextView's text is followed by one space, so a row reads for
     * example "both CSV ...".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void savingScanResultsAndTheView() throws Exception {
        MainScreen screen = MainScreenTest.start(0, MainScreenTest.NETWORKS);
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
        // The first take finds nothing to export and shows a toast instead of asking for a name.
        assertEquals(screen.getString(R.string.toastNothingToExport), toast());
        ((WifiAnalyzerApp) screen.getApplication()).randomOffset = 8;
        // After randomOffset is set to 8 and four idle steps, the next take has data and opens the
        // name dialog.
        MainScreenTest.idle(4);

        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
        String stamp = ((EditText) dialog().findViewById(R.id.Export_Filename_EditText)).getHint().toString();
        // The hint is a timestamp of year, month, day and six more digits. An empty answer saves
        // under the hint, and that CSV has two lines.
        assertTrue(stamp, stamp.matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}"));
        answer("");
        assertEquals("Saved", toast());
        assertEquals(2, Files.readAllLines(new File(DIR, stamp + ".csv").toPath()).size());
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
        answer(stamp);
        // Reusing an existing name does not overwrite: the toast reports a different name that
        // begins with the stamp.
        assertTrue(toast(), toast().startsWith("Saved as " + stamp));

        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_save_image);
        answer("graph");
        assertEquals("Saved", toast());
        byte[] png = Files.readAllBytes(new File(DIR, "graph.png").toPath());
        // The saved PNG is as wide as the bitmap the current view's takeSnapshot gives.
        assertEquals(MainScreenTest.currentView(screen).takeSnapshot().getWidth(),
                BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // The list gives no picture, so nothing is asked.
        screen.findViewById(R.id.Main_Icon_AccessPoint).performClick();
        AlertDialog last = dialog();
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_save_image);
        // No new dialog opened, since the newest dialog is still the same object. The directory
        // holds the two CSVs and graph.png.
        assertTrue(last == dialog());
        assertEquals(3, DIR.list().length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
        answer("x");
        assertEquals("Could not save: " + screen.getString(R.string.SDCardUnavailable), toast());
        // With storage unmounted the save fails with the SD-card message, and a new name dialog is
        // shown again.
        assertTrue(last != dialog() && dialog().isShowing());
    }

    @Test
    public void viewingASnapshotAndStoppingIt() throws Exception {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
        answer("both");
        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_save_image);
        answer("graph");
        // Home goes out of range.
        shadowOf((WifiManager) screen.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(MainScreenTest.NETWORKS.subList(1, 2));
        MainScreenTest.idle(4);
        // No pixels for HOME once it leaves the live scan, which sets up the check that the
        // snapshot brings it back.
        assertEquals(0, MainScreenTest.pixelsOf(screen, HOME));

        ViewSnapshotsScreen browser = browse(screen, R.id.opt_snapshot_view);
        // Rows list the name and then the type, CSV or PNG.
        assertTrue(texts(row(browser, "both")).startsWith("both CSV "));
        assertTrue(texts(row(browser, "graph")).startsWith("graph PNG "));
        click(browser, "both");
        back(screen, browser);
        TextView text = screen.findViewById(R.id.Main_Viewing_Snapshot);
        assertEquals(screen.getString(R.string.formatViewingSnapshot, "both"), text.getText().toString());
        // While a snapshot is in view, the time-graph icon is gone. After nine idle steps HOME is
        // drawn again from the snapshot with over 100 pixels, and the access-point list shows
        // "Home".
        assertEquals(View.GONE, screen.findViewById(R.id.Main_Icon_TimeGraph).getVisibility());
        MainScreenTest.idle(9);
        assertTrue(MainScreenTest.pixelsOf(screen, HOME) > 100);
        screen.findViewById(R.id.Main_Icon_AccessPoint).performClick();
        MainScreenTest.idle(1);
        assertTrue(texts(MainScreenTest.currentView(screen).getView()).contains("Home"));

        // Viewing is stopped three ways in turn: tapping the banner, the back key (which onKeyDown
        // consumes by returning true), and the stop menu item.
        text.performClick();
        assertEquals(screen.getString(R.string.toastStoppingViewingSnapshot), toast());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Main_Icon_TimeGraph).getVisibility());
        open(screen, "both");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.getHost().isViewingSnapshot());
        open(screen, "both");
        shadowOf(screen).clickMenuItem(R.id.opt_stop_viewing_snapshot);
        assertFalse(screen.getHost().isViewingSnapshot());
        MainScreenTest.idle(4);
        // Back on live data, four idle steps leave exactly one result in the scan history.
        assertEquals(1, screen.getHost().getScanHistory().getResults().size());

        // The time graph can't show a snapshot: only pictures are offered.
        screen.findViewById(R.id.Main_Icon_TimeGraph).performClick();
        browser = browse(screen, R.id.opt_snapshot_view);
        // With the time graph shown, the browser lists only the picture.
        assertEquals(1, browser.getListView().getCount());
        click(browser, "graph");
        // Clicking a PNG does not return to MainScreen; it starts an ACTION_VIEW intent of type
        // image/png on the file.
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/graph.png"));
    }

    @Test
    public void sendingRenamingAndDeleting() throws Exception {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        for (String name : new String[] {"a", "b"}) {
            shadowOf(screen).clickMenuItem(R.id.opt_snapshot_take);
            answer(name);
        }
        // Snapshot "a" is put in view first, so the renames and deletes below can be checked
        // against the snapshot being viewed.
        open(screen, "a");
        ViewSnapshotsScreen browser = browse(screen, R.id.opt_select_snapshot);
        longPress(browser, "b", 1);
        // The Send entry starts an intent that wraps, in EXTRA_INTENT, a message/rfc822 send whose
        // stream is b.csv.
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/b.csv"));

        longPress(browser, "b", 2);
        answer("a");
        // Renaming onto another existing name is refused with a toast.
        assertEquals(screen.getString(R.string.toastAlreadyExists), toast());
        answer("b");
        // Answering with the snapshot's own name closes the dialog without renaming; the rename to
        // "c" that follows leaves a.csv and c.csv.
        assertFalse(dialog().isShowing());
        longPress(browser, "b", 2);
        answer("c");
        assertEquals("[a.csv, c.csv]", new TreeSet<>(Arrays.asList(DIR.list())).toString());
        browser.finish();
        back(screen, browser);
        // Renaming another snapshot leaves the one in view.
        assertTrue(screen.getHost().isViewingSnapshot());

        browser = browse(screen, R.id.opt_select_snapshot);
        longPress(browser, "a", 3);
        // Delete asks for confirmation in a dialog titled with the snapshot name.
        assertEquals("a", shadowOf(dialog()).getTitle().toString());
        ok();
        assertEquals("[c.csv]", Arrays.toString(DIR.list()));
        browser.finish();
        back(screen, browser);
        // Deleting the snapshot in view stops viewing once MainScreen gets the result back, and
        // renamedNames is empty afterwards.
        assertFalse(screen.getHost().isViewingSnapshot());
        assertTrue(ViewSnapshotsScreen.renamedNames.isEmpty());

        browser = browse(screen, R.id.opt_snapshot_view);
        // The file is removed while the browser still lists it, so the delete fails and reports
        // toastDeleteFailed.
        new File(DIR, "c.csv").delete();
        longPress(browser, "c", 3);
        ok();
        assertEquals(screen.getString(R.string.toastDeleteFailed), toast());
    }

    @Test
    public void csvRoundTripsAndOlderLinesAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants read permission and mounts storage itself, since this test opens the browser
        // directly without MainScreen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three access points cover an SSID with a quote and a comma, an 80+80 MHz channel
        // with both centre frequencies, and an empty SSID.
        ArrayList<WifiAccessPoint> aps = WifiAccessPoint.fromScanResults(Arrays.asList(
                ModelTest.scan("Caf\"e, 2", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2412, -41, 1, 2422, 0),
                ModelTest.scan("Wide", "0a:00:00:00:00:02", "[ESS]", 5180, -67, 4, 5210, 5530),
                ModelTest.scan("", "0a:00:00:00:00:03", "[ESS]", 5500, -80, 3, 5570, 0)));
        String written = aps.toString();
        // writeSnapshotCsv returns the name it saved under. Lines end in CRLF, the SSID is quoted,
        // and values carry their units and labels, such as Channel 36 for 5180 MHz.
        assertEquals("rt", ViewSnapshotsScreen.writeSnapshotCsv(app, "rt", aps));
        assertTrue(new String(Files.readAllBytes(new File(DIR, "rt.csv").toPath()), StandardCharsets.UTF_8)
                .contains("\r\n\"Wide\",0a:00:00:00:00:02,[ESS],5180 MHz,Channel 36,-67 dBm,"
                        + "CenterFreq0 5210 MHz,CenterFreq1 5530 MHz,ChannelWidth 80+80 MHz\r\n"));
        // Reading builds the same objects again: change them so that reading must set every field.
        for (int i = 0; i < 3; i++) {
            ModelTest.ap("0a:00:00:00:00:0" + (i + 1), 2437, -90);
        }
        // The list read back prints the same as the list written before the objects were changed.
        assertEquals(written, read("rt").toString());

        Files.write(new File(DIR, "old.csv").toPath(),
                "\"Old\",0a:00:00:00:00:04,[ESS],2462 MHz,Channel 11,-70 dBm\r\n".getBytes(StandardCharsets.UTF_8));
        // A line in the older six-field format still reads, with centre frequencies 0 and a 20 MHz
        // channel width.
        assertTrue(read("old").toString().contains("mSSID=Old, mCapabilities=[ESS], mFrequency=2462, "
                + "mCenterFreq0=0, mCenterFreq1=0, mChannelWidth=20 MHz, mLevel=-70,"));

        Files.write(new File(DIR, "bad.csv").toPath(), "Old,0a,2462,-70\r\n".getBytes(StandardCharsets.UTF_8));
        // A line with too few fields gives no result intent, so read returns null.
        assertEquals(null, read("bad"));
    }

    /** Opens the snapshot in the browser and returns what it hands to MainScreen. */
    static ArrayList<WifiAccessPoint> read(String name) throws Exception {
        // Built with no intent; clicking a CSV row finishes the browser and leaves the parsed
        // list, if any, under the scan-results extra.
        ViewSnapshotsScreen browser = listed(Robolectric.buildActivity(ViewSnapshotsScreen.class).setup().get());
        click(browser, name);
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        return result == null ? null : result.getParcelableArrayListExtra(
                "com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SCAN_RESULTS");
    }
}
