/*
 * Exercises the Settings preference activity. Helpers tap a preference row by key, fetch the
 * latest dialog, press its buttons, and search a dialog's view tree or collect its checked labels.
 * One test follows stored values back into the main screen across a pause and resume. Another
 * checks the flag bits that build up in Settings' result code and the restart they cause. The last
 * drives the available-channels dialog. MainScreenTest.idle runs between UI actions and the
 * assertions that follow them.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** Taps opt_settings on the main screen and starts the Settings it asks for. */
    static ActivityController<Settings> openSettings(MainScreen screen) {
        // Settings is started for a result, so its intent comes from
        // getNextStartedActivityForResult; the request code is not used here.
        shadowOf(screen).clickMenuItem(R.id.opt_settings);
        return Robolectric.buildActivity(Settings.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
    }

    /** Scrolls to the preference's row and taps it. */
    static void tap(PreferenceActivity settings, String key) {
        // Items that are not a Preference are skipped; the first Preference whose key matches is
        // scrolled to and clicked.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.setSelection(i);
                MainScreenTest.idle(1);
                // getChildAt indexes only the visible children, so the adapter position is shifted
                // by the first visible position; for example, with row 12 wanted and row 9 first
                // on screen, child 3 is clicked.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                MainScreenTest.idle(1);
                return;
            }
        }
        // Reached only when no listed Preference has the key; the error names the missing key.
        throw new AssertionError(key);
    }

    /**
     * Returns the most recent dialog after one idle step; the cast assumes it is an AlertDialog.
     */
    static AlertDialog dialog() {
        MainScreenTest.idle(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        MainScreenTest.idle(1);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, or null.
     * Buttons and check boxes match too, since they are TextViews. Callers click the result
     * directly, so a missing label fails with a NullPointerException.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The labels of the checked boxes, in the order shown. */
    static String checked(View view) {
        // A CheckBox is tested before the ViewGroup walk. Each checked label gets a trailing
        // space, so boxes "1" and "6" checked give "1 6 ".
        if (view instanceof CheckBox) {
            return ((CheckBox) view).isChecked() ? ((CheckBox) view).getText() + " " : "";
        }
        StringBuilder labels = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labels.append(checked(((ViewGroup) view).getChildAt(i)));
        }
        return labels.toString();
    }

    @Test
    public void preferencesReachTheMainScreen() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        ActivityController<Settings> controller = openSettings(screen);
        Settings settings = controller.get();
        // "preference_name" opened with mode 0 is the file the tests read the stored settings
        // from.
        SharedPreferences prefs = settings.getSharedPreferences("preference_name", 0);
        // no default: MainScreen's one-time question about channel width still comes
        assertFalse(prefs.contains("use_channel_width"));

        String keepScreenOn = settings.getString(R.string.keyKeepScreenOn);
        tap(settings, keepScreenOn);
        // The keep-screen-on tap shows at once on the preference's own bound view, before the main
        // screen sees it.
        assertTrue(((CheckBoxPreferenceWithView) settings.findPreference(keepScreenOn))
                .getBoundView().getKeepScreenOn());
        String interval = settings.getString(R.string.keyAutoScanInterval);
        tap(settings, interval);
        // Item 3 of the interval list is the one shown as "5 s" and stored as "5000", as the final
        // assertion checks.
        shadowOf(dialog()).clickOnItem(3);
        MainScreenTest.idle(1);
        assertEquals("5 s", settings.findPreference(interval).getSummary());
        String hideAd = settings.getString(R.string.keyHideAd);
        tap(settings, hideAd);
        // After the hide-ad tap, the summary starts with "Ads hidden until" and canShowAd reports
        // false.
        assertTrue(settings.findPreference(hideAd).getSummary().toString().startsWith("Ads hidden until"));
        assertFalse(Settings.canShowAd(settings));

        // Settings is fully torn down before the main screen pauses and resumes; only then does
        // the main screen's content view carry keep-screen-on.
        controller.pause().stop().destroy();
        new Instrumentation().callActivityOnPause(screen);
        new Instrumentation().callActivityOnResume(screen);
        assertTrue(screen.findViewById(android.R.id.content).getKeepScreenOn());
        assertEquals("5000", prefs.getString(interval, null));
    }

    @Test
    public void resultCodeMergesRecoloursAndRelaunches() {
        MainScreen screen = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        Settings settings = openSettings(screen).get();
        // RESULT_OK with no extra bits leaves the main screen running, so a plain OK causes no
        // restart.
        shadowOf(screen).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        assertFalse(screen.isFinishing());

        tap(settings, settings.getString(R.string.keyMergeDup));
        // Each tap raises the result code: 1 + 4 after merge-duplicates (which starts true, so the
        // tap stores false), 2 more after colours (which also starts ColorsConfigScreen), and 0x20
        // more after immersive mode, which also finishes Settings.
        assertEquals(1 + 4, shadowOf(settings).getResultCode());
        assertFalse(settings.getSharedPreferences("preference_name", 0)
                .getBoolean(settings.getString(R.string.keyMergeDup), true));
        tap(settings, settings.getString(R.string.keyColors));
        assertEquals(1 + 4 + 2, shadowOf(settings).getResultCode());
        assertEquals(ColorsConfigScreen.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, "immersive_mode");
        assertTrue(settings.isFinishing());
        assertEquals(1 + 4 + 2 + 0x20, shadowOf(settings).getResultCode());

        // The combined code 1 + 4 + 2 + 0x20 makes the main screen toast "Restarting…" and finish,
        // and after one idle step it has started a new MainScreen.
        shadowOf(screen).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertEquals("Restarting…", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        MainScreenTest.idle(1);
        assertEquals(MainScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void availableChannelsDialog() {
        // Built with no intent and no main screen, since only the stored string and the dialog
        // matter here.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SharedPreferences prefs = settings.getSharedPreferences("preference_name", 0);
        // tokens that are no channel are left out
        prefs.edit().putString("available_channels", "1,x,6,99, 11").apply();
        tap(settings, "available_channels");
        AlertDialog dialog = dialog();
        View content = dialog.getWindow().getDecorView();
        // From "1,x,6,99, 11" only 1 and 6 come back checked: "x", "99" and " 11" with its leading
        // blank are all dropped.
        assertEquals("1 6 ", checked(content));
        // None clears every box before 11 is checked, so OK stores exactly "11".
        withText(content, "None").performClick();
        withText(content, "11").performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("11", prefs.getString("available_channels", null));

        tap(settings, "available_channels");
        content = dialog().getWindow().getDecorView();
        assertEquals("11 ", checked(content));
        withText(content, "All").performClick();
        // All checks 14 boxes, one label per channel 1 to 14.
        assertEquals(14, checked(content).split(" ").length);
        withText(content, "None").performClick();
        // Confirming with nothing checked does not store an empty list: it shows a toast and
        // stores all 14 channels.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("No channel selected, so all channels will be used.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12,13,14", prefs.getString("available_channels", null));
    }
}
