/*
 * Drives the signal meter screen through Robolectric. The three scans in NETWORKS are shown and
 * picked by name, then the test reads the needle angle, the monitored-network label and the LED
 * drawable. It also checks the beep sound, that the choice survives activity recreation, and how
 * long the LED stays lit at each level. All timing comes from advancing the paused main looper by
 * hand, so each observation follows an explicit idle step.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.MeterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeterFragmentTest {
    /**
     * Three 2.4 GHz networks at -45, -70 and -80 dBm; the expected needle angles and LED durations
     * below follow from these levels.
     */
    static final List<ScanResult> NETWORKS = Arrays.asList(
            ModelTest.scan("Home", "00:00:0c:11:22:33", "[WPA2-PSK-CCMP][ESS]", 2437, -45, 0, 0, 0),
            ModelTest.scan("Neighbour", "b8:27:eb:44:55:66", "[WPA-PSK-TKIP][ESS]", 2442, -70, 0, 0, 0),
            ModelTest.scan("Cafe", "00:03:93:aa:bb:cc", "[ESS]", 2412, -80, 0, 0, 0));

    /**
     * The meter is taken to be the first child of the meter layout; the cast fails if another view
     * is placed before it.
     */
    private static SignalMeterView meter(MainScreen screen) {
        return (SignalMeterView) ((ViewGroup) screen.findViewById(R.id.Meter_Layout)).getChildAt(0);
    }

    /**
     * The LED counts as on only when its current drawable was created from the meter_led_on
     * resource, so any other drawable reads as off.
     */
    private static boolean ledOn(MainScreen screen) {
        ImageView led = (ImageView) screen.findViewById(R.id.Meter_LED_ImageView);
        return shadowOf(led.getDrawable()).getCreatedFromResId() == R.drawable.meter_led_on;
    }

    /**
     * Advancing the main looper's clock runs every task posted within that window, which is how
     * blinking and scanning move forward here.
     */
    private static void idleMillis(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * @return how long the LED stays lit once it lights, to 10 ms
     */
    private static int litMillis(MainScreen screen) {
        // The first two loops share one 150-step budget of 10 ms. The counter only grows while a
        // loop is still waiting, so together they wait at most about 1.5 s.
        int waited = 0;
        // Any lit period already under way is skipped, so only a full period from its start is
        // measured.
        while (ledOn(screen) && waited++ < 150) {
            idleMillis(10);
        }
        while (!ledOn(screen) && waited++ < 150) {
            idleMillis(10);
        }
        int lit = 0;
        // The count stops at 1500, so an LED that never goes dark returns 1500 rather than looping
        // forever.
        for (; ledOn(screen) && lit < 1500; lit += 10) {
            idleMillis(10);
        }
        return lit;
    }

    @Test
    public void meterFollowsChosenNetworkAndBeeps() {
        MainScreen screen = TimeGraphFragmentTest.show(NETWORKS, R.id.Main_Icon_SingalMeter);
        assertTrue(MainScreenTest.currentView(screen) instanceof MeterFragment);
        TextView label = (TextView) screen.findViewById(R.id.Meter_MonitoredAP_TextView);
        // Tapping the label opens the network picker, and choose selects a row by its visible
        // text.
        label.performClick();
        TimeGraphFragmentTest.choose("Neighbour");
        MainScreenTest.idle(3);
        assertEquals("Neighbour (b8:27:eb:44:55:66)", label.getText().toString());
        // Neighbour's -70 dBm puts the needle at 45 degrees.
        assertEquals(45f, meter(screen).getNeedleAngle(), 0.01f);
        assertNotNull(MainScreenTest.currentView(screen).takeSnapshot());

        screen.findViewById(R.id.Meter_Sound_ToggleButton).performClick();
        assertTrue(screen.getHost().getPreferences().getBoolean("indicator_sound", false));
        // beepPlayer is read by reflection, so renaming that field breaks this test.
        BeepPlayer player = ReflectionHelpers.getField(MainScreenTest.currentView(screen), "beepPlayer");
        SoundPool pool = player.getSoundPool();
        // The shadow SoundPool does not finish loading on its own, so the beep resource is marked
        // loaded before playback is expected.
        shadowOf(pool).notifyResourceLoaded(R.raw.beep, true);
        MainScreenTest.idle(3);
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.beep).size() >= 2);

        // The options-menu item opens the same picker as tapping the label.
        shadowOf(screen).clickMenuItem(R.id.opt_select_AP);
        TimeGraphFragmentTest.choose("Home");
        MainScreenTest.idle(3);
        MainScreen recreated = TimeGraphFragmentTest.recreate(screen);
        // After recreation, Home at -45 dBm still drives the needle past 70 degrees, so the chosen
        // network survived.
        assertTrue(meter(recreated).getNeedleAngle() > 70);
        label = (TextView) recreated.findViewById(R.id.Meter_MonitoredAP_TextView);
        label.performLongClick();
        TimeGraphFragmentTest.choose(screen.getString(R.string.labelClear));
        // The label resets as soon as Clear is chosen, before any idling, while the needle and LED
        // settle only after the looper runs.
        assertEquals(screen.getString(R.string.labelMeterSetAPName), label.getText().toString());
        MainScreenTest.idle(3);
        assertEquals(0f, meter(recreated).getNeedleAngle(), 0.01f);
        assertFalse(ledOn(recreated));

        // A pick is reported alone: closing the picker after it reports no cancel (null).
        List<WifiAccessPoint> picked = new ArrayList<>();
        AccessPointPicker.showAccessPointPicker(recreated, picked::add,
                recreated.getHost().getScanHistory().getResults(), null, "").show();
        TimeGraphFragmentTest.choose("Cafe");
        // Exactly one callback arrives for one pick.
        assertEquals(1, picked.size());
        assertEquals("Cafe", picked.get(0).getSsid());
    }

    @Test
    public void ledBlinksFasterAsTheLevelRises() {
        MainScreen screen = TimeGraphFragmentTest.show(NETWORKS, R.id.Main_Icon_SingalMeter);
        screen.findViewById(R.id.Meter_MonitoredAP_TextView).performClick();
        TimeGraphFragmentTest.choose("Cafe");
        // At -80 dBm the LED stays lit about 940 ms, and at -70 about 660 ms, so lit periods
        // shorten as the level rises.
        assertEquals(940, litMillis(screen), 10);
        screen.findViewById(R.id.Meter_MonitoredAP_TextView).performClick();
        TimeGraphFragmentTest.choose("Neighbour");
        assertEquals(660, litMillis(screen), 10);
        screen.findViewById(R.id.Meter_MonitoredAP_TextView).performClick();
        TimeGraphFragmentTest.choose("Home");
        // Home at -45 dBm reaches the 1500 cap, meaning the LED never went dark while being
        // measured.
        assertEquals(1500, litMillis(screen));
    }

    @Test
    public void choosingWithoutResultsOnlyToasts() {
        MainScreen screen = MainScreenTest.start(0, NETWORKS);
        screen.findViewById(R.id.Main_Icon_SingalMeter).performClick();
        screen.findViewById(R.id.Meter_MonitoredAP_TextView).performClick();
        // With nothing to choose from, tapping the label shows only a toast and opens no picker.
        assertEquals(screen.getString(R.string.toastNothingToSelect), ShadowToast.getTextOfLatestToast());
        // The toast record is reset so the next assertion cannot pass on the toast already shown.
        ShadowToast.reset();
        screen.findViewById(R.id.Main_Icon_ChannelRating).performClick();
        screen.findViewById(R.id.ChannelRating_YourAPNotSetTextView).performClick();
        assertEquals(screen.getString(R.string.toastNothingToSelect), ShadowToast.getTextOfLatestToast());
    }
}
