/*
 * Robolectric tests for the expandable access point list. The helpers open the list and read each
 * visible row's first name word, treating hidden text as "-". They also tap rows by name and read
 * the clipboard. The tests cover vendor, channel, frequency and signal on each row, group
 * expansion across scans, and sort order and direction saved in preferences. They also cover the
 * connection bar and its copied details, the connecter-app prompt and context menu, the empty
 * state, and channel width taken from a scan.
 */
package com.zenvovel.wifi.analyzer;

import static com.zenvovel.wifi.analyzer.ChannelGraphViewTest.NETWORKS;
import static com.zenvovel.wifi.analyzer.ChannelGraphViewTest.dialog;
import static com.zenvovel.wifi.analyzer.ChannelGraphViewTest.longPress;
import static com.zenvovel.wifi.analyzer.ChannelGraphViewTest.optionsMenu;
import static com.zenvovel.wifi.analyzer.ChannelGraphViewTest.prefs;
import static com.zenvovel.wifi.analyzer.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WifiListFragmentTest {

    /** Starts the main screen and taps the access point list's icon. */
    static MainScreen showList(List<ScanResult> networks) {
        // ChannelGraphViewTest.start builds the activity with these scan results; the icon tap
        // then swaps the list in.
        MainScreen screen = ChannelGraphViewTest.start(networks);
        screen.findViewById(R.id.Main_Icon_AccessPoint).performClick();
        idle(1);
        return screen;
    }

    static ExpandableListView list(MainScreen screen) {
        // Every lookup goes through the activity, so callers always get the list currently
        // attached to the screen.
        return screen.findViewById(R.id.List_Wifi_ListView);
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returning "-" for a hidden field lets tests tell a hidden value apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** @return the name shown on each row, top down */
    static List<String> names(MainScreen screen) {
        List<String> names = new ArrayList<>();
        // getChildCount() covers only rows laid out on screen, so names lists what is visible, top
        // down.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            // Only the first word is kept, so "Office5 (00:50:56:01:02:03)" becomes "Office5" and
            // an alias "Next door" becomes "Next".
            names.add(text(list(screen).getChildAt(i), R.id.Entry_Name_TextView).split(" ")[0]);
        }
        return names;
    }

    /** @return the row showing the name */
    static View row(MainScreen screen, String name) {
        // indexOf gives the first visible row with that name; for an expanded group that is the
        // group header.
        return list(screen).getChildAt(names(screen).indexOf(name));
    }

    static void tap(MainScreen screen, String name) {
        int position = names(screen).indexOf(name);
        // The child index is used as the adapter position, which matches only while the list
        // starts at its first row.
        list(screen).performItemClick(row(screen, name), position, position);
        idle(1);
    }

    static CharSequence clipboard() {
        return ((ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE)).getText();
    }

    @Test
    public void rowsShowVendorChannelFrequencySignalAndIcons() {
        MainScreen screen = showList(NETWORKS);
        // Natural order before any sort is chosen, which the sort test also expects to return to
        // at its end.
        assertEquals(Arrays.asList("Tea", "Home", "Neighbour", "Office5", "Studio5", "Adhoc"), names(screen));
        View office = row(screen, "Office5");
        assertEquals("Office5 (00:50:56:01:02:03)", text(office, R.id.Entry_Name_TextView));
        // Vendor name looked up from the BSSID prefix 00:50:56.
        assertEquals("VMware, Inc.", text(office, R.id.Entry_OUI_TextView));
        assertEquals("36", text(office, R.id.Entry_Channel_TextView));
        assertEquals("5180 MHz", text(office, R.id.Entry_Frequency_TextView));
        assertEquals("-65 dBm", text(office, R.id.Entry_Strength_TextView));
        assertEquals("EAP", text(office, R.id.Entry_Capabilities));
        // The drawable resource id shows a lock icon at signal level 4, since Office5 uses EAP.
        assertEquals(R.drawable.ic_wifi_lock_signal_4, shadowOf(((ImageView) office
                .findViewById(R.id.Entry_Security_ImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row(screen, "Adhoc").findViewById(R.id.Entry_AdHoc_TextView).getVisibility());
        // Home's two access points form one group.
        View home = row(screen, "Home");
        // A group of several points shows "..." in place of one BSSID and one channel.
        assertEquals("Home (...)", text(home, R.id.Entry_Name_TextView));
        assertEquals("...", text(home, R.id.Entry_Channel_TextView));
    }

    @Test
    public void groupStaysExpandedAcrossScans() {
        MainScreen screen = showList(NETWORKS);
        tap(screen, "Home");
        // Tapping the group header expands it, adding its two access points right under it.
        assertEquals(Arrays.asList("Tea", "Home", "Home", "Home", "Neighbour"), names(screen).subList(0, 5));
        idle(8);
        // The expanded state must survive several rescans, and after a second tap the collapsed
        // state must hold as well.
        assertTrue(list(screen).isGroupExpanded(1));
        tap(screen, "Home");
        idle(8);
        assertFalse(list(screen).isGroupExpanded(1));
    }

    @Test
    public void sortItemsOrderTheListAndTheSameItemFlipsTheDirection() {
        MainScreen screen = showList(NETWORKS);
        Menu menu = optionsMenu(screen);
        // Columns: menu item, the value stored under sort_list_by, the value stored under
        // sort_list_asc, then the six names expected top down.
        Object[][] expected = {
                {R.id.opt_sort_list_ab, 0, true, "Adhoc", "Home", "Neighbour", "Office5", "Studio5", "Tea"},
                {R.id.opt_sort_list_ab, 0, false, "Tea", "Studio5", "Office5", "Neighbour", "Home", "Adhoc"},
                {R.id.opt_sort_list_ab, 0, true, "Adhoc", "Home", "Neighbour", "Office5", "Studio5", "Tea"},
                {R.id.opt_sort_list_by_channel, 1, true, "Tea", "Home", "Neighbour", "Adhoc", "Office5", "Studio5"},
                {R.id.opt_sort_list_by_strength, 2, true, "Home", "Adhoc", "Tea", "Office5", "Neighbour", "Studio5"},
                {R.id.opt_sort_list_by_strength, 2, false, "Studio5", "Neighbour", "Office5", "Tea", "Adhoc", "Home"},
                {R.id.opt_sort_list_by_openness, 3, true, "Adhoc", "Tea", "Home", "Neighbour", "Office5", "Studio5"},
                {R.id.opt_sort_list_by_vendor, 4, true, "Adhoc", "Tea", "Home", "Studio5", "Neighbour", "Office5"},
                {R.id.opt_sort_list_by_natural, 100, true, "Tea", "Home", "Neighbour", "Office5", "Studio5", "Adhoc"}};
        for (Object[] sort : expected) {
            menu.performIdentifierAction((Integer) sort[0], 0);
            idle(1);
            // Each pick must be written to preferences as well as applied to the list.
            assertEquals(sort[1], prefs().getInt("sort_list_by", -1));
            assertEquals(sort[2], prefs().getBoolean("sort_list_asc", true));
            assertEquals(Arrays.asList(sort).subList(3, 9), names(screen));
            assertTrue(optionsMenu(screen).findItem((Integer) sort[0]).isChecked());
            // A recycled row that hid Tea's unknown vendor shows Adhoc's marker.
            assertEquals("<Local Admin>", text(row(screen, "Adhoc"), R.id.Entry_OUI_TextView));
        }
        idle(4);
        // After more scans the list keeps the natural order that was picked last.
        assertEquals(Arrays.asList("Tea", "Home", "Neighbour", "Office5", "Studio5", "Adhoc"), names(screen));
    }

    @Test
    public void connectionBarShowsTheStateAndCopiesTheConnectionInformation() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo connection = Shadow.extract(info);
        connection.setSSID("Home");
        connection.setBSSID(ChannelGraphViewTest.HOME);
        connection.setSupplicantState(SupplicantState.COMPLETED);
        connection.setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        MainScreen screen = showList(NETWORKS);
        View bar = screen.findViewById(R.id.List_ConnectionState_Layout);
        assertEquals(screen.getString(R.string.labelConnectedTo), text(bar, R.id.Main_ConnectState_TextView));
        assertEquals("Home (00:00:0c:11:22:33)", text(bar, R.id.Main_ConnectedAP_TextView));
        assertEquals("192.168.1.20", text(bar, R.id.List_IPAddress_TextView));
        // Tapping the bar while connected opens an information dialog; its positive button copies
        // the details to the clipboard.
        bar.performClick();
        AlertDialog information = dialog();
        assertTrue(((TextView) information.findViewById(android.R.id.message)).getText().toString()
                .contains("Gateway: 192.168.1.1"));
        information.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(clipboard().toString().startsWith("\"Home\"(00:00:0c:11:22:33)\n\nIP address: 192.168.1.20\n"));

        // A supplicant error broadcast turns the bar to not connected with the reason in brackets.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        idle(1);
        assertEquals("Not connected (authentication error)", text(bar, R.id.Main_ConnectState_TextView));
        // Once disconnected, a tap hands off to the system Wi-Fi picker instead of the dialog.
        bar.performClick();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void tapWithoutTheConnecterAppOffersItsStorePage() {
        MainScreen screen = showList(NETWORKS);
        // With activity checking on, starting an activity that nothing resolves throws, so the tap
        // finds no connecter app and shows the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, "Tea");
        AlertDialog prompt = dialog();
        assertEquals(screen.getString(R.string.titleConnect), shadowOf(prompt).getTitle().toString());
        // Checking is turned off again so the store intent is recorded rather than rejected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("market://details?id=com.farproc.wifi.connecter",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void contextMenuConnectsSetsAnAliasAndCopies() {
        MainScreen screen = showList(NETWORKS);
        // A group of several access points has no context menu of its own.
        assertEquals(0, longPress(screen, row(screen, "Home"), 100, 20).size());
        Menu menu = longPress(screen, row(screen, "Neighbour"), 100, 20);
        assertEquals(3, menu.size());
        // Item id 4 opens the copy dialog, whose five entries are toggled by row taps before OK
        // copies the result.
        menu.performIdentifierAction(4, 0);
        AlertDialog copy = dialog();
        assertEquals(5, copy.getListView().getCount());
        copy.getListView().performItemClick(null, 1, 1);
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        // The copied text has one line each for name, frequency with channel, capabilities and
        // vendor.
        assertEquals("Neighbour\n2442 MHz (channel 7)\n[WPA-PSK-TKIP][ESS]\nRaspberry Pi Foundation",
                clipboard().toString());

        // Item id 3 opens the alias prompt; the new alias replaces the SSID as the row's name.
        longPress(screen, row(screen, "Neighbour"), 100, 20).performIdentifierAction(3, 0);
        ChannelGraphViewTest.setAlias("Next door");
        assertTrue(names(screen).contains("Next"));

        // Item id 2 starts the connecter app for this access point; after the alias the hotspot
        // extra still carries Neighbour's BSSID.
        longPress(screen, row(screen, "Next"), 100, 20).performIdentifierAction(2, 0);
        Intent connect = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.farproc.wifi.connecter.action.CONNECT_OR_EDIT", connect.getAction());
        assertEquals(ChannelGraphViewTest.NEIGHBOUR, ((ScanResult) connect.getParcelableExtra(
                "com.farproc.wifi.connecter.extra.HOTSPOT")).BSSID);
    }

    @Test
    public void noNetworksShowTheEmptyViewAndNoSnapshotItem() {
        MainScreen screen = ChannelGraphViewTest.start(Collections.<ScanResult>emptyList());
        // With no networks the snapshot item stays hidden on the start view and on the list.
        assertFalse(optionsMenu(screen).findItem(R.id.opt_snapshot_take).isVisible());
        screen.findViewById(R.id.Main_Icon_AccessPoint).performClick();
        idle(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.List_NoItem_View).getVisibility());
        // The empty view replaces the list, which is GONE rather than just empty.
        assertEquals(View.GONE, list(screen).getVisibility());
        assertFalse(optionsMenu(screen).findItem(R.id.opt_snapshot_take).isVisible());
    }

    @Test
    public void channelWidthFollowsTheScan() {
        // The segment width is read from the point built by this first scan.
        WifiAccessPoint office = WifiAccessPoint.fromScanResults(Arrays.asList(
                ModelTest.scan("Office5", "00:50:56:01:02:99", "[ESS]", 5180, -50, 2, 5210, 0))).get(0);
        // A second scan of the same BSSID with a different value must leave the width held by the
        // earlier point at 40.
        WifiAccessPoint.fromScanResults(Arrays.asList(
                ModelTest.scan("Office5", "00:50:56:01:02:99", "[ESS]", 5180, -50, 1, 5210, 0)));
        assertEquals(40, office.getApDetails().getSegmentWidth(0));
    }
}
