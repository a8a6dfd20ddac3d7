/*
 * Checks aliases end to end on Robolectric. They are set and cleared from the graph's and the
 * list's context menus, and exported, cleared and imported from Settings, including the storage
 * permission request and the overwrite and replace questions. The file rules are checked by
 * calling AliasFileManager directly. AsyncTask work is captured in the tasks list, so each test
 * decides when the export or import actually runs.
 */
package com.zenvovel.wifi.analyzer;

import static com.zenvovel.wifi.analyzer.SettingsTest.dialog;
import static com.zenvovel.wifi.analyzer.SettingsTest.press;
import static com.zenvovel.wifi.analyzer.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AliasTest {
    /**
     * HOME sorts before CAFE as text, which fixes the line order of the exported file.
     */
    private static final String CAFE = "00:03:93:aa:bb:cc";
    private static final String HOME = "00:00:0c:11:22:33";
    /**
     * Filled by the AsyncTask executor override; nothing runs until runTasks drains it.
     */
    private final List<Runnable> tasks = new ArrayList<>();

    /** Runs the export/import tasks started so far, then their ends on the main thread. */
    private void runTasks() {
        // Takes from the front until the list is empty, so a task that queues another is also run.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        MainScreenTest.idle(1);
    }

    /** Taps "Alias" in the context menu, types the alias and taps OK. */
    private static void setAlias(AlertDialog menu, String alias) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the menu item by its label, so the position of "Alias" in the menu doesn't
            // matter.
            if ("Alias".equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AlertDialog aliasDialog = dialog();
        ((EditText) shadowOf(aliasDialog).getView()).setText(alias);
        press(aliasDialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static AlertDialog graphMenu(MainScreen screen) {
        ChannelGraphView.GraphView graph = screen.findViewById(R.id.main_graph_2_4g);
        int x = 0;
        // Walks right from x = 0 until exactly one network lies under that column, so the long
        // press picks a single access point; the data must contain such a column.
        while (graph.networksAt(x).size() != 1) {
            x++;
        }
        long now = SystemClock.uptimeMillis();
        // The down event at (x, 10) gives the graph a touch position before the long click asks it
        // which network was pressed.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        graph.performLongClick();
        return dialog();
    }

    /** Taps "manage aliases" and one of its items: clear, export, import. */
    private static void manage(Settings settings, int item) {
        tap(settings, "manage_ap_aliases");
        shadowOf(dialog()).clickOnItem(item);
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void aliasSetOnTheGraphShowsThereAndInTheList() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        AlertDialog menu = graphMenu(screen);
        // Without an alias the menu title is the network name followed by the BSSID in
        // parentheses.
        assertEquals("Cafe (" + CAFE + ")", shadowOf(menu).getTitle().toString());
        setAlias(menu, "Coffee");
        // A fresh long press shows the alias in place of the name, so the alias reached the graph.
        assertEquals("Coffee (" + CAFE + ")", shadowOf(graphMenu(screen)).getTitle().toString());
        // Closes the second menu, which is otherwise left open over the screen.
        ShadowDialog.getLatestDialog().dismiss();

        screen.findViewById(R.id.Main_Icon_AccessPoint).performClick();
        MainScreenTest.idle(3);
        ListView list = screen.findViewById(R.id.List_Wifi_ListView);
        list.showContextMenuForChild(SettingsTest.withText(list, "Coffee (" + CAFE + ")"));
        // An empty alias removes it, and the list row falls back to the network name.
        setAlias(dialog(), "");
        assertNotNull(SettingsTest.withText(list, "Cafe (" + CAFE + ")"));
    }

    @Test
    public void exportClearImportGivesTheAliasesBack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        screen.getHost().setAlias(HOME, "Mine");
        screen.getHost().setAlias(CAFE, "Coffee");
        // Denying the storage permission first makes the export go through the request path.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<Settings> controller = SettingsTest.openSettings(screen);
        Settings settings = controller.get();
        Preference summary = settings.findPreference("manage_ap_aliases");
        // The preference summary counts the two aliases set just above.
        assertEquals("Aliases stored: 2", summary.getSummary());
        // The file is deleted so that the first export doesn't ask to overwrite.
        AliasFileManager.FILE.getParentFile().mkdirs();
        AliasFileManager.FILE.delete();

        manage(settings, 1);
        // Export asks for the permission with request code 10 instead of starting.
        assertEquals(10, shadowOf(settings).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED; the refusal ends in a toast and no task.
        settings.onRequestPermissionsResult(10,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("Saving files needs the storage permission.", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; once the permission is actually granted, the same result starts
        // the export behind a progress dialog.
        settings.onRequestPermissionsResult(10,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        assertEquals("Aliases exported to " + AliasFileManager.FILE, ShadowToast.getTextOfLatestToast());
        // One line per alias, BSSID, tab, alias and newline, in BSSID order.
        assertEquals(HOME + "\tMine\n" + CAFE + "\tCoffee\n",
                new String(Files.readAllBytes(AliasFileManager.FILE.toPath()), StandardCharsets.UTF_8));

        manage(settings, 1);
        // A second export finds the file and asks before replacing it.
        assertEquals(AliasFileManager.FILE + " already exists. Overwrite it?", message());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        runTasks();

        manage(settings, 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Clearing empties the database, so the summary is null rather than a count of 0.
        assertNull(summary.getSummary());
        assertNull(screen.getHost().lookupAlias(HOME));
        manage(settings, 1);
        // With no aliases, export stops at a message and doesn't write the file.
        assertEquals("There are no aliases to export.", message());

        manage(settings, 2);
        runTasks();
        assertEquals("Aliases imported.", ShadowToast.getTextOfLatestToast());
        // Import reads back both lines of the file written above.
        assertEquals("Aliases stored: 2", summary.getSummary());
        assertEquals("Coffee", screen.getHost().lookupAlias(CAFE));
        manage(settings, 2);
        // With aliases already stored, import first asks for confirmation.
        assertEquals("Imported aliases will replace existing ones. Continue?", message());

        // leaving Settings while a task runs
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The queued import never runs; destroying Settings must not fail while it is pending.
        controller.pause().stop().destroy();
    }

    @Test
    public void importTellsOfAMissingFileAndABadLine() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        Settings settings = SettingsTest.openSettings(screen).get();
        AliasFileManager.FILE.delete();
        manage(settings, 2);
        // A missing file is reported at once, before any task is queued.
        assertEquals("Alias file not found: " + AliasFileManager.FILE, message());

        AliasFileManager.FILE.getParentFile().mkdirs();
        Files.write(AliasFileManager.FILE.toPath(), (HOME + "\tMine\nno tab\n").getBytes());
        manage(settings, 2);
        runTasks();
        assertEquals("Invalid alias file " + AliasFileManager.FILE + " at line 2.", message());
    }

    @Test
    public void aliasFileKeepsTabsAndCountsBlankLines() throws Exception {
        AliasDatabase database = new AliasDatabase(RuntimeEnvironment.getApplication());
        database.open();
        // The alias holds a tab and a non-ASCII letter, which tests the UTF-8 round trip and the
        // split at the first tab.
        database.setAlias(HOME, "Küche\tOben");
        AliasFileManager.ProgressListener go = (total, complete) -> true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AliasFileManager.FILE.getParentFile().mkdirs();
        assertTrue(AliasFileManager.export(RuntimeEnvironment.getApplication(), database, go));
        database.clearAll();
        assertTrue(AliasFileManager.importFile(RuntimeEnvironment.getApplication(), database, go));
        // Import splits only at the first tab, so the tab inside the alias survives.
        assertEquals("Küche\tOben", database.lookupAlias(HOME));

        Files.write(AliasFileManager.FILE.toPath(), ("\n" + CAFE + "\tX\n\n" + CAFE + "\t\n")
                .getBytes(StandardCharsets.UTF_8));
        try {
            AliasFileManager.importFile(RuntimeEnvironment.getApplication(), database, go);
            fail();
        } catch (AliasFileManager.AliasFileFormatException e) {
            // Blank lines are counted too, so the bad line is reported as 4, not 2.
            assertEquals(4, e.lineNumber);
        }
        assertNull(database.lookupAlias(CAFE));
        Files.write(AliasFileManager.FILE.toPath(), "\n \n".getBytes(StandardCharsets.UTF_8));
        // A file with only blank and space lines imports nothing and returns false.
        assertFalse(AliasFileManager.importFile(RuntimeEnvironment.getApplication(), database, go));
        database.close();
    }
}
