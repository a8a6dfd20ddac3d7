/*
 * Drives the LAN neighbours screen with a faked Wi-Fi connection. start opens the screen from the
 * main screen's menu after giving the Wi-Fi manager a DHCP lease and sending a sticky connected
 * broadcast. The screen can then derive its subnet from that lease as soon as it is created. One
 * test checks the subnet panel, compares the neighbour list with the host's own /proc/net/arp, and
 * follows the debug menu into the raw-table screen. The other calls the private ARP parser and
 * list updater by reflection to check sorting, vendor labels, row reuse, copying a row, and the
 * empty state after a disconnect broadcast.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LanNeighborsScreenTest {

    /**
     * Opens the screen from the main menu while Wi-Fi is connected to 127.0.0.2/30 with the gateway
     * 127.0.0.1, so the sweep has no other host to probe.
     */
    static ActivityController<LanNeighborsScreen> start() {
        // Going through MainScreen's menu gives the exact intent the app builds for this screen.
        MainScreen main = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        shadowOf(main).clickMenuItem(R.id.lan_neighbors);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0xFCFFFFFF;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Sticky, so the screen still receives the connected state when it registers its receiver,
        // even though the broadcast is sent before the screen exists.
        app.sendStickyBroadcast(wifi(true));
        return Robolectric.buildActivity(LanNeighborsScreen.class, intent).setup();
    }

    static Intent wifi(boolean connected) {
        // connected chooses both the detailed and the coarse state together, so the two never
        // disagree.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle(int millis) {
        // Advances the main looper's clock by millis, running every message that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsSubnetAndArpNeighbours() throws Exception {
        // Debug mode adds the Debug item to the options menu checked further down.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_name", 0).edit()
                .putBoolean("debug", true).commit();
        ActivityController<LanNeighborsScreen> controller = start();
        LanNeighborsScreen screen = controller.get();
        View window = screen.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subnet_info).getVisibility());
        assertEquals("127.0.0.1", text(window, R.id.gateway));
        assertEquals("255.255.255.252", text(window, R.id.netmask));
        assertEquals("127.0.0.0/30", text(window, R.id.network));
        // A /30 spans 4 addresses, .0 to .3; leaving out the network (.0) and broadcast (.3)
        // addresses gives 2 hosts, .1 and .2.
        assertEquals("127.0.0.1 - 127.0.0.2 (2 hosts)", text(window, R.id.ip_range));
        // The ad stand-in serves no ad, so its view stays hidden.
        assertEquals(View.GONE, ((ViewGroup) screen.findViewById(R.id.ad_parent)).getChildAt(0).getVisibility());

        // The first ARP read follows 500 ms after the start: the list shows its complete entries.
        Field neighbors = LanNeighborsScreen.class.getDeclaredField("neighbors");
        neighbors.setAccessible(true);
        // Polls at most 100 times. Each round sleeps in real time and also advances the looper, so
        // an ARP read that finishes off the main looper gets delivered; neighbors stays null until
        // then.
        for (int i = 0; i < 100 && neighbors.get(screen) == null; i++) {
            Thread.sleep(50);
            idle(100);
        }
        // The expected rows come from the machine running the test, so the assertion holds
        // whatever that table holds.
        String arp = new String(Files.readAllBytes(Paths.get("/proc/net/arp")), StandardCharsets.US_ASCII);
        ListView list = screen.findViewById(android.R.id.list);
        // Skips the header line and counts the rows whose third column (the flags) is not 0x0,
        // that is, only complete entries.
        assertEquals(arp.lines().skip(1).filter(l -> !l.split("\\s+")[2].equals("0x0")).count(), list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(arp.contains(text(list.getAdapter().getView(i, null, list), R.id.ip) + " "));
        }

        // The Debug item shows the raw ARP table.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals("Debug", menu.getItem(0).getTitle());
        // The Debug item has id 0, so this runs it as if it had been tapped.
        menu.performIdentifierAction(0, 0);
        Intent debug = shadowOf(screen).getNextStartedActivity();
        // The raw text begins with the ARP table's header line.
        assertTrue(debug.getStringExtra("text").startsWith("IP address"));
        ViewGroup content = Robolectric.buildActivity(LanNeighborsDebugScreen.class, debug).setup().get()
                .findViewById(android.R.id.content);
        // The debug screen shows that text unchanged in the first child of its content's first
        // child.
        assertEquals(debug.getStringExtra("text"), ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0))
                .getText().toString());
        controller.pause();
    }

    @Test
    public void arpLinesSortVendorsCopyAndDisconnect() throws Exception {
        ActivityController<LanNeighborsScreen> controller = start();
        LanNeighborsScreen screen = controller.get();
        // parseArpLine is private. It gives null for the header and otherwise a row whose toString
        // joins the address, type, flags and MAC.
        Method parse = LanNeighborsScreen.class.getDeclaredMethod("parseArpLine", String.class);
        parse.setAccessible(true);
        assertNull(parse.invoke(screen, "IP address       HW type     Flags       HW address            Mask     Device"));
        // An incomplete entry (flags 0) parses too; the reader leaves it out.
        assertEquals("127.0.0.9  \t0x1  \t0x0  \t00:00:00:00:00:00",
                parse.invoke(screen, "127.0.0.9        0x1         0x0         00:00:00:00:00:00     *        lo").toString());
        List<Object> rows = new ArrayList<>();
        // Given out of order: .100 has a MAC whose first byte 02 has the locally administered bit
        // set, .3 an unknown vendor, and .20 a known vendor.
        for (String line : new String[]{"127.0.0.100 0x1 0x2 02:fc:00:00:00:05 * lo",
                "127.0.0.3 0x1 0x2 00:ab:cd:33:44:55 * lo", "127.0.0.20 0x1 0x6 b8:27:eb:12:34:56 * lo"}) {
            rows.add(parse.invoke(screen, line));
        }
        Method update = LanNeighborsScreen.class.getDeclaredMethod("updateNeighbors", List.class);
        update.setAccessible(true);
        // Leaving the screen while the names are looked up frees them to be looked up on return.
        update.invoke(screen, new ArrayList<>(rows));
        controller.pause();
        // pendingHosts holds the addresses whose names are being looked up; pausing must empty it,
        // or the update after resume would not queue them again.
        assertTrue(((Set<?>) ReflectionHelpers.getField(screen, "pendingHosts")).isEmpty());
        controller.resume();
        // Runs what resume posted before the list is updated a second time.
        idle(0);
        update.invoke(screen, rows);
        // Gives the posted update and the name lookups time to be delivered to the list.
        idle(100);

        // Sorted by address; the vendor label hides for an unknown vendor and shows again when the
        // row is reused for a locally administered address.
        ListView list = screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter inflate a new row; the rows come out sorted as .3,
        // .20, .100.
        View row = adapter.getView(0, null, list);
        assertEquals("127.0.0.3", text(row, R.id.ip));
        assertEquals(View.GONE, row.findViewById(R.id.oui).getVisibility());
        // Reusing the row whose vendor label was hidden checks that the adapter makes the label
        // visible again, rather than only setting its text.
        row = adapter.getView(2, row, list);
        assertEquals("127.0.0.100", text(row, R.id.ip));
        assertEquals(View.VISIBLE, row.findViewById(R.id.oui).getVisibility());
        assertEquals("<Local Admin>", text(row, R.id.oui));
        // Position 1 is .20, whose MAC prefix has a known vendor.
        assertEquals("Raspberry Pi Foundation", text(adapter.getView(1, row, list), R.id.oui));
        Method compare = LanNeighborsScreen.class.getDeclaredMethod("compareIps", String.class, String.class);
        compare.setAccessible(true);
        // compareIps is static, hence the null target. Together with .3 < .20 < .100 above, which
        // string order would reverse, this shows the octets are compared as numbers.
        assertTrue((int) compare.invoke(null, "10.8.0.2", "198.51.100.2") < 0);
        assertTrue((int) compare.invoke(null, "198.51.100.2", "10.8.0.2") > 0);

        // Long press, Copy: IP, MAC, (host name,) vendor.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        // A dialog follows the Copy item, and its positive button puts the text on the clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        String copied = ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        // The host-name line may or may not be present, so only the start and the end of the
        // copied text are checked.
        assertTrue(copied, copied.startsWith("127.0.0.20\nb8:27:eb:12:34:56\n"));
        assertTrue(copied, copied.endsWith("\nRaspberry Pi Foundation"));

        // A plain (non-sticky) disconnected broadcast clears the list, hides the subnet panel and
        // shows the not-connected text.
        RuntimeEnvironment.getApplication().sendBroadcast(wifi(false));
        idle(0);
        assertEquals("Not connected to a Wi-Fi network", text(screen.getWindow().getDecorView(), android.R.id.empty));
        assertEquals(View.GONE, screen.findViewById(R.id.subnet_info).getVisibility());
        assertEquals(0, list.getCount());
        controller.pause();
    }
}
