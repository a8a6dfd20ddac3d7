/*
 * Lists the devices on the current Wi-Fi subnet by repeatedly reading the kernel ARP table, while
 * a second worker probes the subnet's other addresses so that live hosts get ARP entries. The
 * network state broadcast drives the work: on connect it fills the subnet panel and starts both
 * worker threads and a lookup pool, and on disconnect or pause they are stopped and their queued
 * main-thread callbacks cancelled. Workers hand results to the main thread through DelayedTask
 * posts, where updateNeighbors sorts rows by address, keeps known host names and submits reverse
 * lookups that report back the same way. A context menu copies a row's details through a
 * multi-choice dialog.
 */
package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Preconditions;
import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.ApLabelBinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanNeighborsScreen extends FragmentActivity {
    private static final Pattern ARP_LINE_PATTERN = Pattern
            .compile("^(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3})\\s+0x(\\d+)\\s+0x(\\d+)\\s+([0-9a-fA-F\\:]+).*$");
    /**
     * Shared with the rest of the app, which is why DelayedTask tracks its own posts instead of
     * clearing the whole handler.
     */
    private final static Handler mainHandler = WifiAnalyzerApp.MAIN_HANDLER;
    private ListView listView;
    private TextView emptyView;
    private WifiManager wifiManager;
    private DhcpInfo dhcpInfo;
    /**
     * Current rows, replaced wholesale by updateNeighbors and null while disconnected. Read by the
     * adapter, the context menu and HostNameUpdateTask, all on the main thread.
     */
    private List<Neighbor> neighbors;

    private AdView adView;
    private SharedPreferences preferences;
    private ExecutorService executor;
    private TextView gatewayText;
    private TextView netmaskText;
    private TextView networkText;
    private TextView ipRangeText;
    private View subnetInfoPanel;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private ProgressBar progressBar;
    private PingSweepTask pingTask;
    private ArpReloadTask arpTask;

    /**
     * Drives the start and stop of all scanning from the Wi-Fi network state; it is registered
     * only between onResume and onPause.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                final NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo extra counts as disconnected.
                final boolean connected = info != null && info.isConnected();

                if (connected) {
                    // Refreshed on every connected broadcast, so the ping sweep always reads the
                    // latest lease values.
                    dhcpInfo = NetworkUtils.fillNetmask(wifiManager);

                    emptyView.setText(R.string.nothing_yet);

                    // Repeated connected broadcasts are harmless here because startTasks does
                    // nothing once the workers exist.
                    startTasks();

                    if (dhcpInfo != null) {
                        // The visibility check keeps the fade-in from replaying on each repeated
                        // connected broadcast.
                        if (subnetInfoPanel.getVisibility() != View.VISIBLE) {
                            subnetInfoPanel.clearAnimation();
                            subnetInfoPanel.startAnimation(fadeInAnimation);
                            subnetInfoPanel.setVisibility(View.VISIBLE);
                        }

                        gatewayText.setText(NetworkUtils.intToIp(dhcpInfo.gateway));

                        // The byte-swapped form keeps the host bits low, which the ping sweep's
                        // loop over hostIp from 1 also relies on. The values are swapped back
                        // before formatting.
                        final int netmask = NetworkUtils.swapEndian(dhcpInfo.netmask);
                        final int gateway = NetworkUtils.swapEndian(dhcpInfo.gateway);
                        final int hostMask = ~netmask;
                        final int ipStart = gateway & netmask;
                        final int prefixLength = Integer.bitCount(netmask);
                        final String ipStartStr = NetworkUtils.intToIp(NetworkUtils.swapEndian(ipStart | 1));
                        final String ipEndStr = NetworkUtils.intToIp(NetworkUtils.swapEndian(ipStart | (hostMask - 1)));

                        netmaskText.setText(NetworkUtils.intToIp(dhcpInfo.netmask));
                        networkText.setText(NetworkUtils.intToIp(NetworkUtils.swapEndian(ipStart))
                                + "/" + prefixLength);
                        final int ipsCount = Math.max(hostMask - 1, 0);
                        ipRangeText.setText(getString(R.string.format_ip_range, ipStartStr,
                                ipEndStr, ipsCount));
                    }
                } else {
                    // Clearing dhcpInfo makes a sweep that is still running return early, and
                    // updateNeighbors(null) empties the list before the workers are stopped.
                    dhcpInfo = null;

                    emptyView.setText(R.string.not_connected);

                    updateNeighbors(null);
                    stopTasks();

                    // Mirrors the fade-in check so repeated disconnect broadcasts do not replay
                    // the fade-out.
                    if (subnetInfoPanel.getVisibility() != View.GONE) {
                        subnetInfoPanel.clearAnimation();
                        subnetInfoPanel.startAnimation(fadeOutAnimation);
                        subnetInfoPanel.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Runnable for the app-wide main handler that records itself while pending. cancelAll can then
     * remove only this screen's callbacks without touching others on the shared handler. Posting
     * the same task twice keeps one set entry, and removeCallbacks drops every queued copy. The
     * workers post while the main thread runs or cancels tasks, so the set is only touched under
     * the class lock, and a post and its entry are one step that cancelAll cannot split.
     */
    private abstract static class DelayedTask implements Runnable {
        /**
         * Static, so it spans every instance of this screen. Touched only inside the class-wide
         * lock.
         */
        private static final HashSet<DelayedTask> pendingTasks = new HashSet<>();

        static synchronized void post(DelayedTask task) {
            mainHandler.post(task);
            pendingTasks.add(task);
        }

        static synchronized void postDelayed(DelayedTask task, long delay) {
            mainHandler.postDelayed(task, delay);
            pendingTasks.add(task);
        }

        static synchronized void cancelAll() {
            for (final DelayedTask task : pendingTasks) {
                mainHandler.removeCallbacks(task);
            }

            pendingTasks.clear();
        }

        @Override
        public void run() {
            // The entry is removed before runTask, so a re-post of the same task made during or
            // after the run is still tracked for cancelAll.
            synchronized (DelayedTask.class) {
                pendingTasks.remove(this);
            }
            runTask();
        }

        public abstract void runTask();
    }

    /**
     * Asks the ping worker for one more sweep. The worker re-posts this 5 s after each completed
     * sweep, so sweeps never overlap.
     */
    private final DelayedTask pingTrigger = new DelayedTask() {
        @Override
        public void runTask() {
            if (pingTask != null) {
                pingTask.enqueue(1);
            }
        }
    };
    /**
     * Asks the ARP worker for one more reload. It is re-posted 3.5 s after each reload, giving a
     * steady refresh while connected.
     */
    private final DelayedTask arpTrigger = new DelayedTask() {
        @Override
        public void runTask() {
            if (arpTask != null) {
                arpTask.enqueue(1);
            }
        }
    };
    /**
     * Posted from the ping worker at the start of each sweep; the UI work itself runs on the main
     * thread.
     */
    private final DelayedTask showProgress = new DelayedTask() {
        @Override
        public void runTask() {
            progressBar.startAnimation(fadeInAnimation);
            progressBar.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Posted from the ping worker's finally block, so the bar is hidden even when a sweep is
     * interrupted.
     */
    private final DelayedTask hideProgress = new DelayedTask() {
        @Override
        public void runTask() {
            progressBar.startAnimation(fadeOutAnimation);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Keys (ip + mac) of hosts whose reverse lookup has been submitted and not yet reported back.
     * Used only on the main thread, so no locking is needed.
     */
    private final Set<String> pendingHosts = new HashSet<>();

    private static final Comparator<Neighbor> IP_COMPARATOR = new Comparator<Neighbor>() {
        @Override
        public int compare(Neighbor n1, Neighbor n2) {
            return compareIps(n1.ip, n2.ip);
        }
    };

    /**
     * One parsed ARP row. Everything except hostName is fixed at parse time.
     */
    private static final class Neighbor {
        final String ip;
        final int hwType;
        final int flags;
        final String mac;
        /**
         * Null until a reverse lookup reports back, or until a name is carried over from the
         * previous list. It is written only on the main thread.
         */
        String hostName;

        Neighbor(String ip, int hwType, int flags, String mac) {
            this.ip = ip;
            this.hwType = hwType;
            this.flags = flags;
            this.mac = mac;
        }

        @Override
        public String toString() {
            // Uses Locale.US so hex formatting does not vary with the device locale.
            return String.format(Locale.US, "%s  \t0x%x  \t0x%x  \t%s", ip, hwType, flags, mac);
        }
    }

    /**
     * Worker thread fed by a one-slot queue. Any nonzero command runs handleCommand, and 0 makes
     * the loop return and the thread end.
     */
    private abstract class CommandThread extends Thread {
        /**
         * Capacity 1 means at most one command waits; enqueue blocks until the worker has taken
         * the previous one.
         */
        private final BlockingQueue<Integer> commands = new ArrayBlockingQueue<>(1);

        protected abstract void handleCommand(int command) throws InterruptedException;

        private void processCommands() throws InterruptedException {
            while (true) {
                final int command = commands.take();
                // Command 0 is the stop request sent by stopTask.
                if (command == 0) {
                    return;
                }

                handleCommand(command);
            }
        }

        /**
         * The caller's interrupt is logged and the command dropped rather than rethrown.
         */
        void enqueue(int command) {
            try {
                commands.put(command);
            } catch (InterruptedException e) {
                Log.e("arp", "RefreshTask command", e);
            }
        }

        /**
         * An interrupt, whether from take() or from a loop's isInterrupted check, ends the thread
         * after logging it.
         */
        @Override
        public void run() {
            try {
                processCommands();
            } catch (InterruptedException e) {
                Log.e("arp", getName() + " loop", e);
            }
        }
    }

    private class PingSweepTask extends CommandThread {
        private void pingAllHosts() throws InterruptedException {
            // Without a lease address and mask there is no subnet to walk. In that case
            // pingTrigger is still re-posted by handleCommand.
            if (dhcpInfo == null || dhcpInfo.ipAddress == 0 || dhcpInfo.netmask == 0) {
                return;
            }

            final int ipAddr = NetworkUtils.swapEndian(dhcpInfo.ipAddress);
            final int netmask = NetworkUtils.swapEndian(dhcpInfo.netmask);
            final int gateway = NetworkUtils.swapEndian(dhcpInfo.gateway);

            final int hostMask = ~netmask;
            final int startIp = gateway & netmask;

            // Visits every host number except 0 (network) and hostMask (broadcast). For a /24 that
            // is 1 to 254.
            for (int hostIp = 1; hostIp <= hostMask - 1; ++hostIp) {
                final int ip = startIp | hostIp;
                // Skips this device and the gateway.
                if (ip == ipAddr || ip == gateway) {
                    continue;
                }

                try {
                    // Checked once per address so stopTask's interrupt ends a long sweep quickly.
                    // The InterruptedException is not caught by the IOException handler below.
                    if (isInterrupted()) {
                        throw new InterruptedException();
                    }
                    final InetAddress addr = InetAddress.getByAddress(NetworkUtils
                            .intToBytes(NetworkUtils.swapEndian(ip)));
                    // The result is ignored. Sending to a local address makes the system resolve
                    // it through ARP, which is what puts the host in the table ArpReloadTask
                    // reads. The timeout argument is in milliseconds.
                    addr.isReachable(3);
                } catch (IOException e) {
                    Log.e("arp", "IP test failed", e);
                }
            }
        }

        @Override
        protected void handleCommand(int command) throws InterruptedException {
            DelayedTask.post(showProgress);
            try {
                pingAllHosts();

                // Reached only after a full sweep. An interrupt skips it, so a stopped worker is
                // not re-triggered.
                DelayedTask.postDelayed(pingTrigger, 5000);
            } finally {
                DelayedTask.post(hideProgress);
            }
        }
    }

    private class ArpReloadTask extends CommandThread {
        @Override
        protected void handleCommand(int command) throws InterruptedException {
            // An interrupt while reading propagates and skips the re-post below.
            reloadArpTable();

            DelayedTask.postDelayed(arpTrigger, 3500);
        }

        private void reloadArpTable() throws InterruptedException {
            try {
                // Kernel ARP cache, one row per neighbor after a header row.
                final FileInputStream arpTable = new FileInputStream("/proc/net/arp");
                final LineNumberReader reader = new LineNumberReader(new InputStreamReader(
                        arpTable, "US-ASCII"));
                try {
                    final ArrayList<Neighbor> parsed = new ArrayList<>(32);
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Lets stopTask end a reload between rows.
                        if (isInterrupted()) {
                            throw new InterruptedException();
                        }

                        // Rows that do not match, including the header, return null and are
                        // skipped.
                        final Neighbor neighbor = parseArpLine(line);
                        if (neighbor != null &&
                                // 0 = Incomplete
                                neighbor.flags != 0) {

                            parsed.add(neighbor);
                        }
                    }

                    // The list is built on the worker thread and handed over whole, so
                    // updateNeighbors only ever runs on the main thread.
                    DelayedTask.post(new DelayedTask() {
                        @Override
                        public void runTask() {
                            updateNeighbors(parsed);
                        }
                    });

                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("arp", "read /proc/net/arp failed", e);
            }
        }
    }

    private static class InvalidAddressException extends Exception {
        InvalidAddressException(String ipv4) {
            super(ipv4 + " is not a valid IPv4 address");
        }

        InvalidAddressException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Returns null for a line that does not match ARP_LINE_PATTERN, or whose type or flags digits
     * fail to parse as hex.
     */
    private Neighbor parseArpLine(String line) {
        final Neighbor neighbor;

        final Matcher matcher = ARP_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            try {
                neighbor = new Neighbor(
                        matcher.group(1),
                        Integer.valueOf(matcher.group(2), 16),
                        Integer.valueOf(matcher.group(3), 16),
                        matcher.group(4));
            } catch (NumberFormatException nfe) {
                return null;
            }
        } else {
            neighbor = null;
        }

        return neighbor;
    }

    private static int parseIpv4(String ipv4) throws InvalidAddressException {
        int ret = 0;

        // The limit of 5 keeps trailing empty parts, so "1.2.3.4." and "1.2.3.4.5" both give five
        // parts and are rejected.
        final String[] parts = ipv4.split("\\.", 5);

        if (parts.length != 4) {
            throw new InvalidAddressException(ipv4);
        }

        try {
            final int val1 = Integer.valueOf(parts[0]);
            if (val1 < 0 || val1 > 255) {
                throw new InvalidAddressException(ipv4);
            }

            final int val2 = Integer.valueOf(parts[1]);
            if (val2 < 0 || val2 > 255) {
                throw new InvalidAddressException(ipv4);
            }

            final int val3 = Integer.valueOf(parts[2]);
            if (val3 < 0 || val3 > 255) {
                throw new InvalidAddressException(ipv4);
            }

            final int val4 = Integer.valueOf(parts[3]);
            if (val4 < 0 || val4 > 255) {
                throw new InvalidAddressException(ipv4);
            }

            ret = val1 | (val2 << 8) | (val3 << 16) | (val4 << 24);
        } catch (NumberFormatException e) {
            throw new InvalidAddressException(e);
        }

        return ret;
    }

    private static int compareIps(String ip1str, String ip2str) {
        int ip1;
        try {
            ip1 = NetworkUtils.swapEndian(parseIpv4(ip1str));
        } catch (InvalidAddressException e) {
            ip1 = -1;
        }

        int ip2;
        try {
            ip2 = NetworkUtils.swapEndian(parseIpv4(ip2str));
        } catch (InvalidAddressException e) {
            ip2 = -1;
        }

        return Integer.compareUnsigned(ip1, ip2);
    }

    /**
     * Asks the worker to finish, waits 100 ms, then interrupts it and waits without a limit. An
     * interrupt of the calling thread abandons the wait silently.
     */
    private static void stopTask(CommandThread task) {
        // The stop command is queued behind any command already waiting, so the worker may run one
        // more sweep or reload before it sees 0, unless the interrupt cuts it short.
        task.enqueue(0);

        try {
            task.join(100);
            if (task.isAlive()) {
                task.interrupt();
                task.join();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Carries a finished reverse lookup to the main thread and applies it to the matching row.
     */
    private class HostNameUpdateTask extends DelayedTask {
        private final String ip;
        private final String mac;
        private final String hostName;

        HostNameUpdateTask(String ip, String mac, String hostName) {
            this.ip = ip;
            this.mac = mac;
            this.hostName = hostName;
        }

        @Override
        public void runTask() {
            try {
                // A null name or an empty list still reaches the finally block, so the key is
                // always released.
                if (hostName == null || neighbors == null) {
                    return;
                }

                for (Neighbor n : neighbors) {
                    if (ip.equals(n.ip) && mac.equals(n.mac)) {
                        // Redraws only when the name actually changes.
                        if (!hostName.equals(n.hostName)) {
                            n.hostName = hostName;
                            notifyListChanged();
                        }
                        return;
                    }
                }
            } finally {
                // Releasing the key lets the next list update submit a fresh lookup for this host,
                // so names are re-resolved after every ARP reload.
                final String key = ip + mac;
                pendingHosts.remove(key);
            }
        }
    }

    /**
     * Runs on the executor pool. The result is posted to the main thread rather than returned, and
     * the Future from submit is never read.
     */
    private class HostLookupCallable implements Callable<Object> {
        private final String ip;
        private final String mac;

        HostLookupCallable(String ip, String mac) {
            this.ip = ip;
            this.mac = mac;
        }

        @Override
        public Object call() {
            try {
                final InetAddress address = InetAddress.getByName(ip);
                // Gives back the address text itself when no name is found. The adapter and the
                // copy dialog hide a name equal to the IP.
                final String hostName = address.getCanonicalHostName();
                // An UnknownHostException posts nothing, so that host's key stays in pendingHosts
                // until stopTasks clears it.
                DelayedTask.post(new HostNameUpdateTask(ip, mac, hostName));
            } catch (UnknownHostException e) {
            }

            return null;
        }
    }

    /**
     * Replaces the list with newNeighbors, or clears it for null. Names already resolved are
     * carried over by IP and MAC.
     */
    private void updateNeighbors(List<Neighbor> newNeighbors) {
        // Matching is by both IP and MAC, so a new device reusing an address does not inherit the
        // old name.
        if (newNeighbors != null && neighbors != null) {
            for (Neighbor newNeighbor : newNeighbors) {
                final int count = neighbors.size();
                for (int i = 0; i < count; ++i) {
                    final Neighbor oldNeighbor = neighbors.get(i);
                    if (oldNeighbor.hostName != null
                            && newNeighbor.ip.equals(oldNeighbor.ip)
                            && newNeighbor.mac.equals(oldNeighbor.mac)) {
                        newNeighbor.hostName = oldNeighbor.hostName;
                        // Each old row gives its name at most once. count is re-read for every new
                        // row, so the shrinking list stays in bounds.
                        neighbors.remove(i);
                        break;
                    }
                }
            }
        }

        // Sorting happens before notifyListChanged, so the adapter always sees rows in address
        // order.
        neighbors = newNeighbors;
        if (neighbors != null) {
            Collections.sort(neighbors, IP_COMPARATOR);
        }

        notifyListChanged();

        // Submits a lookup only for hosts without one already in flight, so every ARP reload does
        // not queue duplicates.
        if (neighbors != null) {
            for (Neighbor neighbor : neighbors) {
                final String key = neighbor.ip + neighbor.mac;
                if (!pendingHosts.contains(key)) {
                    // A non-null list arrives only while the tasks run, because stopTasks cancels
                    // queued updates after the workers are joined.
                    Preconditions.checkState(executor != null);
                    executor.submit(new HostLookupCallable(neighbor.ip, neighbor.mac));
                    pendingHosts.add(key);
                }
            }
        }
    }

    /**
     * Starts the lookup pool and both workers together. The all-null check makes repeated calls
     * no-ops until stopTasks resets them.
     */
    private void startTasks() {
        if (executor == null && pingTask == null && arpTask == null) {
            // Up to eight reverse lookups run at once; more wait in the pool's queue.
            executor = Executors.newFixedThreadPool(8);

            pingTask = new PingSweepTask();
            pingTask.setName("PingAllHostsTask");
            pingTask.start();

            arpTask = new ArpReloadTask();
            arpTask.setName("ReloadArpTableTask");
            arpTask.start();

            // The sweep starts at once and the first ARP read follows 500 ms later.
            DelayedTask.post(pingTrigger);
            DelayedTask.postDelayed(arpTrigger, 500);
        }
    }

    /**
     * The workers are joined before cancelAll runs. Callbacks they post while stopping, such as
     * hideProgress or a list update, are therefore removed too. The lookups in flight are dropped
     * with them, so their keys are freed for the next start to look those hosts up again.
     */
    private void stopTasks() {
        if (pingTask != null) {
            stopTask(pingTask);
            pingTask = null;
        }

        if (arpTask != null) {
            stopTask(arpTask);
            arpTask = null;
        }

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        DelayedTask.cancelAll();
        pendingHosts.clear();
    }

    /**
     * Reads neighbors directly, so every change must be followed by notifyListChanged on the main
     * thread.
     */
    private class NeighborAdapter extends BaseAdapter {
        private final Context context;

        NeighborAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            return neighbors == null ? 0 : neighbors.size();
        }

        @Override
        public Object getItem(int position) {
            // The position stands in for the item. Callers read neighbors directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.neighbour_entry, parent, false);
            }

            // getCount returns 0 for a null list, so a row is never requested then.
            Preconditions.checkState(neighbors != null);

            final Neighbor n = neighbors.get(position);
            ((TextView) convertView.findViewById(R.id.ip)).setText(n.ip);

            final TextView hostNameTv = convertView.findViewById(R.id.host_name);
            // A name equal to the IP means the lookup found nothing, so the line is hidden.
            if (n.hostName != null && !n.hostName.equals(n.ip)) {
                hostNameTv.setText(n.hostName);
                hostNameTv.setVisibility(View.VISIBLE);
            } else {
                hostNameTv.setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.mac)).setText(n.mac);

            final TextView ouiText = convertView.findViewById(R.id.oui);

            // Fills the vendor line from the MAC prefix.
            ApLabelBinder.bindApLabel(getApplication(), n.mac, ouiText);

            return convertView;
        }
    }

    private void notifyListChanged() {
        ((NeighborAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Adds a banner only when Settings allows ads. It stays hidden until an ad loads.
     */
    private void initAdView() {
        if (Settings.canShowAd(this)) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("banner ca-app-pub-0000000000000000/0000000000");
            adView.setVisibility(View.GONE);

            final LinearLayout layout = findViewById(R.id.ad_parent);
            layout.addView(adView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            adView.setAdListener(new AdListener() {
                // Opening the ad is counted as a click. The banner is then removed and destroyed,
                // and Settings is told to schedule hiding ads.
                private void recordAdClick() {
                    WifiAnalyzerApp application = (WifiAnalyzerApp) getApplication();
                    application.onAdEvent(LanNeighborsScreen.this, "Click");
                    Settings.scheduleAdHide(getSharedPreferences("preference_name", Context.MODE_PRIVATE));

                    // The null check guards against a second open event after the banner is
                    // already gone.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                        ((ViewGroup) adView.getParent()).removeView(adView);
                        adView.destroy();
                        adView = null;
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }

                    WifiAnalyzerApp application = (WifiAnalyzerApp) getApplication();
                    application.onAdEvent(LanNeighborsScreen.this, "Receive");
                }

                @Override
                public void onAdOpened() {
                    recordAdClick();
                }
            });

            // Any failure while loading is logged, leaving the screen usable without a banner.
            try {
                adView.loadAd(Settings.buildAdRequest(this, "LAN"));
            } catch (Throwable e) {
                Log.e("LanNeighbors", "initAdView", e);
            }

            // With the "test_ad" preference on, the banner area gets a translucent red background.
            if (preferences.getBoolean("test_ad", false)) {
                adView.setBackgroundColor(Settings.getTransparentRedColor());
            }
        }
    }

    private boolean isImmersiveModeEnabled() {
        return Settings.isImmersiveMode(preferences);
    }

    /**
     * Only builds views here. Scanning starts from the receiver registered in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("preference_name", Context.MODE_PRIVATE);

        ActionBarHelper.setHomeUpEnabled(this, true);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        setContentView(R.layout.neighbour_list_screen);

        emptyView = findViewById(android.R.id.empty);

        progressBar = findViewById(R.id.scanning);
        progressBar.setVisibility(View.GONE);

        listView = findViewById(android.R.id.list);
        listView.setAdapter(new NeighborAdapter(this));
        listView.setEmptyView(emptyView);

        subnetInfoPanel = findViewById(R.id.subnet_info);
        subnetInfoPanel.setVisibility(View.GONE);

        gatewayText = findViewById(R.id.gateway);
        netmaskText = findViewById(R.id.netmask);
        networkText = findViewById(R.id.network);
        ipRangeText = findViewById(R.id.ip_range);

        // The 300 ms durations override the durations set in the animation resources.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
        fadeInAnimation.setDuration(300);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
        fadeOutAnimation.setDuration(300);

        // Long-pressing a row opens the copy menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        initAdView();

        if (isImmersiveModeEnabled()) {
            ActivityTheme.setActionBarBackground(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds the copy item only for the neighbor list.
        if (v == listView) {
            menu.add(R.string.contextCopy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
                    if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                        final AdapterView.AdapterContextMenuInfo adapterInfo =
                                (AdapterView.AdapterContextMenuInfo) menuInfo;

                        // The bounds check covers a list that changed between the long press and
                        // the menu click.
                        if (neighbors != null && adapterInfo.position >= 0 &&
                                adapterInfo.position <= neighbors.size() - 1) {

                            final Neighbor n = neighbors.get(adapterInfo.position);
                            final CopyDetailsDialog dlg = new CopyDetailsDialog();
                            final Bundle args = new Bundle();
                            args.putString("IP", n.ip);
                            args.putString("MAC", n.mac);
                            // Skips a name that merely repeats the IP, as the list row does.
                            if (n.hostName != null && !n.hostName.equals(n.ip)) {
                                args.putString("HOST", n.hostName);
                            }

                            final OuiDatabase.VendorInfo vendor = ((WifiAnalyzerApp) getApplication())
                                    .getVendor(n.mac);
                            if (vendor != null && vendor.vendorName != null) {
                                args.putString("OUI", vendor.vendorName);
                            }

                            dlg.setArguments(args);
                            dlg.show(getSupportFragmentManager(), "copy");
                        }
                    }

                    // Returning false leaves the click to continue through the normal menu
                    // handling.
                    return false;
                }
            });
        }
    }

    /**
     * Static with its data in arguments, so the fragment manager can recreate it; the checkboxes
     * then start all checked again.
     */
    public static class CopyDetailsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final Bundle args = getArguments();

            final ArrayList<String> items = new ArrayList<>(4);
            items.add(args.getString("IP"));
            items.add(args.getString("MAC"));
            final String hostName = args.getString("HOST");
            if (hostName != null) {
                items.add(hostName);
            }

            final String ouiText = args.getString("OUI");
            if (ouiText != null) {
                items.add(ouiText);
            }

            // Every available detail starts checked, so the copy button alone copies everything.
            final boolean[] checked = new boolean[items.size()];
            for (int i = 0; i < items.size(); ++i) {
                checked[i] = true;
            }

            return new AlertDialog.Builder(getActivity())
                    .setMultiChoiceItems(items.toArray(new String[items.size()]), checked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checked[which] = isChecked;
                                }
                            })
                    .setPositiveButton(R.string.contextCopy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final StringBuilder builder = new StringBuilder();
                            CharSequence result = builder;

                            // Joins the checked items in list order, one per line.
                            for (int k = 0, size = items.size(); k < size; ++k) {
                                if (checked[k]) {
                                    builder.append(items.get(k));
                                    builder.append("\n");
                                }
                            }

                            // Drops the trailing newline. With nothing checked the builder stays
                            // empty and an empty string is copied.
                            if (builder.length() > 1) {
                                result = builder.subSequence(0, builder.length() - 1);
                            }

                            final ClipboardManager clipboard =
                                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(result);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /**
     * The menu is shown only when the "debug" preference adds its item, since the result is true
     * only then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        super.onCreateOptionsMenu(menu);

        if (getSharedPreferences("preference_name", Context.MODE_PRIVATE)
                .getBoolean("debug", false)) {
            menu.add("Debug").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Reads the whole ARP file in 4 KB chunks and passes the raw text to the
                        // debug screen.
                        final InputStreamReader in = new InputStreamReader(
                                new FileInputStream("/proc/net/arp"),
                                "US-ASCII");
                        final StringWriter out = new StringWriter();
                        final char[] buffer = new char[4096];
                        for (; ; ) {
                            final int read = in.read(buffer);
                            if (-1 == read) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }

                        final String text = out.toString();

                        final Intent intent = new Intent(LanNeighborsScreen.this, LanNeighborsDebugScreen.class);
                        intent.putExtra("text", text);

                        startActivity(intent);
                        in.close();
                    } catch (IOException e) {
                        Toast.makeText(LanNeighborsScreen.this, e.toString(), Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
            });
            result = true;
        }

        return result;
    }

    /**
     * Destroys the banner with the screen. It may already be null if an ad was opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Only the home button is handled; anything else returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP returns to an existing main screen instead of stacking a new one.
                final Intent intent = new Intent(this, MainScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Unregisters first so no broadcast can restart the tasks while they are being stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(wifiStateReceiver);
        // Scanning does not run while the screen is in the background.
        stopTasks();

        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Scanning starts only once the receiver is delivered a connected state.
     */
    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Reapplies the immersive UI each time the window regains focus, while that preference is on.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && isImmersiveModeEnabled()) {
            ActivityTheme.setImmersiveUi(this);
        }
    }
}
