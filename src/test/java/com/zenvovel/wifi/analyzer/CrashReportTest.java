/*
 * Checks the crash handler and its report screen under Robolectric. Uncaught.report builds a
 * plain-text report from the device, the app version and signatures, and the stack trace.
 * ErrorReportActivity turns an intent extra carrying that report into a dialog whose positive
 * button starts a mail intent. Without the extra, the same activity shows an airplane-mode dialog
 * whose settings button appears only when some activity resolves the settings action. install
 * registers such a resolving activity in the shadow package manager, and click presses a dialog
 * button and then drains the main looper so that started intents and finishing can be asserted.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Key under which the activity looks for the report; the mail test builds its intent with it.
     */
    static final String EXTRA = "com.zenvovel.wifi.analyzer.analyzer.Uncaught.ErrorReportActivity.Extra.ERROR_MESSAGE";

    /** Makes an activity resolve the intent, as an installed app would. */
    static void install(String name, String action, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Package and class are derived from name, so each distinct name adds its own activity to
        // the shadow package manager.
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        pm.addActivityIfNotPresent(app);
        // A null type gives an action-only filter, as the settings action needs; a type also makes
        // the filter match on MIME type, as message/rfc822 does for mail.
        IntentFilter filter = type == null ? new IntentFilter(action) : new IntentFilter(action, type);
        // Implicit intents passed to startActivity carry the DEFAULT category, so a filter without
        // it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click queued, before the caller asserts on
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportIsOfferedByMail() throws Exception {
        // The application installs the handler for the whole process.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Uncaught);
        // The mail app is registered before the activity is built, so the send intent has
        // somewhere to go.
        install("mail", Intent.ACTION_SEND, "message/rfc822");
        // With activity checking on, startActivity fails for an intent that no installed activity
        // resolves, so the mail intent must match the filter installed above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The report comes from a fresh handler and an exception made here, not from a real crash.
        String report = new Uncaught(RuntimeEnvironment.getApplication()).report(new IllegalStateException("boom"));
        Uncaught.ErrorReportActivity activity = Robolectric.buildActivity(Uncaught.ErrorReportActivity.class,
                new Intent().putExtra(EXTRA, report)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops", shadowOf(dialog).getTitle().toString());
        assertEquals("An unexpected error occurred in Wi-Fi Analyzer. Do you want to send a bug report?",
                shadowOf(dialog).getMessage().toString());
        // The positive button sends the report; the resulting intent is read from the activity's
        // shadow.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bug report for Wi-Fi Analyzer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending also ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportTextAndAirplaneModeDialog() throws Exception {
        Uncaught uncaught = new Uncaught(RuntimeEnvironment.getApplication());
        // The report is split into lines: device, version, exception, and then stack frames.
        String[] lines = uncaught.report(new IllegalStateException("boom")).split("\n");
        assertEquals(Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Build.FINGERPRINT, lines[0]);
        // With no signing certificates, the version line is name(code) followed by a single
        // trailing space and nothing else.
        assertEquals("1.0(1) ", lines[1]);
        assertEquals("java.lang.IllegalStateException: boom", lines[2]);
        assertTrue(lines[3].contains("CrashReportTest.reportTextAndAirplaneModeDialog"));
        // One MD5 digest per signing certificate: md5 of the bytes 01 02.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("0102")};
        // With one certificate set, the version line gains exactly one digest, closed by a
        // semicolon.
        assertEquals("1.0(1) 0cb988d042a7f28dd5fe2b55b3f5ac7a;", uncaught.report(new Error()).split("\n")[1]);

        // Without a report the activity explains airplane mode; the settings button needs a screen.
        Robolectric.buildActivity(Uncaught.ErrorReportActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Airplane mode", shadowOf(dialog).getTitle().toString());
        // No activity handles the airplane-mode settings action yet, so the negative button is not
        // shown.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        install("settings", Settings.ACTION_AIRPLANE_MODE_SETTINGS, null);
        // A new activity is built after install, so that its dialog is created while a settings
        // app is present.
        Uncaught.ErrorReportActivity activity = Robolectric.buildActivity(Uncaught.ErrorReportActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens the airplane-mode settings, and the activity then finishes.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
