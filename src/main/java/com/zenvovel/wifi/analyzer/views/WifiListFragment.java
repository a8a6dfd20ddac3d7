/*
 * Shows Wi-Fi scan results as an expandable list, with a panel above it that shows the current
 * connection state. Results arrive through setResults. buildGroups merges entries that share SSID
 * and security into one header with children, sortGroups orders them by the sort mode stored in
 * preferences, and restoreExpansion reopens the groups the user had expanded. The connection panel
 * is redrawn by refreshConnectionState and by a broadcast receiver that is registered in onResume
 * and unregistered in onPause. Delayed handler messages show the empty view and retry the IP
 * address. onAttach must set preferences and the Wi-Fi manager, and createView must set rootView,
 * before any refresh or findView call.
 */
package com.zenvovel.wifi.analyzer.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovel.wifi.analyzer.AliasDialog;
import com.zenvovel.wifi.analyzer.AnalyzerApp;
import com.zenvovel.wifi.analyzer.NetworkUtils;
import com.zenvovel.wifi.analyzer.OuiDatabase;
import com.zenvovel.wifi.analyzer.ProgressTextView;
import com.zenvovel.wifi.analyzer.ScanChannel;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;
import com.zenvovel.wifi.analyzer.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own listener for group and child clicks, expansion and collapse. Those
 * callbacks and the adapter all index the shared groups list by position, so that list must not
 * change between a rebuild and the adapter notification.
 */
