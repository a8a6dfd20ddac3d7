/*
 * Tests the colour settings screen: picking a colour in its dialog, editing the list through
 * context and options menus, saving it under "customized_colors", and parsing that string in
 * loadColors. Helpers tap a row to get the picker, drag its blue slider fully right, and open a
 * row's context menu, checking its item list before clicking one. The first test goes from the
 * main screen through Settings to the colour screen and back. It forwards the Settings result so
 * the new colour reaches the assigner and the curves.
 */
package com.zenvovel.wifi.analyzer;

import static com.zenvovel.wifi.analyzer.SettingsTest.dialog;
import static com.zenvovel.wifi.analyzer.SettingsTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ColorsConfigScreenTest {
    private static final String HOME = "00:00:0c:11:22:33";

    private static int colorOf(MainScreen screen, String bssid) {
        // Finds the network by BSSID in the host's scan history and asks the host's colour
        // assigner for its colour.
        return screen.getHost().getColorAssigner().getColor(WifiAccessPoint.findByBssid(
                screen.getHost().getScanHistory().getResults(), bssid));
    }

    /** Taps a row of the list and returns the picker its dialog shows. */
    private static ColorPickerView tapRow(ColorsConfigScreen screen, int row) {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        // Climbs three parents from the "B" label to reach the picker, so this depends on the
        // picker's nesting of label, row and picker.
        return (ColorPickerView) SettingsTest.withText(dialog().getWindow().getDecorView(), "B")
                .getParent().getParent().getParent();
    }

    /** Drags the picker's blue slider to its right end. */
    private static void fullBlue(ColorPickerView picker) {
        // The slider is the second child of the row holding "B". DOWN at x 0 then UP at its full
        // width sets blue to 0xFF, turning 0xFFFF0000 into 0xFFFF00FF.
        ViewGroup row = (ViewGroup) SettingsTest.withText(picker, "B").getParent();
        long now = SystemClock.uptimeMillis();
        row.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
        row.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                row.getChildAt(1).getWidth(), 5, 0));
    }

    private static void contextItem(ColorsConfigScreen screen, int row, String items, int item) {
        ListView list = screen.getListView();
        // setSelection scrolls the row into view. The child index subtracts the first visible
        // position because getChildAt counts only rows on screen.
        list.setSelection(row);
        MainScreenTest.idle(1);
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        AlertDialog menu = dialog();
        StringBuilder shown = new StringBuilder();
        // Items are joined with a trailing ';', giving e.g. "Move up;Delete;".
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            shown.append(menu.getListView().getItemAtPosition(i)).append(';');
        }
        assertEquals(items, shown.toString());
        shadowOf(menu).clickOnItem(item);
        MainScreenTest.idle(1);
    }

    @Test
    public void colourChangedInSettingsRecoloursTheMainScreen() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        assertEquals(0xFFFF0000, colorOf(screen, HOME));
        Settings settings = SettingsTest.openSettings(screen).get();
        SettingsTest.tap(settings, settings.getString(R.string.keyColors));
        ActivityController<ColorsConfigScreen> colors = Robolectric.buildActivity(
                ColorsConfigScreen.class, shadowOf(settings).getNextStartedActivity()).setup();

        ColorPickerView picker = tapRow(colors.get(), 0);
        assertEquals(0xFFFF0000, picker.getCurrentColor());
        fullBlue(picker);
        assertEquals(0xFFFF00FF, picker.getCurrentColor());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Tearing the colour screen down includes pause(), which the second test shows is when the
        // list gets saved.
        colors.pause().stop().destroy();

        // Delivers Settings' result code to the main screen as if Settings had finished, with a
        // null data intent.
        shadowOf(screen).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        MainScreenTest.idle(4);
        assertEquals(0xFFFF00FF, colorOf(screen, HOME));
        assertTrue(MainScreenTest.pixelsOf(screen, HOME) > 100);
    }

    @Test
    public void addMoveDeleteRestoreAndDeleteAll() {
        ActivityController<ColorsConfigScreen> controller =
                Robolectric.buildActivity(ColorsConfigScreen.class).setup();
        ColorsConfigScreen screen = controller.get();
        SharedPreferences prefs = screen.getSharedPreferences("preference_name", 0);
        ColorPickerView picker = tapRow(screen, 2);
        assertEquals(0xFF00FFFF, picker.getCurrentColor());
        // Within a height limit each slider keeps its 42 dp and leaves room for the next rows.
        picker.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 84 px is the 42 dp slider height at xhdpi's 2x density.
        assertEquals(84, ((ViewGroup) SettingsTest.withText(picker, "B").getParent()).getChildAt(1)
                .getMeasuredHeight());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Confirming the picker opened from row 13 adds a colour, which brings the list to 15
        // rows.
        picker = tapRow(screen, 13);
        assertEquals(0xFFFF0000, picker.getCurrentColor());
        fullBlue(picker);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(15, screen.getListView().getCount());
        // Row 13 moves up, row 0 is deleted, and row 1 moves up, leaving 13 colours. The new
        // 0xFFFF00FF is saved as -65281 just before the last default, 0xFFFFFFFF, saved as -1.
        contextItem(screen, 13, "Move up;Delete;", 0);
        contextItem(screen, 0, "Move down;Delete;", 1);
        contextItem(screen, 1, "Move up;Move down;Delete;", 0);
        controller.pause();
        String saved = prefs.getString("customized_colors", null);
        assertTrue(saved, saved.startsWith("-16711681,-16776961,-16711936,")
                && saved.endsWith(",-65281,-1") && saved.split(",").length == 13);

        shadowOf(screen).clickMenuItem(R.id.colors_opt_restore);
        controller.pause();
        // Restore removes the saved key, so the next load falls back to the defaults.
        assertFalse(prefs.contains("customized_colors"));
        shadowOf(screen).clickMenuItem(R.id.colors_opt_delete_all);
        assertEquals(1, screen.getListView().getCount());
        shadowOf(screen).clickMenuItem(R.id.colors_opt_add);
        // After delete all, adding with the picker's default red saves only "-65536", which is
        // 0xFFFF0000 as a signed int.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        controller.pause();
        assertEquals("-65536", prefs.getString("customized_colors", null));
    }

    @Test
    public void colourListParsingFallsBackToTheDefaults() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preference_name", 0);
        int[] defaults = ColorsConfigScreen.loadColors(prefs);
        assertEquals(13, defaults.length);
        assertEquals(0xFFFF0000, defaults[0]);
        assertEquals(0xFFFFFFFF, defaults[12]);
        prefs.edit().putString("customized_colors", "-65536,255").apply();
        // Values are signed decimal ints; "255" loads as 0xFF with no alpha added.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF}, ColorsConfigScreen.loadColors(prefs));
        // An empty string, empty fields, a non-number or a value beyond int range each return the
        // full default list, not part of it.
        for (String bad : new String[]{"", ",,", "1,x", "4294967296"}) {
            prefs.edit().putString("customized_colors", bad).apply();
            assertArrayEquals(defaults, ColorsConfigScreen.loadColors(prefs));
        }
    }
}
