/*
 * Unit tests for the model layer. They cover turning scan results into access points with channel,
 * band and width, the channel and frequency rules, and security flag parsing. They also cover
 * de-duplication, the per-BSSID scan history with its fixed-length level arrays, colour assignment
 * by channel overlap, and vendor lookup by address prefix. The scan and ap helpers here build the
 * input data that the other screen tests reuse.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Fills the public fields of a ScanResult directly. The width and centre values are passed
     * through as given.
     */
    static ScanResult scan(String ssid, String bssid, String caps, int freq, int level,
            int width, int center0, int center1) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.frequency = freq;
        r.level = level;
        r.channelWidth = width;
        r.centerFreq0 = center0;
        r.centerFreq1 = center1;
        return r;
    }

    /**
     * Builds an access point with the fixed SSID "net"; fields not set here keep the builder's
     * defaults.
     */
    static WifiAccessPoint ap(String bssid, int freq, int level) {
        return new WifiAccessPoint.Builder().setBssid(bssid).setSsid("net").setFrequency(freq)
                .setLevel(level).build();
    }

    @Test
    public void scanResultBecomesAccessPointWithChannelBandAndWidth() {
        List<WifiAccessPoint> aps = WifiAccessPoint.fromScanResults(Arrays.asList(
                scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2437, -55, 0, 0, 0),
                scan("Office", "aa:00:00:00:00:02", "[ESS]", 5180, -120, 2, 5210, 0)));
        WifiAccessPoint home = aps.get(0);
        // 2437 MHz maps to channel 6 in band 1, and a 2.4 GHz channel with no width set spans 22
        // MHz.
        assertEquals(6, home.getChannel());
        assertEquals(1, home.getBand());
        assertEquals(22, home.getApDetails().getSegmentWidth(0));
        WifiAccessPoint office = aps.get(1);
        assertEquals(36, office.getChannel());
        assertEquals(2, office.getBand());
        // A level of -120 dBm is raised to the floor of -100.
        assertEquals(-100, office.getLevel());
        assertEquals(5210, office.getApDetails().getCenterFreq(0));
        // A width value of 2 with a centre at 5210 MHz gives one 80 MHz segment; the primary
        // channel is still 36.
        assertEquals(80, office.getApDetails().getSegmentWidth(0));
    }

    @Test
    public void channelRules() {
        assertEquals(1, WifiChannels.bandForFrequency(2484));
        assertEquals(2, WifiChannels.bandForFrequency(5825));
        // 2484 MHz still belongs to band 1 and 5825 MHz to band 2, while 3000 MHz falls in neither
        // and gives band 0.
        assertEquals(0, WifiChannels.bandForFrequency(3000));
        // 2413 MHz is off the channel grid, so it maps to channel 0.
        assertEquals(0, WifiChannels.channelForFrequency(2413));
        // 40 MHz in 2.4 GHz: the centre lies between the primary and the secondary channel.
        ScanChannel bonded = new ScanChannel(2412, 2422, 0, 1);
        assertEquals("1+5", bonded.getChannelLabel().toString());
        assertEquals(40, bonded.getSegmentWidth(0));
        // withoutSegments keeps only the primary frequency, which matches a channel built with no
        // segments.
        assertEquals(new ScanChannel(2412, 0, 0, 0), bonded.withoutSegments());
        ScanChannel split = new ScanChannel(5180, 5210, 5530, 4);
        assertEquals(2, split.getSegmentCount());
        assertEquals(5530, split.getCenterFreq(1));
        // The second centre at 5530 MHz adds channel 106 to the label after primary channel 36.
        assertEquals("36,106", split.getChannelLabel().toString());
        // A 5 GHz channel with no width set spans 20 MHz.
        assertEquals(20, new ScanChannel(5180, 0, 0, 0).getSegmentWidth(0));
        assertTrue(WifiChannels.overlaps5Ghz80.contains(new ScanChannel(5240, 5250, 0, 3)));
    }

    @Test
    public void securityParsing() {
        // Each pair is flags then expected name. WPA2 wins over WPA when both are present, an EAP
        // entry reads as EAP, plain [ESS] gives an empty name, and an unrecognised [PSK] gives
        // "?".
        String[][] cases = {
                {"[WPA2-PSK-CCMP][ESS]", "WPA2"}, {"[WPA-PSK-TKIP][WPA2-PSK-CCMP]", "WPA2"},
                {"[WPA-PSK-TKIP]", "WPA"}, {"[WEP][ESS]", "WEP"}, {"[WPA2-EAP-CCMP]", "EAP"},
                {"[ESS]", ""}, {"[PSK]", "?"}};
        for (String[] c : cases) {
            WifiSecurity security = new WifiSecurity();
            WifiSecurity.parseSecurityFlags(c[0], security);
            // The flags string is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], security.getSecurityName());
            assertFalse(security.isIbss());
        }
        WifiSecurity adHoc = new WifiSecurity();
        WifiSecurity.parseSecurityFlags("[IBSS]", adHoc);
        // Only an [IBSS] entry marks the network as ad hoc.
        assertTrue(adHoc.isIbss());
    }

    @Test
    public void dedupeRemovesDuplicatesKeepingTheOriginalOrder() {
        ArrayList<WifiAccessPoint> list = WifiAccessPoint.fromScanResults(Arrays.asList(
                scan("B", "bb:00:00:00:00:01", "[ESS]", 2412, -70, 0, 0, 0),
                scan("A", "aa:00:00:00:00:01", "[ESS]", 2437, -40, 0, 0, 0),
                scan("C", "cc:00:00:00:00:01", "[ESS]", 2462, -60, 0, 0, 0),
                scan("A", "aa:00:00:00:00:01", "[ESS]", 2437, -40, 0, 0, 0)));
        AccessPointDeduper.sortAndDedupe(list);
        // The second A is dropped, and the survivors keep their first positions rather than being
        // reordered by level or SSID.
        assertEquals(3, list.size());
        assertEquals("B", list.get(0).getSsid());
        assertEquals("A", list.get(1).getSsid());
        assertEquals("C", list.get(2).getSsid());
    }

    @Test
    public void scanHistoryShiftsInsertsAndPurges() {
        ScanHistory history = new ScanHistory();
        WifiAccessPoint b = ap("bb:00:00:00:00:02", 2412, -60);
        history.updateResults(Arrays.asList(b));
        WifiAccessPoint a = ap("aa:00:00:00:00:02", 2437, -50);
        history.updateResults(Arrays.asList(a));
        // Kept sorted by BSSID, each with its own history.
        assertEquals(Arrays.asList(a, b), history.getResults());
        int[] levelsOfB = history.getLevelHistories().get(1);
        // Slot 29 is the newest scan. b was seen at -60 one scan ago, recorded -100 when missing
        // from the latest scan, and holds 255 in the older slot where it was not yet known.
        assertEquals(-60, levelsOfB[28]);
        assertEquals(-100, levelsOfB[29]);
        assertEquals(255, levelsOfB[27]);
        int[] levelsOfA = history.getLevelHistories().get(0);
        assertEquals(-50, levelsOfA[29]);
        // Twenty-nine more scans without b, after the one already missed, make thirty missing
        // scans in all.
        for (int i = 0; i < 29; i++) {
            history.updateResults(Arrays.asList(a));
        }
        // B has now been missing for 30 scans and is purged.
        assertEquals(Arrays.asList(a), history.getResults());
    }

    @Test
    public void colorAssignerPicksUnusedThenNonOverlappingThenLeastUsed() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preference_name", Context.MODE_PRIVATE);
        ColorAssigner colors = new ColorAssigner(prefs);
        WifiAccessPoint ch1 = ap("cc:00:00:00:00:01", 2412, -50);
        WifiAccessPoint ch11 = ap("cc:00:00:00:00:02", 2462, -50);
        WifiAccessPoint ch11b = ap("cc:00:00:00:00:03", 2462, -60);
        WifiAccessPoint ch6 = ap("cc:00:00:00:00:04", 2437, -60);
        // Red and green are the candidates, recorded first for channels 1 and 11.
        colors.setCandidateColors(new int[]{Color.RED, Color.GREEN}, Arrays.asList(ch1, ch11));
        assertEquals(Color.RED, colors.getColor(ch1));
        assertEquals(Color.GREEN, colors.getColor(ch11));
        // No colour is unused; red is on a channel that does not overlap channel 11.
        assertEquals(Color.RED, colors.getColor(ch11b));
        // Channel 6 overlaps nothing recorded: the least used colour.
        assertEquals(Color.GREEN, colors.getColor(ch6));

        // With channel widths, a two-segment record is compared segment by segment.
        prefs.edit().putBoolean("use_channel_width", true).commit();
        WifiAccessPoint split = new WifiAccessPoint.Builder().setBssid("cc:00:00:00:00:05")
                .setFrequency(5180).setCenterFreq0(5210).setCenterFreq1(5530).setChannelWidth(4)
                .build();
        WifiAccessPoint inSecondSegment = ap("cc:00:00:00:00:06", 5500, -60);
        WifiAccessPoint elsewhere = ap("cc:00:00:00:00:07", 5745, -60);
        colors.updateRecords(Arrays.asList(split, inSecondSegment, elsewhere));
        assertEquals(Color.RED, colors.getColor(split));
        // 5500 MHz lies inside the second segment around 5530 MHz, so it overlaps the split
        // network and cannot reuse red.
        assertEquals(Color.GREEN, colors.getColor(inSecondSegment));
        // 5745 MHz overlaps neither segment, so red can be reused.
        assertEquals(Color.RED, colors.getColor(elsewhere));
    }

    @Test
    public void ouiLookupInTheShippedData() {
        WifiAnalyzerApp app = (WifiAnalyzerApp) RuntimeEnvironment.getApplication();
        OuiDatabase.VendorInfo cisco = app.getVendor("00:00:0C:12:34:56");
        // The prefix is matched without regard to letter case, as the mixed-case addresses here
        // show.
        assertEquals("Cisco Systems, Inc", cisco.vendorName);
        assertEquals(5, cisco.separatorIndex);
        assertEquals("Raspberry Pi Foundation", app.getVendor("b8:27:eb:00:00:01").vendorName);
        // An unknown prefix still returns a VendorInfo, but one with a null vendor name.
        assertNull(app.getVendor("12:34:56:00:00:01").vendorName);
        // A dash-separated address returns no VendorInfo at all.
        assertNull(app.getVendor("00-00-0C-12-34-56"));
        // The bundled vendor data carries a positive timestamp.
        assertTrue(app.getOuiTimestamp() > 0);
    }
}
