/*
 * Checks the channel rating screen through the UI and RatingCalculator directly. UI tests open the
 * rating tab with TimeGraphFragmentTest.show and pick "my AP" through dialog choices. They read
 * the list back with rows() as one "channel=stars" string that captures both order and values.
 * Preference edits, a faked snapshot result and replacement scans are fed in, and the screen is
 * idled before the list is read again. The calculator tests check how ratings change with
 * distance, level, channel width and an excluded BSSID, and how filterOverlap keeps wide channels
 * only when all their channels are chosen.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.ChannelRatingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelRatingFragmentTest {
    /**
     * Both carry the extra arguments (2, 5210 and 1, 5755) that matter once channel width is used.
     * Office5 is chosen as my AP below, and Lab5 stays as the other network.
     */
    static final ScanResult OFFICE =
            ModelTest.scan("Office5", "00:50:56:01:02:03", "[WPA2-EAP-CCMP][ESS]", 5180, -60, 2, 5210, 0);
    static final ScanResult LAB =
            ModelTest.scan("Lab5", "08:00:27:0a:0b:0c", "[WPA2-PSK-CCMP][ESS]", 5745, -75, 1, 5755, 0);

    /**
     * @return the rows of the rating list as "channel=stars", in order
     */
    private static String rows(MainScreen screen) {
        ListView list = (ListView) screen.findViewById(R.id.ChannelRating_ListView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter's getView is called with no convertView, so every row is built,
            // including those scrolled off screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.ChannelRatingItem_ChannelNoTextView)).getText())
                    .append('=').append(((RatingBar) row.findViewById(R.id.ChannelRatingItem_RatingBar))
                            .getRating()).append(' ');
        }
        // Ratings are floats and print as "8.7"; trim drops the final space, e.g. "1=8.7 6=8.5".
        return rows.toString().trim();
    }

    private static String text(MainScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ratesChannelsAroundMyAccessPoint() {
        MainScreen screen = TimeGraphFragmentTest.show(MeterFragmentTest.NETWORKS, R.id.Main_Icon_ChannelRating);
        assertTrue(MainScreenTest.currentView(screen) instanceof ChannelRatingFragment);
        SharedPreferences preferences = screen.getHost().getPreferences();
        screen.findViewById(R.id.ChannelRating_YourAPNotSetTextView).performClick();
        TimeGraphFragmentTest.choose("Home");
        // Before any channel filter there is one row per entry of the 2.4 GHz channel list, 14 in
        // all; Home is on channel 6.
        assertEquals(14, ((ListView) screen.findViewById(R.id.ChannelRating_ListView)).getCount());
        assertEquals("6", text(screen, R.id.ChannelRating_MyChannelNoTextView));
        assertEquals("12, 13, 14", text(screen, R.id.ChannelRating_BetterChannelNoTextView));

        // Restricting to 1,6,11 leaves three rows, listed in channel order by default.
        preferences.edit().putString("available_channels", "1,6,11").apply();
        assertEquals("1=8.7 6=8.5 11=9.8", rows(screen));
        // The first sort click orders by rating ascending (6=8.5 first); the second click reverses
        // it.
        shadowOf(screen).clickMenuItem(R.id.opt_sort_rating_by_rating);
        assertEquals("6=8.5 1=8.7 11=9.8", rows(screen));
        shadowOf(screen).clickMenuItem(R.id.opt_sort_rating_by_rating);
        assertEquals("11=9.8 1=8.7 6=8.5", rows(screen));

        shadowOf(screen).clickMenuItem(R.id.opt_snapshot_view);
        ArrayList<WifiAccessPoint> snapshot = WifiAccessPoint.fromScanResults(MeterFragmentTest.NETWORKS);
        // The faked snapshot holds MeterFragmentTest.NETWORKS plus Guest at 2437 MHz, -50 dBm.
        snapshot.addAll(WifiAccessPoint.fromScanResults(Arrays.asList(
                ModelTest.scan("Guest", "00:00:0c:11:22:34", "[ESS]", 2437, -50, 0, 0, 0))));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent()
                        .putExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SNAPSHOT_NAME", "s")
                        .putParcelableArrayListExtra(
                                "com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SCAN_RESULTS", snapshot));
        shadowOf(screen).clickMenuItem(R.id.opt_set_my_AP);
        // While the snapshot is viewed, choosing Guest drops channel 6 from 8.5 to 4.8, and 1 and
        // 11 stay unchanged.
        TimeGraphFragmentTest.choose("Guest");
        assertEquals("11=9.8 1=8.7 6=4.8", rows(screen));
        shadowOf(screen).clickMenuItem(R.id.opt_stop_viewing_snapshot);
        MainScreenTest.idle(3);
        // After leaving the snapshot, "my_ap_ssid" is still Home, so the pick made inside the
        // snapshot was not saved.
        assertEquals("Home", preferences.getString("my_ap_ssid", null));
        assertEquals("6", text(screen, R.id.ChannelRating_MyChannelNoTextView));

        // Choosing labelClear from the long-press menu unsets my AP, while the rows keep their
        // last ratings.
        screen.findViewById(R.id.ChannelRating_AnalyzeResultLayout).performLongClick();
        TimeGraphFragmentTest.choose(screen.getString(R.string.labelClear));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ChannelRating_YourAPNotSetTextView).getVisibility());
        assertEquals("11=9.8 1=8.7 6=4.8", rows(screen));
    }

    @Test
    public void followsMyFiveGigahertzAccessPoint() {
        MainScreen screen = TimeGraphFragmentTest.show(Arrays.asList(OFFICE, LAB), R.id.Main_Icon_ChannelRating);
        screen.findViewById(R.id.ChannelRating_YourAPNotSetTextView).performLongClick();
        TimeGraphFragmentTest.choose(screen.getString(R.string.optMenuSetMyAP));
        TimeGraphFragmentTest.choose("Office5");
        // Without channel width only channel 149 loses rating (8.3). Once "use_channel_width" is
        // on, 149 to 161 all drop to 9.2, and Office5's own channels 36 to 48 stay at 10.0.
        assertEquals("36=10.0 40=10.0 44=10.0 48=10.0 149=8.3 153=10.0 157=10.0 161=10.0", rows(screen));
        screen.getHost().getPreferences().edit().putBoolean("use_channel_width", true).apply();
        MainScreenTest.idle(3);
        assertEquals("36=10.0 40=10.0 44=10.0 48=10.0 149=9.2 153=9.2 157=9.2 161=9.2", rows(screen));

        screen.getHost().getPreferences().edit().putString("available_channels_5g", "100,104,108,112").apply();
        // Office5 reappears at 5500 MHz with channels limited to 100-112; the screen follows it,
        // storing "my_ap_frequency" 5500 and showing channel 100.
        TimeGraphFragmentTest.setNetworks(Arrays.asList(LAB,
                ModelTest.scan("Office5", "00:50:56:01:02:03", "[WPA2-EAP-CCMP][ESS]", 5500, -60, 2, 5530, 0)));
        MainScreenTest.idle(3);
        assertEquals(5500, screen.getHost().getPreferences().getInt("my_ap_frequency", 0));
        assertEquals("100", text(screen, R.id.ChannelRating_MyChannelNoTextView));
        assertEquals("100=10.0 104=10.0 108=10.0 112=10.0", rows(screen));

        // When my AP is missing from the scan, the no-signal text becomes visible.
        TimeGraphFragmentTest.setNetworks(Arrays.asList(LAB));
        MainScreenTest.idle(3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ChannelRating_NoSignalTextView).getVisibility());
    }

    @Test
    public void ratingsFallWithOverlapAndLevelAndLeaveMyAccessPointOut() {
        // The first six 2.4 GHz channels with one network on 2412 MHz. For i 0 to 4 each rating
        // stays below 100, the -50 network costs more than the -90 one, and both rise step by step
        // away from it.
        List<ScanChannel> channels = WifiChannels.frequencies2Ghz.subList(0, 6);
        List<WifiAccessPoint> strong = Arrays.asList(ModelTest.ap("aa:00:00:00:00:01", 2412, -50));
        List<WifiAccessPoint> weak = Arrays.asList(ModelTest.ap("aa:00:00:00:00:02", 2412, -90));
        // The 101 values are only read from i 1 on, because the check is skipped when i is 0.
        int[] previous = {101, 101};
        for (int i = 0; i < 5; i++) {
            int rating = RatingCalculator.computeRatings(channels, strong, null, false).get(i).getRating();
            int weakRating = RatingCalculator.computeRatings(channels, weak, null, false).get(i).getRating();
            assertTrue(rating < weakRating && weakRating < 100);
            assertTrue(rating > previous[0] || i == 0);
            assertTrue(weakRating > previous[1] || i == 0);
            previous = new int[] {rating, weakRating};
        }
        // At index 5 the strong network no longer lowers the rating, and even a -98 network still
        // costs one point at index 4 (99).
        assertEquals(100, RatingCalculator.computeRatings(channels, strong, null, false).get(5).getRating());
        assertEquals(99, RatingCalculator.computeRatings(channels,
                Arrays.asList(ModelTest.ap("aa:00:00:00:00:03", 2412, -98)), null, false).get(4).getRating());
        // Passing the network's own BSSID as my AP leaves it out, so all six channels rate 100.
        for (RatingCalculator.Rating rating
                : RatingCalculator.computeRatings(channels, strong, "aa:00:00:00:00:01", false)) {
            assertEquals(100, rating.getRating());
        }

        // Four 5 GHz channels from index 7. Office5's width lowers index 3 only when the last
        // argument is true; with false it stays at 100.
        List<ScanChannel> band5 = WifiChannels.frequencies5Ghz.subList(7, 11);
        List<WifiAccessPoint> wide = WifiAccessPoint.fromScanResults(Arrays.asList(OFFICE));
        assertTrue(RatingCalculator.computeRatings(band5, wide, null, true).get(3).getRating() < 100);
        assertEquals(100, RatingCalculator.computeRatings(band5, wide, null, false).get(3).getRating());
    }

    @Test
    public void widerChannelsNeedEveryChosenChannelTheyCover() {
        // With 1, 5 and 11 chosen, only the two entries around centre 2422 (starting at 2412 and
        // 2432) remain. With 36 to 48 and 100, the first four 40 MHz entries remain, and 100
        // without its partner yields none.
        assertEquals(Arrays.asList(new ScanChannel(2412, 2422, 0, 1), new ScanChannel(2432, 2422, 0, 1)),
                RatingCalculator.filterOverlap(WifiChannels.overlaps2Ghz, RatingCalculator.computeIntervals(
                        WifiChannels.channels2Ghz, new int[] {1, 5, 11})));
        assertEquals(WifiChannels.overlaps5Ghz40.subList(0, 4), RatingCalculator.filterOverlap(
                WifiChannels.overlaps5Ghz40, RatingCalculator.computeIntervals(
                        WifiChannels.channels5Ghz, new int[] {36, 40, 44, 48, 100})));
    }
}