@FragmentOptions(order = 0,hasOptionsMenu=true,hasContextMenu=false,supportsSnapshot=true)
public class WifiListFragment extends BaseFragment implements
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener {

	/**
	 * Sort mode values are stored under PREF_SORT_BY. SORT_UNSORTED skips sorting and leaves the
	 * ascending flag untouched.
	 */
	private static final int SORT_BY_SSID = 0;
	private static final int SORT_BY_CHANNEL = 1;
	private static final int SORT_BY_SIGNAL_STRENGTH = 2;
	private static final int SORT_BY_OPENNESS = 3;
	private static final int SORT_BY_VENDOR = 4;
	private static final int SORT_UNSORTED = 100;

	/**
	 * Flat list of pairs: each even index holds a menu item id and the following odd index holds
	 * its sort value. For example, opt_sort_list_by_channel at index 2 maps to SORT_BY_CHANNEL at
	 * index 3. Both lookup helpers depend on this pairing.
	 */
	private static final int[] sortMenuMap = { R.id.opt_sort_list_ab,
			SORT_BY_SSID, R.id.opt_sort_list_by_channel,
			SORT_BY_CHANNEL, R.id.opt_sort_list_by_natural,
			SORT_UNSORTED, R.id.opt_sort_list_by_openness,
			SORT_BY_OPENNESS, R.id.opt_sort_list_by_strength,
			SORT_BY_SIGNAL_STRENGTH, R.id.opt_sort_list_by_vendor,
			SORT_BY_VENDOR, };
	/**
	 * Indexed by a signal level from 0 to 3, so this array and openSignalIcons must each keep
	 * exactly four drawables.
	 */
	private static final int[] securedSignalIcons = {
			R.drawable.ic_wifi_lock_signal_1, R.drawable.ic_wifi_lock_signal_2,
			R.drawable.ic_wifi_lock_signal_3, R.drawable.ic_wifi_lock_signal_4 };
	private static final int[] openSignalIcons = {
			R.drawable.ic_wifi_signal_1, R.drawable.ic_wifi_signal_2,
			R.drawable.ic_wifi_signal_3, R.drawable.ic_wifi_signal_4 };

	// ~ Inner Types

	private static class ResultGroup {
		/**
		 * Row shown as the group header; when grouping is on, it is the strongest-signal member.
		 */
		private WifiAccessPoint representative;
		/**
		 * Null for a single-entry group; otherwise it holds every member, including the
		 * representative.
		 */
		private ArrayList<WifiAccessPoint> children;
		/**
		 * buildGroups clears these when any member differs from the first one in network or BSSID,
		 * and the header then shows "..." in place of those values.
		 */
		private boolean sameNetwork = true;
		private boolean sameBssid = true;

		public ResultGroup() {
		}
	}

	/**
	 * Remembers expanded groups across list rebuilds by SSID plus capabilities string, so the
	 * memory survives changes in which BSSID represents the group.
	 */
	private static class RecentKey {
		private String ssid;
		private String capabilities;

		/**
		 * Used only for the reusable probe key; both fields stay null until update runs, and
		 * equals and hashCode dereference them, so update must come before any set lookup.
		 */
		private RecentKey() {
		}

		private RecentKey(WifiAccessPoint entry) {
			ssid = entry.getSsid();
			capabilities = entry.getCapabilities();
		}

		/**
		 * Mutates the key in place so lookups allocate nothing. Only probeKey is updated this way;
		 * it is never stored, because a stored key whose hash changed could no longer be found in
		 * the set.
		 */
		private void update(WifiAccessPoint entry) {
			ssid = entry.getSsid();
			capabilities = entry.getCapabilities();
		}

		@Override
		public boolean equals(Object o) {
			// Compares by exact runtime class, so instances of a subclass never equal a RecentKey.
			if (o.getClass() == getClass()) {
				RecentKey other = (RecentKey) o;
				return ssid.equals(other.ssid) && capabilities.equals(other.capabilities);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Equal keys produce equal hashes, which is all that LinkedHashSet needs; different
			// keys may still collide.
			return (ssid.hashCode() << 5) | capabilities.hashCode();
		}
	}

	// ~ static methods

	private static boolean sameGroup(WifiAccessPoint entry,
			WifiAccessPoint entry2) {
		// Grouping rule: identical SSID and equal security objects. Unlike RecentKey, it does not
		// compare the raw capabilities string.
		return entry.getSsid().equals(entry2.getSsid())
				&& entry.getSecurity().equals(entry2.getSecurity());
	}

	/**
	 * Linear scan over the even (menu id) slots. It returns -1 for any item that is not a sort
	 * option, and onOptionsItemSelected then leaves that item unhandled.
	 */
	private static int sortIdToValue(int menuId) {
		for (int i = 0; i < sortMenuMap.length; i += 2) {
			if (menuId == sortMenuMap[i]) {
				return sortMenuMap[i + 1];
			}
		}
		return -1;
	}

	/**
	 * Reverse lookup over the odd (value) slots. It returns -1 for an unknown stored value, so no
	 * sort item gets checked.
	 */
	private static int sortValueToId(int value) {
		for (int i = 1; i < sortMenuMap.length; i += 2) {
			if (value == sortMenuMap[i]) {
				return sortMenuMap[i - 1];
			}
		}
		return -1;
	}

	/**
	 * WifiInfo.getSSID wraps UTF-8 SSIDs in double quotes; for example, "\"Home\"" becomes Home.
	 * Null values, values shorter than two characters and unquoted values pass through unchanged,
	 * and a pair of bare quotes yields an empty string.
	 */
	private static String stripQuotes(String value) {
		if (value != null && value.length() >= 2 && value.startsWith("\"")
				&& value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	

	
	// ~ fields

	
	
	private ResultsAdapter groupAdapter;
	/**
	 * Bound to the adapter in onCreateView; the no-items view and this list swap visibility.
	 */
	private ExpandableListView listView;
	/**
	 * Rebuilt in full by buildGroups on each refresh; list positions are indexes into it.
	 */
	private final ArrayList<ResultGroup> groups = new ArrayList<ResultGroup>();

	/**
	 * Empty until setResults runs, and reset to empty in onPause.
	 */
	private List<WifiAccessPoint> scanResults = Collections.emptyList();

	/**
	 * Set to false while restoreExpansion expands groups, so programmatic expansion does not count
	 * as the user opening a group.
	 */
	private boolean recordExpansions = true;
	/**
	 * Insertion order makes the first element the oldest key, which addRecent evicts.
	 */
	private final LinkedHashSet<RecentKey> recentEntries = new LinkedHashSet<RecentKey>();
	/**
	 * Scratch key reused by isRecent and removeRecent to probe the set.
	 */
	private final RecentKey probeKey = new RecentKey();
	/**
	 * Pixel paddings read from resources in onAttach; header rows use leftPadding and child rows
	 * use the deeper childLeftPadding.
	 */
	private int bottomPadding;

	private int leftPadding;
	private int childLeftPadding;

	/**
	 * Carries the two delayed UI messages. Messages that arrive after the fragment is detached are
	 * dropped by the isAdded check.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isAdded()) {
				switch (msg.what) {
				case HANDLER_UPDATE_IP_ADDRESS:
					showConnected();
					break;
				case HANDLER_SHOW_NO_ITEMS:
					showNoItems();
					break;
				}
			}
		}

	};

	/**
	 * Listens for the two actions added to receiverFilter in onAttach. A missing supplicant error
	 * extra yields -1, which never matches ERROR_AUTHENTICATING.
	 */
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				String action = intent.getAction();
				if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
					NetworkInfo networkInfo = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					handleNetworkState(networkInfo);
				} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
						.equals(action)) {
					SupplicantState supplicantState = intent
							.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					int error = intent.getIntExtra(
							WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					handleSupplicantState(supplicantState, error);
				}
			}
		}
	};

	

	/**
	 * Preference keys read from string resources in onAttach; they control grouping and the
	 * full-capabilities display.
	 */
	private String groupModeKey;
	private String fullSecurityKey;

	/**
	 * Set only while the connect prompt is shown. Each button and the cancel path set it back to
	 * null, and dismissDialog cancels it in onPause.
	 */
	private Dialog connectDialog;

	/**
	 * The options menu is needed for the sort items handled in onOptionsItemSelected.
	 */
	public WifiListFragment(){
		setHasOptionsMenu(true);
	}
	
	// ~ private methods

	private void addRecent(WifiAccessPoint entry) {
		if (recentEntries.size() >= RECENT_APS_MAX) {
			Iterator<RecentKey> it = recentEntries.iterator();
			it.next();
			it.remove();
		}
		recentEntries.add(new RecentKey(entry));
	}

	/**
	 * Picking the active mode again while it is ascending switches to descending; any other pick
	 * sets ascending. For example, channel ascending, then channel picked again, gives descending;
	 * picked a third time, it gives ascending. Unsorted keeps the stored direction. apply updates
	 * the in-memory preferences at once, so the refresh below already sees the new values.
	 */
	private void applySortOrder(int sort, MenuItem item) {
		item.setChecked(true);
		SharedPreferences.Editor edit = prefs.edit();
		if (sort != SORT_UNSORTED) {
			boolean asc = true;
			int ordinal = prefs.getInt(PREF_SORT_BY, SORT_UNSORTED);
			if (ordinal == sort && prefs.getBoolean(PREF_SORT_ASC, true)) {
				asc = false;
			}
			edit.putBoolean(PREF_SORT_ASC, asc);
		}
		edit.putInt(PREF_SORT_BY, sort);
		edit.apply();
		refresh();
	}

	/**
	 * Works on a copy of scanResults. Members merged into a group are removed from the copy, so
	 * later outer iterations never visit them again, and every remaining entry yields exactly one
	 * group.
	 */
	private void buildGroups() {
		groups.clear();
		ArrayList<WifiAccessPoint> srs = new ArrayList<WifiAccessPoint>(
				scanResults);
		for (int i = 0; i < srs.size(); i++) {
			ResultGroup group = new ResultGroup();
			WifiAccessPoint sr = srs.get(i);
			if (isGroupingEnabled()) {
				// A maxLevelIndex of -1 means sr itself is the strongest. Because the test is
				// strict >, a tie keeps the earlier winner.
				int maxLevel = sr.getLevel();
				int maxLevelIndex = -1;
				boolean allSameNetwork = true;
				boolean allSameBssid = true;
				// Scanning downward means removing index j shifts no index still to be visited
				// between i and j. Children are collected in reverse; for example, scan [A1, B,
				// A2, A3] gives [A3, A2], then A1 is appended and the reversal restores [A1, A2,
				// A3].
				for (int j = srs.size() - 1; j > i; j--) {
					WifiAccessPoint sr2 = srs.get(j);
					if (sameGroup(sr, sr2)) {
						if (group.children == null) {
							group.children = new ArrayList<WifiAccessPoint>();
						}
						group.children.add(sr2);
						srs.remove(sr2);

						if (sr2.getLevel() > maxLevel) {
							maxLevel = sr2.getLevel();
							maxLevelIndex = group.children.size() - 1;
						}
						// Each flag stops being recomputed once false, so one mismatching member
						// marks the whole group.
						if (allSameNetwork) {
							allSameNetwork = WifiAccessPoint.isSameNetwork(sr, sr2);
						}
						if (allSameBssid) {
							allSameBssid = TextUtils.equals(sr.getBssid(),
									sr2.getBssid());
						}
					}
				}
				if (group.children == null) {
					group.representative = sr;
				} else {
					// The representative is picked before the reversal, so maxLevelIndex still
					// points at the right child.
					group.representative = maxLevelIndex == -1 ? sr
							: group.children.get(maxLevelIndex);
					group.children.add(sr);
					Collections.reverse(group.children);
				}
				if (!allSameNetwork) {
					group.sameNetwork = false;
				}
				if (!allSameBssid) {
					group.sameBssid = false;
				}

			} else {
				// With grouping off, every entry becomes its own childless group.
				group.representative = sr;
			}
			groups.add(group);
		}
	}

	private void cancelNoItems() {
		handler.removeMessages(HANDLER_SHOW_NO_ITEMS);
	}

	private void cancelStateUpdates() {
		handler.removeMessages(HANDLER_UPDATE_IP_ADDRESS);
	}

	/**
	 * Each segment prints its upper edge, a dash, its lower edge, then "=" and the formatted
	 * width. For example, center 5210 with width 80 gives "5250-5170=" and 80 MHz. Segments are
	 * separated by joiner, and no segments gives an empty result. Odd widths lose their
	 * half-megahertz through integer division.
	 */
	private static CharSequence formatChannelWidths(Context context,
			ScanChannel sd, String joiner) {
		StringBuilder sb = new StringBuilder();
		if (sd.getSegmentCount() > 0) {
			int centerFreq = sd.getCenterFreq(0);
			int channelWidth = sd.getSegmentWidth(0);
			sb.append(centerFreq + channelWidth / 2).append('-')
					.append(centerFreq - channelWidth / 2).append('=')
					.append(context.getString(R.string.fmt_frequency_mhz,
							channelWidth));
		}

		for (int i = 1; i < sd.getSegmentCount(); i++) {
			int centerFreq = sd.getCenterFreq(i);
			int channelWidth = sd.getSegmentWidth(i);
			sb.append(joiner).append(centerFreq + channelWidth / 2).append('-')
					.append(centerFreq - channelWidth / 2).append('=')
					.append(context.getString(R.string.fmt_frequency_mhz,
							channelWidth));
		}
		return sb;
	}

	/**
	 * The "do not ask" checkbox stores the hide flag as soon as it is checked; unchecking does not
	 * clear it. Every exit path sets connectDialog back to null.
	 */
	private Dialog createConnectDialog() {
		final FragmentActivity activity = getActivity();

		View wcConfirmView = View.inflate(activity,
				R.layout.wificonnecter_dialog, null);

		((CheckBox) wcConfirmView.findViewById(R.id.DoNotAsk_CheckBox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							setPromptHidden(true);
						}
					}
				});
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.titleConnect).setView(wcConfirmView)
				.setPositiveButton(R.string.buttonYes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String marketUrl = ((AnalyzerApp) wifiEnvironment
										.getHostApplication())
										.marketUrl(PACKAGE_NAME_WIFI_CONNECTER);
								// A store link containing the host string tested here is swapped
								// for the fallback download page.
								if (marketUrl.contains("amazon.com")) {
									marketUrl = DOWNLOAD_URL;
								}
								// If the store link has no handler, the fallback page is tried
								// next, so at most two launches are attempted.
								if (!openUrl(marketUrl)) {
									openUrl(DOWNLOAD_URL);
								}

								connectDialog = null;
							}

							// Returns false only when no activity handles a non-fallback URL. When
							// the fallback page itself fails, it shows the error as a toast and
							// still returns true, which ends the retries.
							private boolean openUrl(String url) {
								Uri uri = Uri.parse(url);
								Intent it = new Intent(Intent.ACTION_VIEW)
										.setData(uri);
								try {
									startActivity(it);
								} catch (ActivityNotFoundException e) {
									if (url.equals(DOWNLOAD_URL)) {
										Toast.makeText(wifiEnvironment
												.getHostApplication(),
												e.toString(), Toast.LENGTH_LONG)
												.show();
									} else {
										return false;
									}
								}
								return true;
							}
						}).setNegativeButton(R.string.buttonNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								connectDialog = null;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						connectDialog = null;
					}
				}).create();
	}

	/**
	 * cancel fires the dialog's cancel listener, which sets the field to null. Any
	 * RuntimeException is printed and swallowed so onPause can finish.
	 */
	private void dismissDialog() {
		if (connectDialog != null) {
			try {
				connectDialog.cancel();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared row binder for headers and children. A recycled view is reused only if it is a
	 * LinearLayout; otherwise list_entry is inflated. The flags after sr only matter when
	 * isGroupHeader is true.
	 */
	private View fillEntryView(View view, WifiAccessPoint sr, boolean isGroupHeader,
			boolean groupExpanded, boolean hasChildren,
			boolean groupAllChildren5g, boolean sameNetwork, boolean sameBssid) {
		if (view == null || !(view instanceof LinearLayout)) {
			view = View.inflate(wifiEnvironment.getHostApplication(),
					R.layout.list_entry, null);
		}
		TextView entryNameView = (TextView) view
				.findViewById(R.id.Entry_Name_TextView);
		int leftDrawable = 0;
		// isGroupHeader marks a header row. Child rows get the secondary background and the deeper
		// left padding.
		if (isGroupHeader) {
			view.setPadding(leftPadding, bottomPadding, 0, bottomPadding);
			view.setBackgroundDrawable(null);

			if (hasChildren) {
				leftDrawable = groupExpanded ? R.drawable.expander_maximized
						: R.drawable.expander_minimized;
			}
		} else {
			view.setBackgroundResource(R.drawable.list_item_background_secondary);
			view.setPadding(childLeftPadding, bottomPadding, 0, bottomPadding);
		}

		String name = wifiEnvironment.formatSsidBssid(sr.getSsid(), sr.getBssid());
		// An empty display name is replaced with the unknown label.
		if (name.length() == 0) {
			name = getString(R.string.entryNameUnknown);
		}

		TextView entryOUI = (TextView) view
				.findViewById(R.id.Entry_OUI_TextView);
		ApLabelBinder.bindApLabel(wifiEnvironment.getHostApplication(), sr.getBssid(),
				entryOUI);

		int rightDrawable = 0;

		TextView entryDistance = view.findViewById(R.id.distance);
		// Distance is shown only in test-distance mode, and never on a header that has children.
		if (isGroupHeader && hasChildren) {
			// do not show distance in group mode
			entryDistance.setVisibility(View.GONE);
		} else if (AnalyzerApp.isTestDistance()) {
			entryDistance.setVisibility(View.VISIBLE);
			entryDistance.setText(String.format(Locale.US, "%d/%d",
					sr.getDistanceCm(), sr.getDistanceSdCm()));
		} else {
			entryDistance.setVisibility(View.GONE);
		}

		// When the children differ in BSSID, "..." takes the place of a single BSSID on the
		// header.
		if (isGroupHeader && hasChildren && !sameBssid) {
			entryNameView.setText(getString(R.string.formatSSID_BSSID, name, "..."));
		} else {
			entryNameView.setText(getString(R.string.formatSSID_BSSID, name,
					sr.getBssid()));
		}

		TextView entryChannelView = (TextView) view
				.findViewById(R.id.Entry_Channel_TextView);
		TextView entryFrequencyView = (TextView) view
				.findViewById(R.id.Entry_Frequency_TextView);

		TextView entryFrequencyRangeView = (TextView) view
				.findViewById(R.id.Entry_Frequency_Range_TextView);

		// When the children are on different networks, channel and frequency show "..."; the 5G
		// icon then appears only if every child is 5 GHz.
		if (isGroupHeader && hasChildren && !sameNetwork) {
			entryChannelView.setText("...");
			entryFrequencyView.setText("...");
			entryFrequencyRangeView.setVisibility(View.GONE);
			rightDrawable = groupAllChildren5g ? R.drawable.ic_list_5g : 0;
		} else {

			int channel = sr.getChannel();

			// Channel 0 is shown with the unknown label.
			entryChannelView
					.setText(channel == 0 ? getString(R.string.entryNameUnknown) : String
							.valueOf(channel));

			entryFrequencyView.setVisibility(View.VISIBLE);
			entryFrequencyView.setText(getString(R.string.fmt_frequency_mhz,
					sr.getFrequency()));

			// Channel-width details need API 23 (M) or later plus the preference; the channel
			// label from the AP details then replaces the plain channel number.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& prefs.getBoolean(PREF_USE_CHANNEL_WIDTH, false)) {
				ScanChannel sd = sr.getApDetails();

				entryFrequencyRangeView.setVisibility(View.VISIBLE);
				entryFrequencyRangeView.setText(formatChannelWidths(getContext(), sd,
						"\n"));
				entryChannelView.setText(sd.getChannelLabel());
			} else {
				entryFrequencyRangeView.setVisibility(View.GONE);
			}
			rightDrawable = sr.getBand() == BAND_5GHZ ? R.drawable.ic_list_5g
					: 0;

		}

		ProgressTextView signalLevelView = (ProgressTextView) view
				.findViewById(R.id.Entry_Strength_TextView);
		signalLevelView.setText(getString(R.string.fmt_signal_strength_dbm,
				sr.getLevel()));
		// Caps the level at -40 dBm and maps -100..-40 linearly to 0..100. For example, -70 gives
		// (100 - 70) * 100 / 60 = 50.
		int level = Math.min(sr.getLevel(), -40);
		signalLevelView.setProgress((100 + level) * 100 / 60);

		// The call maps dBm onto levels 0 to 3; the clamp keeps the index inside the four-entry
		// icon arrays.
		int levelIndex = WifiManager.calculateSignalLevel(sr.getLevel(), 4);

		levelIndex = Math.max(0, Math.min(3, levelIndex));

		// INVISIBLE rather than GONE keeps the ad-hoc label's space, so rows stay aligned.
		view.findViewById(R.id.Entry_AdHoc_TextView).setVisibility(
				sr.getSecurity().isIbss() ? View.VISIBLE : View.INVISIBLE);

		((ImageView) view.findViewById(R.id.Entry_Security_ImageView))
				.setImageResource(!sr.getSecurity().getSecurityName().isEmpty() ? securedSignalIcons[levelIndex]
						: openSignalIcons[levelIndex]);
		((TextView) view.findViewById(R.id.Entry_Capabilities))
				.setText(showFullSecurities() ? sr.getCapabilities() : sr
						.getSecurity().getSecurityName());

		// Left slot shows the expander state and right slot the 5G icon; 0 clears a slot on a
		// recycled view.
		entryNameView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0,
				rightDrawable, 0);
		return view;
	}

	/**
	 * Child rows pass every header flag as false, so they always show their own BSSID, channel and
	 * frequency.
	 */
	private View getEntryView(View view, WifiAccessPoint sr) {
		return fillEntryView(view, sr, false, false, false, false, false, false);
	}

	/**
	 * Defaults to unsorted when nothing is stored.
	 */
	private int getSortMode() {
		return prefs.getInt(PREF_SORT_BY, SORT_UNSORTED);
	}

	/**
	 * Defaults to ascending when nothing is stored.
	 */
	private boolean isSortAscending() {
		return prefs.getBoolean(PREF_SORT_ASC, true);
	}

	/**
	 * States outside these four, such as SUSPENDED or UNKNOWN, leave the panel as it is.
	 */
	private void handleNetworkState(NetworkInfo networkInfo) {
		NetworkInfo.State state = networkInfo.getState();
		switch (state) {
		case CONNECTED:
			showConnected();
			break;
		case CONNECTING:
			showConnecting();
			break;
		case DISCONNECTED:
			showDisconnected();
			break;
		case DISCONNECTING:
			showDisconnecting();
			break;
		}
	}

	/**
	 * The two checks are independent. When a handshake state and the authentication error arrive
	 * together, the not-connected view runs second and is the one that stays.
	 */
	private void handleSupplicantState(SupplicantState supplicantState, int error) {
		if (SupplicantState.ASSOCIATING.equals(supplicantState)
				|| SupplicantState.FOUR_WAY_HANDSHAKE.equals(supplicantState)
				|| SupplicantState.GROUP_HANDSHAKE.equals(supplicantState)) {
			showAuthenticating();
		}
		if (error == WifiManager.ERROR_AUTHENTICATING) {
			showNotConnected(true);
		}
	}

	/**
	 * The details layout is looked up with a null check, so a layout without it is simply skipped.
	 */
	private void hideDetails() {
		View v = findView(R.id.details_layout);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty result does not hide the list at once: the no-items view is posted 500 ms later,
	 * and a non-empty result in that window cancels it through showList. Sorting runs before
	 * restoreExpansion so expansion applies to final positions.
	 */
	private void refreshList() {
		buildGroups();
		if (groups.size() > 0) {
			showList();
			sortGroups();
			restoreExpansion();
		} else {
			scheduleNoItems();
		}
		if (groupAdapter != null) {
			groupAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Retries showConnected after one second; showConnected schedules it again while the address
	 * reads 0.
	 */
	private void scheduleIpRefresh() {
		handler.sendEmptyMessageDelayed(HANDLER_UPDATE_IP_ADDRESS, 1000);
	}

	private void scheduleNoItems() {
		handler.sendEmptyMessageDelayed(HANDLER_SHOW_NO_ITEMS, 500);
	}

	/**
	 * Written when the "do not ask" checkbox is checked; read by shouldPromptConnect.
	 */
	private void setPromptHidden(boolean hidden) {
		prefs.edit().putBoolean(PREF_HIDE_CONNECT_PROMPT, hidden).apply();
	}

	private boolean shouldPromptConnect() {
		return !prefs.getBoolean(PREF_HIDE_CONNECT_PROMPT, false);
	}

	/**
	 * A missing SSID or BSSID is shown as disconnected. The separate SSID and BSSID views are
	 * looked up with a null check; the BSSID view is expected whenever the SSID view exists.
	 * Tapping the panel opens the system Wi-Fi picker.
	 */
	private void showAuthenticating() {
		cancelStateUpdates();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		String bssid = wifiInfo.getBSSID();
		if (ssid == null || bssid == null) {
			showDisconnected();
			return;
		}

		ImageView iv = (ImageView) findView(R.id.List_ConnectionState_ImageView);
		ProgressBar progressBar = (ProgressBar) findView(R.id.List_Connecting_ProgressBar);
		TextView connectState = (TextView) findView(R.id.Main_ConnectState_TextView);
		TextView connectedAPText = (TextView) findView(R.id.Main_ConnectedAP_TextView);
		TextView connectedSsidText = (TextView) findView(R.id.connected_ssid);
		TextView connectedBssidText = (TextView) findView(R.id.connected_bssid);

		View ipAddressLayout = findView(R.id.List_IPAddress_Layout);

		iv.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		connectState.setText(R.string.labelAuthenticating);
		connectedAPText.setVisibility(View.GONE);

		if (connectedSsidText != null) {
			connectedSsidText.setVisibility(View.GONE);
			connectedBssidText.setVisibility(View.GONE);
		}

		ipAddressLayout.setVisibility(View.GONE);
		hideDetails();

		View connectLayout = findView(R.id.List_ConnectionState_Layout);
		connectLayout.setOnClickListener(connectClickListener);
	}

	/**
	 * Unlike the other panel states, it does not cancel pending updates, because its own IP retry
	 * goes through that same message. Tapping the panel then opens the connection details dialog.
	 */
	private void showConnected() {

		View ipAddressLayout = findView(R.id.List_IPAddress_Layout);
		TextView connectState = (TextView) findView(R.id.Main_ConnectState_TextView);
		TextView connectedAPText = (TextView) findView(R.id.Main_ConnectedAP_TextView);
		TextView connectedSsidText = (TextView) findView(R.id.connected_ssid);

		TextView connectedBssidText = (TextView) findView(R.id.connected_bssid);
		TextView ipAddressText = (TextView) findView(R.id.List_IPAddress_TextView);
		View connectLayout = findView(R.id.List_ConnectionState_Layout);

		ImageView iv = (ImageView) findView(R.id.List_ConnectionState_ImageView);
		ProgressBar progressBar = (ProgressBar) findView(R.id.List_Connecting_ProgressBar);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.drawable.ok);
		progressBar.setVisibility(View.GONE);
		connectState.setText(R.string.labelConnectedTo);

		connectedAPText.setVisibility(View.VISIBLE);
		// Quotes are stripped for display only; the BSSID is used as reported.
		String linkSsid = stripQuotes(wifiInfo.getSSID());
		String linkBssid = wifiInfo.getBSSID();
		connectedAPText.setText(getString(R.string.formatSSID_BSSID,
				wifiEnvironment.formatSsidBssid(linkSsid, linkBssid), linkBssid));

		// Layouts with separate SSID and BSSID views hide the combined text and fill those views
		// instead.
		if (connectedSsidText != null) {
			connectedAPText.setVisibility(View.GONE);
			connectedSsidText.setVisibility(View.VISIBLE);
			connectedSsidText.setText(wifiEnvironment.formatSsidBssid(linkSsid,
					linkBssid));

			connectedBssidText.setVisibility(View.VISIBLE);
			connectedBssidText.setText(linkBssid);
		}

		ipAddressLayout.setVisibility(View.VISIBLE);
		int ip = wifiInfo.getIpAddress();

		ipAddressText.setText(NetworkUtils.intToIp(ip));
		// An address of 0 is displayed as it reads, and a retry is scheduled until a real address
		// appears.
		if (ip == 0) {
			scheduleIpRefresh();
		}
		showDetails();
		connectLayout.setOnClickListener(detailsClickListener);
	}

	/**
	 * stripQuotes passes null through, so the null check still catches a missing SSID. The
	 * combined text gets a trailing "..." to mark the attempt as in progress.
	 */
	private void showConnecting() {
		cancelStateUpdates();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		final String ssid = stripQuotes(wifiInfo.getSSID());
		final String bssid = wifiInfo.getBSSID();
		if (ssid == null || bssid == null) {
			showDisconnected();
			return;
		}

		ImageView iv = (ImageView) findView(R.id.List_ConnectionState_ImageView);
		ProgressBar progressBar = (ProgressBar) findView(R.id.List_Connecting_ProgressBar);
		TextView connectState = (TextView) findView(R.id.Main_ConnectState_TextView);
		TextView connectedAPText = (TextView) findView(R.id.Main_ConnectedAP_TextView);
		TextView connectedSsidText = (TextView) findView(R.id.connected_ssid);
		TextView connectedBssidText = (TextView) findView(R.id.connected_bssid);
		View ipAddressLayout = findView(R.id.List_IPAddress_Layout);

		iv.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		connectState.setText(R.string.labelConnectingTo);
		connectedAPText.setVisibility(View.VISIBLE);
		connectedAPText
				.setText(String.format("%s(%s)...",
						wifiEnvironment.formatSsidBssid(ssid, bssid), bssid));

		if (connectedSsidText != null) {
			connectedAPText.setVisibility(View.GONE);
			connectedSsidText.setVisibility(View.VISIBLE);
			connectedSsidText.setText(ssid);

			connectedBssidText.setVisibility(View.VISIBLE);
			connectedBssidText.setText(bssid);
		}

		ipAddressLayout.setVisibility(View.GONE);
		hideDetails();
		View connectLayout = findView(R.id.List_ConnectionState_Layout);
		connectLayout.setOnClickListener(connectClickListener);
	}

	/**
	 * Fills gateway, netmask, DNS and server fields from the DHCP data; if that data is null, the
	 * panel keeps its current visibility.
	 */
	private void showDetails() {
		View details = findView(R.id.details_layout);
		if (details != null) {
			DhcpInfo dhcpInfo = NetworkUtils.fillNetmask(wifiManager);

			if (dhcpInfo != null) {
				TextView gateway = (TextView) details
						.findViewById(R.id.gateway);
				gateway.setText(NetworkUtils.intToIp(dhcpInfo.gateway));
				TextView netmask = details.findViewById(R.id.netmask);
				netmask.setText(NetworkUtils.intToIp(dhcpInfo.netmask));
				TextView dns1 = details.findViewById(R.id.dns1);
				dns1.setText(NetworkUtils.intToIp(dhcpInfo.dns1));
				TextView dns2 = details.findViewById(R.id.dns2);
				dns2.setText(NetworkUtils.intToIp(dhcpInfo.dns2));
				TextView serverIp = (TextView) details
						.findViewById(R.id.server_ip);
				serverIp.setText(NetworkUtils.intToIp(dhcpInfo.serverAddress));
				details.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Adds hiding the details panel, which showNotConnected does not do on its own.
	 */
	private void showDisconnected() {
		showNotConnected(false);
		hideDetails();
	}

	/**
	 * Clears the AP texts and IP row and shows the progress spinner while the link drops.
	 */
	private void showDisconnecting() {
		cancelStateUpdates();
		ImageView iv = (ImageView) findView(R.id.List_ConnectionState_ImageView);
		ProgressBar progressBar = (ProgressBar) findView(R.id.List_Connecting_ProgressBar);
		TextView connectState = (TextView) findView(R.id.Main_ConnectState_TextView);
		TextView connectedAPText = (TextView) findView(R.id.Main_ConnectedAP_TextView);
		TextView connectedSsidText = (TextView) findView(R.id.connected_ssid);
		TextView connectedBssidText = (TextView) findView(R.id.connected_bssid);
		View ipAddressLayout = findView(R.id.List_IPAddress_Layout);

		iv.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		connectState.setText(R.string.labelDisonnecting);
		connectedAPText.setVisibility(View.GONE);
		if (connectedSsidText != null) {
			connectedSsidText.setVisibility(View.GONE);
			connectedBssidText.setVisibility(View.GONE);
		}

		ipAddressLayout.setVisibility(View.GONE);
		hideDetails();
		View connectLayout = findView(R.id.List_ConnectionState_Layout);
		connectLayout.setOnClickListener(connectClickListener);
	}

	/**
	 * Cancels any pending no-items message so it cannot hide a list that now has rows.
	 */
	private void showList() {
		cancelNoItems();
		findView(R.id.List_NoItem_View).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showNoItems() {
		findView(R.id.List_NoItem_View).setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * With authError set, the authentication error label is appended after the not-connected text.
	 */
	private void showNotConnected(boolean authError) {
		cancelStateUpdates();
		ImageView iv = (ImageView) findView(R.id.List_ConnectionState_ImageView);
		ProgressBar progressBar = (ProgressBar) findView(R.id.List_Connecting_ProgressBar);
		TextView connectState = (TextView) findView(R.id.Main_ConnectState_TextView);
		TextView connectedAPText = (TextView) findView(R.id.Main_ConnectedAP_TextView);
		TextView connectedSsidText = (TextView) findView(R.id.connected_ssid);
		TextView connectedBssidText = (TextView) findView(R.id.connected_bssid);
		View ipAddressLayout = findView(R.id.List_IPAddress_Layout);

		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.drawable.warning);
		progressBar.setVisibility(View.GONE);
		String text = getString(R.string.labelNotConnected);
		if (authError) {
			text += " "
					+ getString(R.string.labelAuthenticationError);
		}
		connectState.setText(text);

		connectedAPText.setVisibility(View.GONE);

		if (connectedSsidText != null) {
			connectedSsidText.setVisibility(View.GONE);
			connectedBssidText.setVisibility(View.GONE);
		}

		ipAddressLayout.setVisibility(View.GONE);

		View connectLayout = findView(R.id.List_ConnectionState_Layout);
		connectLayout.setOnClickListener(connectClickListener);
	}

	/**
	 * Headers are ordered by their representatives, and each group's children by the same
	 * comparator. In unsorted mode the build order is kept.
	 */
	private void sortGroups() {
		if (getSortMode() != SORT_UNSORTED) {
			Collections.sort(groups, groupComparator);
			for (ResultGroup group : groups) {
				if (group.children != null) {
					Collections.sort(group.children, entryComparator);
				}
			}
		}
	}

	/**
	 * Throws instead of returning null while rootView is unset.
	 */
	private View findView(int id) {
        // Every view lookup depends on rootView, which is set only in createView.
        if(rootView == null){
            throw new IllegalStateException("call findViewById when rootView is null");
        }
        return rootView.findViewById(id);
	}

	/**
	 * True when at least one activity handles the external connect action.
	 */
	private boolean hasConnectApp() {
		return getActivity()
				.getPackageManager()
				.queryIntentActivities(
						new Intent(
								PACKAGE_NAME_WIFI_CONNECTER
										+ ".action.CONNECT_OR_EDIT"), 0).size() > 0;
	}

	/**
	 * Grouping defaults to on.
	 */
	private boolean isGroupingEnabled() {
		return prefs.getBoolean(groupModeKey, true);
	}

	/**
	 * Defaults to off, which shows the short security name instead of the raw capabilities.
	 */
	private boolean showFullSecurities() {
		return prefs.getBoolean(fullSecurityKey, false);
	}

	

	/**
	 * Maps the supplicant state to a detailed state. AUTHENTICATING is drawn as connecting,
	 * OBTAINING_IPADDR counts as connected once the address is non-zero, and any other state is
	 * drawn as disconnected. Panel visibility is set first; the state is still drawn while viewing
	 * a snapshot.
	 */
	private void refreshConnectionState() {
		updateConnectVisibility();
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();

		if (connectionInfo == null) {
			showDisconnected();
		} else {
			NetworkInfo.DetailedState detailedState = WifiInfo
					.getDetailedStateOf(connectionInfo.getSupplicantState());
			if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
				showConnected();
			} else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
				showConnecting();
			} else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
				showConnecting();
			} else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
				final int ip = connectionInfo.getIpAddress();
				if (ip != 0)
					showConnected();
				else
					showConnecting();
			} else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
				showDisconnecting();
			} else {
				showDisconnected();
			}
		}
	}

	/**
	 * The connection panel is hidden while a snapshot is viewed, because it describes the live
	 * link.
	 */
	private void updateConnectVisibility() {
		final int visibility = wifiEnvironment.isViewingSnapshot() ? View.GONE
				: View.VISIBLE;
		View v = findView(R.id.List_ConnectionState_Layout);
		v.setVisibility(visibility);
	}

	/**
	 * Looks up through the shared probe key, so no key is allocated.
	 */
	private boolean isRecent(WifiAccessPoint entry) {
		probeKey.update(entry);
		return recentEntries.contains(probeKey);
	}

	/**
	 * Does nothing while viewing a snapshot, while Wi-Fi is off, or when no live ScanResult
	 * matches the entry. The matched ScanResult is passed as an extra to the external connect
	 * action. If no app handles it, the prompt dialog is shown unless it is hidden or the fragment
	 * is detached; other runtime errors become a toast.
	 */
	private void connectTo(WifiAccessPoint entry) {
		if (wifiEnvironment.isViewingSnapshot())
			return;
		if (wifiEnvironment.getWifiManager().isWifiEnabled()) {
			ScanResult foundScanResult = wifiEnvironment
					.findScanResult(entry);
			if (foundScanResult != null) {
				Intent it = new Intent(
						PACKAGE_NAME_WIFI_CONNECTER
								+ ".action.CONNECT_OR_EDIT");
				it.putExtra(PACKAGE_NAME_WIFI_CONNECTER
						+ ".extra.HOTSPOT", foundScanResult);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					final FragmentActivity activity = getActivity();
					if (shouldPromptConnect() && activity != null) {
						connectDialog = createConnectDialog();
						connectDialog.show();
					}
				} catch (RuntimeException e) {
					Toast.makeText(wifiEnvironment.getHostApplication(), e.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Removes whichever stored key equals the probe; a key that is not stored is a no-op.
	 */
	private void removeRecent(WifiAccessPoint entry) {
		probeKey.update(entry);
		recentEntries.remove(probeKey);
	}

	/**
	 * Collapses are not suppressed here, but groups are collapsed only when their key is not
	 * recent, so the removal in onGroupCollapse finds nothing to remove.
	 */
	private void restoreExpansion() {
		// expansions made here are not recorded as recent entries
		recordExpansions = false;
		for (int i = 0, size = groups.size(); i < size; i++) {
			if (isRecent(groups.get(i).representative)) {
				listView.expandGroup(i);
			} else {
				listView.collapseGroup(i);
			}
		}
		recordExpansions = true;
	}

	/**
	 * Base name used to build the external connect action and its extra key.
	 */
	private static final String PACKAGE_NAME_WIFI_CONNECTER = "com.farproc.wifi.connecter";

	/**
	 * Last fallback page opened by the connect prompt.
	 */
	private static final String DOWNLOAD_URL = "http://code.google.com/p/android-wifi-connecter/downloads/list";

	private static final String PREF_HIDE_CONNECT_PROMPT = "donot_show_wificonnector_prompt";

	private static final String PREF_SORT_BY = "sort_list_by";

	private static final String PREF_SORT_ASC = "sort_list_asc";

	private static final String PREF_USE_CHANNEL_WIDTH = "use_channel_width";

	/**
	 * Cap on remembered expanded groups.
	 */
	private static final int RECENT_APS_MAX = 20;

	/**
	 * Message codes sent to and cleared from the handler.
	 */
	private static final int HANDLER_SHOW_NO_ITEMS = 2;

	private static final int HANDLER_UPDATE_IP_ADDRESS = 1;

	/**
	 * Band value returned by getBand that marks a 5 GHz entry.
	 */
	private static final int BAND_5GHZ = 2;

	/**
	 * Context menu item ids matched in onContextItemSelected.
	 */
	private static final int CONTEXT_CONNECT_ID = 2;

	private static final int CONTEXT_ALIAS_ID = 3;

	private static final int CONTEXT_COPY_ID = 4;

	/**
	 * Set in onAttach from the host activity.
	 */
	private AppHost wifiEnvironment;
	private WifiManager wifiManager;
	private IntentFilter receiverFilter;
	private SharedPreferences prefs;

	/**
	 * Set only in createView; findView throws while it is null.
	 */
	private View rootView = null;

	/**
	 * Opens the system Wi-Fi picker; when nothing handles that action, the exception text is shown
	 * as a toast.
	 */
	private final View.OnClickListener connectClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (isAdded()) {
				try {
					startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(wifiEnvironment.getHostApplication(), e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}

	};

	/**
	 * Reads the groups list directly. getGroup and getChild return null, so rows are built from
	 * groups and not from these items. Ids are plain positions, which is why hasStableIds is
	 * false.
	 */
	private class ResultsAdapter extends BaseExpandableListAdapter {

		public WifiAccessPoint getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ResultGroup group = groups.get(groupPosition);
			// The list asks for children only where getChildrenCount is above 0, so children is
			// non-null here.
			return getEntryView(convertView, group.children.get(childPosition));

		}

		public int getChildrenCount(int groupPosition) {
			ArrayList<WifiAccessPoint> children = groups.get(groupPosition).children;
			// Null children means a childless header.
			return children == null ? 0 : children.size();
		}

		public WifiAccessPoint getGroup(int groupPosition) {
			return null;
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (groupPosition >= groups.size()) {
				// A position beyond the current list gets an empty TextView instead of an index
				// error.
				return new TextView(getActivity());
			}
			ResultGroup group = groups.get(groupPosition);
			boolean hasChildren = group.children != null
					&& group.children.size() > 0;
			boolean groupAllChildren5g = false;
			if (hasChildren) {
				// True only if every child scores BAND_5GHZ. It drives the 5G icon when the header
				// shows "..." for a mixed group.
				groupAllChildren5g = true;
				for (WifiAccessPoint entry : group.children) {
					if (entry.getBand() != BAND_5GHZ) {
						groupAllChildren5g = false;
						break;
					}
				}
			}

			return fillEntryView(convertView, group.representative, true,
					isExpanded, hasChildren, groupAllChildren5g,
					group.sameNetwork, group.sameBssid);

		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Shows DHCP and link details for the connected network in a dialog. It returns silently when
	 * the activity, connection info or DHCP data is null. The copy button puts the "SSID(BSSID)"
	 * title, a blank line and the message on the clipboard.
	 */
	private final View.OnClickListener detailsClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (isAdded()) {
				final FragmentActivity activity = getActivity();
				if (activity == null)
					return;
				final WifiInfo connectionInfo = wifiManager
						.getConnectionInfo();
				if (connectionInfo == null)
					return;

				DhcpInfo dhcpInfo = NetworkUtils.fillNetmask(wifiManager);
				if (dhcpInfo == null)
					return;

				String msg;
				// From API 23 (M) on, a separate format resource is used and the MAC address
				// argument is left out. The lease text is the seconds value plus either days when
				// over 86400 or hours when over 3600. For example, 172800 adds 2 days, 7200 adds 2
				// hours, and exactly 3600 adds nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					msg = getString(R.string.formatConnectionInformationM,
							NetworkUtils.intToIp(dhcpInfo.ipAddress),
							getString(R.string.formatSeconds,
									dhcpInfo.leaseDuration)
									+ (dhcpInfo.leaseDuration > 86400 ? getString(
											R.string.formatDays,
											dhcpInfo.leaseDuration / 86400)
											: (dhcpInfo.leaseDuration > 3600 ? getString(
													R.string.formatHours,
													dhcpInfo.leaseDuration / 3600)
													: ""))
									+ "",
							NetworkUtils.intToIp(dhcpInfo.gateway),
							NetworkUtils.intToIp(dhcpInfo.netmask),
							NetworkUtils.intToIp(dhcpInfo.dns1),
							NetworkUtils.intToIp(dhcpInfo.dns2),
							NetworkUtils.intToIp(dhcpInfo.serverAddress),
							connectionInfo.getLinkSpeed(), "Mbps",
							connectionInfo.getHiddenSSID() ? getString(R.string.Yes)
									: getString(R.string.No));
				} else {
					msg = getString(R.string.formatConnectionInformation,
							NetworkUtils.intToIp(dhcpInfo.ipAddress),
							getString(R.string.formatSeconds,
									dhcpInfo.leaseDuration)
									+ (dhcpInfo.leaseDuration > 86400 ? getString(
											R.string.formatDays,
											dhcpInfo.leaseDuration / 86400)
											: (dhcpInfo.leaseDuration > 3600 ? getString(
													R.string.formatHours,
													dhcpInfo.leaseDuration / 3600)
													: ""))
									+ "",
							NetworkUtils.intToIp(dhcpInfo.gateway),
							NetworkUtils.intToIp(dhcpInfo.netmask),
							NetworkUtils.intToIp(dhcpInfo.dns1),
							NetworkUtils.intToIp(dhcpInfo.dns2),
							NetworkUtils.intToIp(dhcpInfo.serverAddress),
							connectionInfo.getLinkSpeed(), "Mbps",
							connectionInfo.getHiddenSSID() ? getString(R.string.Yes)
									: getString(R.string.No),
							connectionInfo.getMacAddress());
				}

				// Captured for the clipboard listener, which runs after this method returns.
				final String copyText = msg;
				new AlertDialog.Builder(
						activity)
						.setTitle(
								String.format(
										"%s(%s)",
										connectionInfo.getSSID(),
										connectionInfo.getBSSID())).setMessage(
								msg)
						.setNegativeButton(R.string.buttonClose, null)
						.setPositiveButton(R.string.buttonCopyToClipboard,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										ClipboardManager clipboardManager = (ClipboardManager) wifiEnvironment
												.getHostApplication()
												.getSystemService(
														Context.CLIPBOARD_SERVICE);
										clipboardManager
												.setText(String
														.format("%s(%s)",
																connectionInfo
																		.getSSID(),
																connectionInfo
																		.getBSSID())
														+ "\n\n" + copyText);
									}
								}).show();

			}
		}

	};

	/**
	 * Offers an entry's SSID, BSSID, frequency line, capabilities when non-empty, and vendor when
	 * one resolves, all checked at first. The entry comes from the "scan_result" argument; without
	 * it, the dialog throws.
	 */
	public static class CopyDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final FragmentActivity activity = getActivity();
			Bundle args = getArguments();
			WifiAccessPoint entry = args.getParcelable("scan_result");
			if (entry == null) {
				throw new IllegalStateException("scan_result is missing");
			}

			final ArrayList<String> items = new ArrayList<String>(5);
			items.add(entry.getSsid());
			items.add(entry.getBssid());
			ScanChannel sd = entry.getApDetails();

			SharedPreferences prefs = getContext().getSharedPreferences(
					"preference_name", Context.MODE_PRIVATE);
			// Uses the channel label instead of the number on API 23 and later when the
			// channel-width preference is set in the file read just above.
			boolean useChannelName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& prefs.getBoolean(PREF_USE_CHANNEL_WIDTH, false);
			items.add(activity.getString(R.string.fmtItemFreq,
					entry.getFrequency(),

					(useChannelName ? sd.getChannelLabel() : String.valueOf(sd.getChannel())),
					entry.getBand() == BAND_5GHZ ? ", 5 G" : ""));

			if (!entry.getCapabilities().isEmpty()) {
				items.add(entry.getCapabilities());
			}

			OuiDatabase.VendorInfo vendorInfo = entry
					.resolveVendor(((AnalyzerApp) activity.getApplication())
							.getOuiDatabase());
			if (vendorInfo != null && vendorInfo.vendorName != null)
				items.add(vendorInfo.vendorName);

			// Shared with the click listener and always the same length as items, so a checkbox
			// index maps directly onto its item.
			final boolean[] checked = new boolean[items.size()];
			for (int i = 0; i < items.size(); i++) {
				checked[i] = true;
			}

			return new AlertDialog.Builder(getActivity())
					.setMultiChoiceItems(
							items
									.toArray(new String[items.size()]), checked,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									checked[which] = isChecked;

								}
							})
					.setPositiveButton(R.string.contextCopy,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									StringBuilder sb = new StringBuilder();
									for (int i = 0, size = items.size(); i < size; i++) {
										if (checked[i]) {
											sb.append(items.get(i)).append(
													"\n");
										}
									}
									ClipboardManager clipboardManager = (ClipboardManager) activity
											.getSystemService(Context.CLIPBOARD_SERVICE);

									// Checked items are joined with newlines and the trailing
									// newline is dropped; with nothing checked, an empty string is
									// copied.
									clipboardManager
											.setText(sb.length() > 1 ? sb
													.subSequence(0,
															sb.length() - 1)
													: sb);
								}
							})
					.setNegativeButton(android.R.string.cancel, null).create();
		}

	}

	/**
	 * Same action as connectClickListener for long presses; it returns true to consume the press,
	 * and false when detached.
	 */
	private final View.OnLongClickListener connectLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			if (isAdded()) {
				try {
					startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(wifiEnvironment.getHostApplication(), e.toString(),
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			return false;
		}

	};

	/**
	 * The activity must implement AppHost.HostProvider, or the cast throws. The Wi-Fi manager,
	 * preferences, receiver filter and paddings are all set up here before any view work.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		groupModeKey = getString(R.string.keyGroupModeForList);
		fullSecurityKey = getString(R.string.keyShowFullSecurities);
		wifiEnvironment = ((AppHost.HostProvider) activity).getHost();
		wifiManager = wifiEnvironment.getWifiManager();
		prefs = wifiEnvironment.getPreferences();
		receiverFilter = new IntentFilter();
		receiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		receiverFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		Resources resources = getResources();
		bottomPadding = resources
				.getDimensionPixelSize(R.dimen.list_entry_apdding_bottom);
		leftPadding = resources
				.getDimensionPixelSize(R.dimen.list_entry_padding_left);
		childLeftPadding = resources
				.getDimensionPixelSize(R.dimen.list_entry_child_padding_left);

		
	}

	/**
	 * Checks the item for the stored sort mode, shows only the list-sort group, and offers a
	 * snapshot only when there are results. Every item id looked up here must exist in the menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (isAdded()) {
			int value = getSortMode();
			int id = sortValueToId(value);
			if (id != -1) {
				menu.findItem(id).setChecked(true);
			}
			menu.findItem(R.id.opt_sort_rating).setVisible(false);
			menu.findItem(R.id.opt_sort_list).setVisible(true);
			menu.findItem(R.id.opt_set_my_AP).setVisible(false);
			menu.findItem(R.id.opt_filter).setVisible(false);
			menu.findItem(R.id.opt_select_AP).setVisible(false);
			menu.findItem(R.id.opt_snapshot_take).setVisible(
					!scanResults.isEmpty());
		}
	}

	/**
	 * Keeps the caller's list as given; buildGroups works on its own copy.
	 */
	@Override
	public void setResults(ArrayList<WifiAccessPoint> results) {
		scanResults = results;
		refreshList();
	}
	
	/**
	 * Handles only sort items; all other ids return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean rc = false;
		if (isAdded()) {
			int value = sortIdToValue(item.getItemId());
			if (value != -1) {
				applySortOrder(value, item);
				rc = true;
			}
		}

		return rc;
	}

	/**
	 * A child position of -1 means a header row, which uses the representative. Any Throwable is
	 * swallowed and reported as not handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean rc = false;
		try {
			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			if (menuInfo != null
					&& menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
				ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

				int groupPosition = ExpandableListView
						.getPackedPositionGroup(info.packedPosition);
				if (groupPosition < 0 || groupPosition >= groups.size()) {
					return rc;
				}
				ResultGroup group = groups.get(groupPosition);
				if (group == null) {
					return rc;
				}
				int childPosition = ExpandableListView
						.getPackedPositionChild(info.packedPosition);
				WifiAccessPoint entry;
				// A child index past the end of the list is treated as stale and ignored.
				if (group.children != null && childPosition >= group.children
						.size()) { // invalid child
					return rc;
				} else if (childPosition != -1 && group.children != null) {
					entry = group.children.get(childPosition);
				} else {
					entry = group.representative;
				}
				if (entry == null) {
					return rc;
				}

				switch (item.getItemId()) {

				case CONTEXT_CONNECT_ID:
					connectTo(entry);
					break;
				case CONTEXT_ALIAS_ID:
					AliasDialog.showFor(getFragmentManager(), entry.getBssid());
					break;
				case CONTEXT_COPY_ID:
					CopyDialog copyDialog = new CopyDialog();
					Bundle bundle = new Bundle();
					bundle.putParcelable("scan_result", entry);
					copyDialog.setArguments(bundle);
					copyDialog.show(getFragmentManager(), "copy");
					break;
				}
				rc = true;
			}

		} catch (Throwable e) {
			// ignore here
		}
		return rc;
	}

	/**
	 * Inflates into the container to get layout parameters, then detaches list_ui so the caller
	 * can attach it. Both the list and the no-items view start hidden until the first refresh
	 * picks one.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_ui, container)
				.findViewById(R.id.list_ui);
		container.removeView(rootView);
		listView = (ExpandableListView) findView(R.id.List_Wifi_ListView);
		listView.setGroupIndicator(null);
		listView.setOnGroupExpandListener(this);
		listView.setOnGroupCollapseListener(this);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
		registerForContextMenu(listView);

		View connectLayout = findView(R.id.List_ConnectionState_Layout);
		connectLayout.setOnLongClickListener(connectLongClickListener);

		findView(R.id.List_NoItem_View).setVisibility(View.GONE);
		findView(R.id.List_Wifi_ListView).setVisibility(View.GONE);
		
		return rootView;
	}

	/**
	 * Detaching the adapter stops the list from drawing rows after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		groupAdapter = null;
		if (listView != null) {
			listView.setAdapter((ExpandableListAdapter) null);
		}

	}

	
	/**
	 * Returning false leaves default click handling in place.
	 */
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (isAdded()) {
			ResultGroup group = groups.get(groupPosition);
			WifiAccessPoint entry = group.children.get(childPosition);
			connectTo(entry);
		}
		return false;
	}

	
	/**
	 * No menu is built for the header of a group with children; only single entries and children
	 * get one. Connect needs a connect app or an allowed prompt, plus Wi-Fi on; alias needs
	 * aliases enabled; copy is always offered.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v == listView) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			if (groupPosition < 0 || groupPosition >= groups.size()) {
				return;
			}
			ResultGroup group = groups.get(groupPosition);

			int childPosition = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			if ((group.children != null && childPosition >= group.children
					.size()) // invalid child
					|| (group.children != null && childPosition == -1)) { // a group with children
				return;
			}

			WifiAccessPoint entry = childPosition != -1 ? group.children
					.get(childPosition) : group.representative;
			if (hasConnectApp() || shouldPromptConnect()) {
				if (wifiEnvironment.getWifiManager().isWifiEnabled()) {
					menu.add(0, CONTEXT_CONNECT_ID, 0, R.string.contextConnect);
				}
			}
			if (wifiEnvironment.isAliasEnabled()) {
				menu.add(0, CONTEXT_ALIAS_ID, 0, R.string.contextAlias);
			}
			menu.add(0, CONTEXT_COPY_ID, 0, R.string.contextCopy);

			menu.setHeaderTitle(entry.getBssid());
		}

	}

	
	/**
	 * Only a childless header connects. Returning false lets the list toggle expansion for headers
	 * with children.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if (isAdded()) {
			ResultGroup group = groups.get(groupPosition);
			if (group.children == null) {
				connectTo(group.representative);
			}
		}
		return false;
	}

	/**
	 * A collapse forgets the group, whether the user made it or restoreExpansion did.
	 */
	public void onGroupCollapse(int groupPosition) {
		ResultGroup group = groups.get(groupPosition);
		removeRecent(group.representative);
	}

	/**
	 * Only expansions made outside restoreExpansion are remembered.
	 */
	public void onGroupExpand(int groupPosition) {
		if (recordExpansions) {
			ResultGroup group = groups.get(groupPosition);
			addRecent(group.representative);
		}
	}

	/**
	 * Refreshes straight after registering so the panel reflects the current link.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause(), so the pair must stay balanced.
		wifiEnvironment.getHostApplication().registerReceiver(wifiReceiver,
				receiverFilter);
        refresh();
	}
	/**
	 * Ignored while detached; the list is rebuilt first, then the connection panel.
	 */
	@Override
	public void refresh(){
		if(isAdded()){
		  refreshList();
		  refreshConnectionState();
		}
	}

	/**
	 * listView is dereferenced here, so createView must have set it by the time super returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
    	groupAdapter = new ResultsAdapter();
    	listView.setAdapter(groupAdapter);
		return rootView;
	}

	/**
	 * Clears pending messages and the results. The refresh in the next onResume therefore shows an
	 * empty list until setResults supplies new data.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelNoItems();
		cancelStateUpdates();
		wifiEnvironment.getHostApplication().unregisterReceiver(wifiReceiver);
		scanResults = Collections.emptyList();
		dismissDialog();
	}

	/**
	 * Orders groups only by their representative entries.
	 */
	private final Comparator<ResultGroup> groupComparator = new Comparator<ResultGroup>() {

		int compareGroups(ResultGroup group1, ResultGroup group2) {
			return entryComparator.compare(group1.representative,
					group2.representative);
		}

		@Override
		public int compare(ResultGroup group1, ResultGroup group2) {
			return compareGroups(group1, group2);
		}

	};

	/**
	 * Reads mode and direction from preferences on every compare. Stronger signal comes first,
	 * then lower channel, unknown vendor, or open network; ties fall back to name. Descending
	 * negates the whole result, tie-breaks included. Unsorted returns 0.
	 */
	private final Comparator<WifiAccessPoint> entryComparator = new Comparator<WifiAccessPoint>() {

		// Compares the same display string that rows show, ignoring case.
		int compareByName(WifiAccessPoint entry, WifiAccessPoint entry2) {
			return wifiEnvironment
					.formatSsidBssid(entry.getSsid(), entry.getBssid())
					.compareToIgnoreCase(
							wifiEnvironment.formatSsidBssid(entry2.getSsid(),
									entry2.getBssid()));
		}

		int compareEntries(WifiAccessPoint entry, WifiAccessPoint entry2) {

			int rc;
			switch (getSortMode()) {
			default:
				rc = 0;
				break;
			case SORT_BY_SIGNAL_STRENGTH:
				// Reversed on purpose relative to the level values, so that in ascending order the
				// stronger signal, meaning higher dBm, comes first.
				if (entry.getLevel() < entry2.getLevel()) {
					rc = 1;
				} else if (entry.getLevel() > entry2.getLevel()) {
					rc = -1;
				} else {
					rc = compareByName(entry, entry2);
				}
				break;
			case SORT_BY_CHANNEL:
				int channel1 = entry.getChannel();
				int channel2 = entry2.getChannel();
				if (channel1 < channel2) {
					rc = -1;
				} else if (channel1 > channel2) {
					rc = 1;
				} else {
					rc = compareByName(entry, entry2);
				}
				break;
			case SORT_BY_VENDOR:
				AnalyzerApp app = (AnalyzerApp) wifiEnvironment.getHostApplication();
				OuiDatabase.VendorInfo vendorEntry1 = app
						.getVendor(entry.getBssid());
				OuiDatabase.VendorInfo vendorEntry2 = app
						.getVendor(entry2.getBssid());
				String vendor1 = vendorEntry1 == null ? null : vendorEntry1.vendorName;
				String vendor2 = vendorEntry2 == null ? null : vendorEntry2.vendorName;

				// Entries without a vendor name sort before those with one.
				if (vendor1 == null) {
					rc = vendor2 == null ? 0 : -1;
				} else {
					rc = vendor2 == null ? 1 : vendor1.compareTo(vendor2);
				}
				if (rc == 0) {
					rc = compareByName(entry, entry2);
				}
				break;
			case SORT_BY_OPENNESS:
				int len1 = entry.getSecurity().getSecurityName().length();
				int len2 = entry2.getSecurity().getSecurityName().length();
				// Two open or two secured entries compare by name; otherwise the open entry, the
				// one with an empty security name, comes first.
				if ((len1 > 0 && len2 > 0) || (len1 == 0 && len2 == 0)) {
					rc = compareByName(entry, entry2);
				} else if (len1 > 0) {
					rc = 1;
				} else {
					rc = -1;
				}
				break;
			case SORT_BY_SSID:
				rc = compareByName(entry, entry2);
				break;
			}
			return isSortAscending() ? rc : -rc;

		}

		@Override
		public int compare(WifiAccessPoint entry, WifiAccessPoint entry2) {
			return compareEntries(entry, entry2);
		}

	};

}
