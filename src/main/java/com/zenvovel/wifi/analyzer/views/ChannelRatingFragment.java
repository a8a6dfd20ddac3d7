/*
 * Rates Wi-Fi channels for a user-chosen access point ("my AP"), lists the ratings and summarizes
 * that AP's own channel together with any clearly better ones. The AP identity, sort order,
 * channel lists and the channel-width flag live in shared preferences, which act as the shared
 * state. Scan results come in through setResults and flow through syncMyAp, loadRatings (via
 * RatingCalculator), sortRatings, updateResultView and notifyAdapter. The same pipeline runs from
 * refresh() and from the preference listener, and updateBand must come before loadRatings because
 * loadRatings reads the band and channel selection that updateBand sets. onAttach has to run
 * before any of this, since it supplies host and preferences.
 */
package com.zenvovel.wifi.analyzer.views;

import static java.util.Collections.emptyList;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;
import com.zenvovel.wifi.analyzer.AccessPointPicker;
import com.zenvovel.wifi.analyzer.MyRatingBar;
import com.zenvovel.wifi.analyzer.RatingCalculator;
import com.zenvovel.wifi.analyzer.RatingCalculator.Rating;
import com.zenvovel.wifi.analyzer.ScanChannel;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;
import com.zenvovel.wifi.analyzer.WifiChannels;
import com.zenvovel.wifi.analyzer.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The list adapter reads channelRatings by position, so that list must be rebuilt or resorted
 * before notifyAdapter() is called.
 */
@FragmentOptions(order = 2, hasOptionsMenu = true, hasContextMenu = true, supportsSnapshot = true)
public class ChannelRatingFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Default 2.4 GHz channel numbers, used when the "available_channels" preference is empty and
	 * parseChannels therefore returns null.
	 */
	public final static int[] CHANNELS_2G = {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
	};
	
	/**
	 * Default 5 GHz channel numbers, used when "available_channels_5g" is empty.
	 */
	public final static int[] CHANNELS_5G = {
			36, 40, 44, 48,
			149, 153, 157, 161
	};
	
	/**
	 * Initial value of selectedChannels and the channel arrays, so loadRatings produces no ratings
	 * until updateBand and the channel loaders have run.
	 */
	private final static int[] EMPTY_INTS = {};
	/**
	 * Context menu item ids; onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them.
	 */
	private final static int CM_CHOOSE = 202;
	private final static int CM_CLEAR = 203;
	
	/**
	 * Set in onAttach from the hosting activity; preferences is taken from it there as well.
	 */
	private AppHost host;
	private SharedPreferences preferences;
	
	private ListView listView;
	
	/**
	 * Rebuilt by loadRatings and sorted in place by sortRatings; the adapter and the summary view
	 * both read it.
	 */
	private List<RatingCalculator.Rating> channelRatings = emptyList();
	/**
	 * Latest scan results from setResults; while it is empty, the menus, the context menu and the
	 * summary treat the scan as having nothing to show.
	 */
	private List<WifiAccessPoint> accessPoints = emptyList();

	/**
	 * Channel numbers of the current band, taken from channels5g or channels2g by updateBand.
	 */
	private int[] selectedChannels = EMPTY_INTS;
	/**
	 * Frequency spans derived from selectedChannels; loadRatings uses them to filter candidates
	 * when channel widths are on.
	 */
	private List<Range<Integer>> selectedChannelSpans = emptyList();

	/**
	 * True when the stored my-AP frequency maps to band 2; when it does not, the 2.4 GHz channel
	 * lists and tables are used.
	 */
	private boolean is5GBand;
	
	/**
	 * Last access point picker shown; kept so onPause can cancel it.
	 */
	private Dialog apDialog;
	
	/**
	 * Shared by the "AP not set" text and the result layout, so tapping either one opens the
	 * picker.
	 */
	private final OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View view) {
			showApPicker();
		}
	};

	/**
	 * Filled from preferences by loadChannels2g and loadChannels5g, which run in onResume and on a
	 * channel-list preference change.
	 */
	private int[] channels2g = EMPTY_INTS;
	private int[] channels5g = EMPTY_INTS;

	private static View findView(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * With "use_channel_width" on, the channel's full label is used; otherwise only the channel
	 * number, and channel 0 is shown as "?".
	 */
	private String channelLabel(ScanChannel channel) {
		String channelLabel;
		if (preferences.getBoolean("use_channel_width", false)) {
			channelLabel = channel.getChannelLabel().toString();
		} else {
			int c = channel.getChannel();
			channelLabel = c == 0 ? "?" : String.valueOf(c);
		}
		return channelLabel;
	}

	/**
	 * Picking the key that is already active flips the direction, while a different key always
	 * starts ascending. For example, when sorted by rating ascending, choosing rating again gives
	 * descending, and choosing channel gives channel ascending. The choice is saved before the
	 * list is resorted and redrawn.
	 */
	private void selectSort(int sortBy, MenuItem item) {
		item.setChecked(true);
		boolean asc = isSortAscending();
		boolean ascending = true;
		if (getSortBy() == sortBy) {
			ascending = !asc;
		}
		setSortBy(sortBy);
		setSortAscending(ascending);
		sortRatings();
		notifyAdapter();
	}
	
	/**
	 * A null SSID or BSSID removes its key instead of storing a value. The apply() fires
	 * onSharedPreferenceChanged for each changed key while the listener is registered.
	 */
	private void saveMyAp(String ssid, String bssid, int frequency) {
		Editor editor = preferences.edit();
		if (ssid != null) editor.putString("my_ap_ssid", ssid);
		else editor.remove("my_ap_ssid");
		if (bssid != null) editor.putString("my_ap_bssid", bssid);
		else editor.remove("my_ap_bssid");
		editor.putInt("my_ap_frequency", frequency);
		editor.apply();
	}
	
	private int getSortBy() {
		return preferences.getInt("sort_rating_by", 0);
	}

	private boolean isSortAscending() {
		return preferences.getBoolean("sort_rating_asc", true);
	}
	
	private String getMyApSsid() {
		String ssid = preferences.getString("my_ap_ssid", null);
		// An empty stored string is read as null, so "" and a missing key both mean the SSID is
		// not set.
		return ssid != null && ssid.length() == 0 ? null : ssid;
	}

	private String getMyApBssid() {
		String bssid = preferences.getString("my_ap_bssid", null);
		return bssid != null && bssid.length() == 0 ? null : bssid;
	}

	private int getMyApFrequency() {
		// -1 stands for "no frequency stored".
		return preferences.getInt("my_ap_frequency", -1);
	}
	
	private void clearMyAp() {
		preferences.edit()
			.remove("my_ap_ssid")
			.remove("my_ap_bssid")
			.remove("my_ap_frequency")
			.apply();
	}

	private String getAvailableChannels() {
		return preferences.getString("available_channels", "");
	}

	private String getAvailableChannels5g() {
		return preferences.getString("available_channels_5g", "");
	}

	/**
	 * Whether a complete backup of my AP is stored.
	 */
	private boolean hasBackupAp() {
		String ssid = preferences.getString("my_ap_ssid_backup", null);
		String bssid = preferences.getString("my_ap_bssid_backup", null);
		int frequency= preferences.getInt("my_ap_frequency_backup", -1);
		// All three backup values must be present; a backup saved without a frequency counts as no
		// backup.
		return ssid != null && bssid != null && frequency != -1;
	}
	/**
	 * Copies the current AP into the backup keys only when both SSID and BSSID are set. The
	 * frequency is copied as stored, even when it is -1.
	 */
	private void backupMyAp() {
		String ssid = getMyApSsid();
		String bssid =getMyApBssid();
		int frequency = getMyApFrequency();
		if (ssid != null && bssid != null) {
			preferences.edit()
					.putString("my_ap_ssid_backup", ssid)
					.putString("my_ap_bssid_backup", bssid)
					.putInt("my_ap_frequency_backup", frequency)
					.apply();
		}
	}
	/**
	 * Clears the current and backup SSID and BSSID in one editor, then writes the backup values
	 * back only if all three are present, so an incomplete backup leaves my AP unset. A single
	 * apply() means listeners see only the final state.
	 */
	private void restoreMyAp() {
		String ssid = preferences.getString("my_ap_ssid_backup", null);
		String bssid = preferences.getString("my_ap_bssid_backup", null);
		int frequency= preferences.getInt("my_ap_frequency_backup", -1);

		Editor editor = preferences.edit()
				.remove("my_ap_ssid")
				.remove("my_ap_bssid")
				.remove("my_ap_ssid_backup")
				.remove("my_ap_bssid_backup");
		if (ssid != null && bssid != null && frequency != -1) {
			editor.putString("my_ap_ssid", ssid)
					.putString("my_ap_bssid", bssid)
					.putInt("my_ap_frequency", frequency);
		}

		editor.apply();
	}

	/**
	 * Sort key 0 orders by channel. Key 1 first sorts by channel ascending and then by rating;
	 * Collections.sort is stable, so channels with equal ratings keep ascending channel order (two
	 * channels rated 80 list the lower frequency first). Any other key leaves the order unchanged.
	 */
	private void sortRatings() {
		boolean asc = isSortAscending();
		switch (getSortBy()) {
		case 0: Collections.sort(channelRatings, asc ? ChannelComparator.ascending() : ChannelComparator.descending()); break;
		case 1: {
			Collections.sort(channelRatings, ChannelComparator.ascending());
			Collections.sort(channelRatings, asc ? RatingComparator.ascending() : RatingComparator.descending());
		} break;
		}
	}
	/**
	 * With no scan results only a toast is shown. Otherwise the picker opens with the current
	 * BSSID preselected, and the chosen AP is saved; the preference listener then rebuilds the
	 * views.
	 */
	private void showApPicker() {
		if (accessPoints.isEmpty()) {
			Toast.makeText(host.getHostApplication(), R.string.toastNothingToSelect, Toast.LENGTH_SHORT).show();
		} else {
			apDialog = AccessPointPicker.showAccessPointPicker(getActivity(), new AccessPointPicker.OnAccessPointSelectedListener() {
				public void onAccessPointSelected(WifiAccessPoint accessPoint) {
					if (accessPoint != null) {
						String ssid = accessPoint.getSsid();
						String bssid = accessPoint.getBssid();
						int frequency = accessPoint.getFrequency();
						try {
							if (host.isViewingSnapshot()) {
								// Only the first pick made while viewing a snapshot backs up the
								// live AP, so later picks in the same snapshot never overwrite the
								// backup that refresh() restores.
								if (!hasBackupAp()) {
									backupMyAp();
								}
							}
							saveMyAp(ssid, bssid, frequency);
						} catch (RuntimeException ex) {
							Log.e("ChannelRating", "Error when selecting access point!", ex);
						}
					}
				}
			}, accessPoints, getMyApBssid(), host.getHostApplication().getString(R.string.titleChoose));
			apDialog.show();
		}
	}

	/**
	 * An empty preference falls back to CHANNELS_2G; a non-numeric entry makes parseChannels
	 * throw.
	 */
	private void loadChannels2g() {
		int[] channels = parseChannels(getAvailableChannels());
		this.channels2g = channels == null ? CHANNELS_2G : channels;
	}

	private void loadChannels5g() {
		int[] channels = parseChannels(getAvailableChannels5g());
		this.channels5g = channels == null ? CHANNELS_5G : channels;
	}

	private void updateBand() {
		// The band is worked out from the stored frequency, so the band, the selected channels and
		// the spans all follow whichever AP is saved.
		int band = WifiChannels.bandForFrequency(getMyApFrequency());
		is5GBand = band == 2;

		selectedChannels = is5GBand ? channels5g : channels2g;
		List<WifiChannels.ChannelInfo> channelTable = is5GBand ? WifiChannels.channels5Ghz : WifiChannels.channels2Ghz;

		// selectedChannelSpans is only read by the channel-width path in loadRatings().
		selectedChannelSpans = RatingCalculator.computeIntervals(channelTable, selectedChannels);
	}

	/**
	 * Ratings are always computed for the stored BSSID and then ordered by the saved sort
	 * settings.
	 */
	private void refreshRatings() {
		loadRatings(getMyApBssid());
		sortRatings();
	}

	private void notifyAdapter() {
		// The adapter is attached in onCreateView and removed in onDestroyView, so this is a no-op
		// when there is no list.
		if (listView != null) {
			ChannelRatingAdapter adapter = (ChannelRatingAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Covers four states: no results and no AP, no results with an AP set, results with an AP set,
	 * and results with no AP. The method does nothing without an attached activity. When the
	 * layout has no separate SSID view, the combined text view gets the text and icon instead;
	 * that is why the warning or ok icon is placed on top in one case and on the left in the
	 * other.
	 */
	private void updateResultView() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			final String myApBssid = getMyApBssid();
			final String myApSsid = getMyApSsid();
			final TextView ratingSsidBssidText = (TextView) findView(activity, R.id.ChannelRating_SSIDAndStatusImageTextView);
			final TextView ssidView = (TextView) findView(activity, R.id.rating_ssid);
			final TextView bssidView = (TextView) findView(activity, R.id.rating_bssid);
			// No scan results: either prompt to set an AP, or show the saved AP with a no-signal
			// warning.
			if (accessPoints.isEmpty()) {
				if (myApSsid == null && myApBssid == null) {
					findView(activity, R.id.ChannelRating_AnalyzeResultLayout).setVisibility(View.GONE);
					findView(activity, R.id.ChannelRating_YourAPNotSetTextView).setVisibility(View.VISIBLE);
				} else {
					findView(activity, R.id.ChannelRating_AnalyzeResultLayout).setVisibility(View.VISIBLE);
					findView(activity, R.id.ChannelRating_MyChannelAndRating).setVisibility(View.GONE);
					findView(activity, R.id.ChannelRating_BetterChannelsLayout).setVisibility(View.GONE);
					findView(activity, R.id.ChannelRating_NoSignalTextView).setVisibility(View.VISIBLE);
					findView(activity, R.id.ChannelRating_YourAPNotSetTextView).setVisibility(View.GONE);
					if (ssidView != null) {
						ssidView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.warning, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
						ssidView.setText(host.formatSsidBssid(myApSsid, myApBssid));
						bssidView.setText(myApBssid);
						ratingSsidBssidText.setVisibility(View.GONE);
					} else {
						ratingSsidBssidText.setText(getString(R.string.formatSSID_BSSID, host.formatSsidBssid(myApSsid, myApBssid), myApBssid));
						ratingSsidBssidText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
					}

				}
			} else {
				findView(activity, R.id.ChannelRating_AnalyzeResultLayout).setVisibility(View.VISIBLE);
				findView(activity, R.id.ChannelRating_NoSignalTextView).setVisibility(View.GONE);
				findView(activity, R.id.ChannelRating_BetterChannelsLayout).setVisibility(View.GONE);
				if (myApSsid != null || myApBssid != null) {
					findView(activity, R.id.ChannelRating_AnalyzeResultLayout).setVisibility(View.VISIBLE);
					findView(activity, R.id.ChannelRating_YourAPNotSetTextView).setVisibility(View.GONE);
					if (ssidView != null) {
						ssidView.setText(host.formatSsidBssid(myApSsid, myApBssid));
						bssidView.setText(myApBssid);
						ratingSsidBssidText.setVisibility(View.GONE);
					} else {
						ratingSsidBssidText.setText(getString(R.string.formatSSID_BSSID, host.formatSsidBssid(myApSsid, myApBssid), myApBssid));
					}
					// The AP has to match both the BSSID and the SSID in the results; a BSSID
					// match alone is not enough.
					WifiAccessPoint myAp = null;
					for (final WifiAccessPoint ap : accessPoints) {
						if (ap.getBssid().equals(myApBssid) && ap.getSsid().equals(myApSsid)) {
							myAp = ap;
							break;
						}
					}
					if (myAp == null) {
						findView(activity, R.id.ChannelRating_NoSignalTextView).setVisibility(View.VISIBLE);
						if (ssidView != null) {
							ssidView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.warning, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
							ratingSsidBssidText.setVisibility(View.GONE);
						} else {
							ratingSsidBssidText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
						}
						findView(activity, R.id.ChannelRating_MyChannelAndRating).setVisibility(View.GONE);
					} else {
						findView(activity, R.id.ChannelRating_MyChannelAndRating).setVisibility(View.VISIBLE);
						ScanChannel myChannel = myAp.getApDetails();
						// With channel widths off, segments are removed before the label and the
						// rating lookup below.
						if (!preferences.getBoolean("use_channel_width", false)) {
							myChannel = myChannel.withoutSegments();
						}
						final String channelLabel = channelLabel(myChannel);
						// If the AP's channel is not among the ratings its rating stays 0, so
						// every channel rated above 15 counts as better.
						int channelRating = 0;
						for (final RatingCalculator.Rating r : channelRatings) {
							if (myChannel.equals(r.getChannel())) {
								channelRating = r.getRating();
								break;
							}
						}
						((TextView) findView(activity, R.id.ChannelRating_MyChannelNoTextView)).setText(channelLabel);
						((MyRatingBar) findView(activity, R.id.ChannelRating_MyChannelRatingBar)).setRating(toRating(channelRating));
						final List<RatingCalculator.Rating> betterRatings = new ArrayList<RatingCalculator.Rating>();
						for (final RatingCalculator.Rating r : channelRatings) {
							int otherRating = r.getRating();
							// A channel is better when my rating is under 85 and the other is more
							// than 15 higher, or when the other is 100 and mine is not. For
							// example, with mine at 70, 86 qualifies but 85 does not; with mine at
							// 90, only channels at 100 qualify.
							if (channelRating < 85 && (otherRating - channelRating) > 15
								|| channelRating != 100 && otherRating == 100) {

								betterRatings.add(r);
							}
						}
						final int betterCount = betterRatings.size();
						if (betterCount > 0) {
							findView(activity, R.id.ChannelRating_BetterChannelsLayout).setVisibility(View.VISIBLE);
							if (ssidView != null) {
								ssidView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.warning, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
								ratingSsidBssidText.setVisibility(View.GONE);
							} else {
								ratingSsidBssidText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
							}
							((TextView) findView(activity, R.id.ChannelRating_BetterChannelsTextView))
								.setText(betterCount > 1 ? R.string.labelBetterChannels : R.string.labelBetterChannel);
							// Two stable sorts give rating descending, with ties in ascending
							// channel order.
							Collections.sort(betterRatings, ChannelComparator.ascending());
							Collections.sort(betterRatings, RatingComparator.descending());
							// At most three better channels are listed. With betterCount = 5, three labels
							// are shown and the "and more" view below is made visible.
							final List<RatingCalculator.Rating> shownRatings = betterRatings.subList(0, betterCount > 3 ? 3 : betterCount);
							final StringBuilder betterRatingsStr = new StringBuilder()
								.append(channelLabel(shownRatings.get(0).getChannel()));
							// The bound of 3 together with betterCount keeps i inside
							// shownRatings, whose size is min(betterCount, 3).
							for (int i = 1, l = 3; i < l && i < betterCount; ++i) {
								betterRatingsStr.append(", ").append(channelLabel(shownRatings.get(i).getChannel()));
							}
							((TextView) findView(activity, R.id.ChannelRating_BetterChannelNoTextView)).setText(betterRatingsStr.toString());
							findView(activity, R.id.ChannelRating_AndMoreTextView).setVisibility(betterCount > 3 ? View.VISIBLE : View.GONE);
						} else {
							findView(activity, R.id.ChannelRating_BetterChannelsLayout).setVisibility(View.GONE);
							if (ssidView != null) {
								ssidView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ok, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
								ratingSsidBssidText.setVisibility(View.GONE);
							} else {
								ratingSsidBssidText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, !is5GBand ? 0 : R.drawable.ic_list_5g, 0);
							}
						}
					}
				} else {
					findView(activity, R.id.ChannelRating_AnalyzeResultLayout).setVisibility(View.GONE);
					findView(activity, R.id.ChannelRating_YourAPNotSetTextView).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * When the saved AP shows up in the results with the same BSSID and SSID but a new frequency,
	 * the new frequency is stored. While the listener is registered, that write also triggers a
	 * band and rating rebuild.
	 */
	private void syncMyAp() {
		WifiAccessPoint accessPoint = WifiAccessPoint.findByBssid(accessPoints, getMyApBssid());
		if (accessPoint != null
			&& accessPoint.getSsid().equals(getMyApSsid())
			&& accessPoint.getFrequency() != getMyApFrequency())
		{
			saveMyAp(accessPoint.getSsid(), accessPoint.getBssid(), accessPoint.getFrequency());
		}
	}

	/**
	 * Returns -1 when the BSSID is not in the current results, which makes loadRatings fall back
	 * to its default candidate lists.
	 */
	private int findChannelWidth(String bssid) {
		WifiAccessPoint ap = WifiAccessPoint.findByBssid(accessPoints, bssid);
		return ap != null ? ap.getChannelWidth() : -1;
	}

	private void setSortBy(int value) {
		preferences.edit().putInt("sort_rating_by", value).apply();
	}

	private void setSortAscending(boolean value) {
		preferences.edit().putBoolean("sort_rating_asc", value).apply();
	}

	/**
	 * With no selected channels the ratings are empty. Otherwise the candidate list depends on the
	 * AP's width code: on 5 GHz codes 0 to 4 pick specific lists, and on 2.4 GHz only code 1 does.
	 * With widths off, channelWidth stays -1, so the defaults are used and then filtered down to
	 * the selected channel numbers; with widths on, candidates are filtered by overlap with the
	 * selected spans.
	 */
	private void loadRatings(String bssid) {
		if (selectedChannels.length == 0) {
			channelRatings = emptyList();
		} else {
			List<ScanChannel> candidates;
			boolean useChannelWidth = preferences.getBoolean("use_channel_width", false);
			int channelWidth = -1;
			if (useChannelWidth) {
				channelWidth = findChannelWidth(bssid);
			}
			if (is5GBand) {
				switch (channelWidth) {
				case 0: candidates = WifiChannels.frequencies5Ghz; break;
				case 1: candidates = WifiChannels.overlaps5Ghz20; break;
				case 2: candidates = WifiChannels.overlaps5Ghz40; break;
				case 3: candidates = WifiChannels.overlaps5Ghz80; break;
				case 4: candidates = WifiChannels.overlaps5Ghz160; break;
				default: candidates = RatingCalculator.defaultChannels5Ghz; break;
				}
			} else {
				switch (channelWidth) {
				case 1: candidates = WifiChannels.overlaps2Ghz; break;
				default: candidates = WifiChannels.frequencies2Ghz; break;
				}
			}
			// Without channel widths only the selected channels are rated
			channelRatings = RatingCalculator.computeRatings(!useChannelWidth
					? Iterables.filter(candidates, new Predicate<ScanChannel>() {
						public boolean apply(ScanChannel channel) {
							return Ints.indexOf(selectedChannels, channel.getChannel()) != -1;
						}
					})
					: RatingCalculator.filterOverlap(candidates, selectedChannelSpans),
					accessPoints, bssid, useChannelWidth);
		}
	}


	/**
	 * "1,6,11" gives {1, 6, 11}, while an empty string gives null so the caller uses its default
	 * list. Integer.valueOf does not trim, so "1, 6" throws NumberFormatException.
	 */
	private static int[] parseChannels(String str) {
		int[] channels = null;
		int length = str.length();
		if (length > 0) {
			String[] tokens = str.split(",");
			length = tokens.length;
			channels = new int[length];
			for (int i = 0; i < length; ++i) {
				channels[i] = Integer.valueOf(tokens[i]);
			}
		}
		return channels;
	}

	@Override
	public void refresh() {
		// Once snapshot viewing has ended, a stored backup is restored so the live AP comes back.
		if (!host.isViewingSnapshot() &&hasBackupAp()) {//Restore MyAP if scanning is not running.
			restoreMyAp();
		}
		// Steps run in dependency order: band and channel selection, then ratings, then the
		// summary, then the list.
		updateBand();
		refreshRatings();
		updateResultView();
		notifyAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// listView is assigned in createView; the adapter is attached only when a list view
		// exists.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		if (listView != null) {
			listView.setAdapter(new ChannelRatingAdapter());
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement AppHost.HostProvider, or the cast throws ClassCastException.
		host = ((AppHost.HostProvider) activity).getHost();
		preferences = host.getPreferences();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.opt_sort_rating).setVisible(true);
		menu.findItem(R.id.opt_sort_list).setVisible(false);
		menu.findItem(R.id.opt_sort_rating).setVisible(true);
		menu.findItem(R.id.opt_filter).setVisible(false);
		menu.findItem(R.id.opt_select_AP).setVisible(false);
		// Setting my AP and taking a snapshot are offered only when there are scan results.
		menu.findItem(R.id.opt_set_my_AP).setVisible(!accessPoints.isEmpty());
		menu.findItem(R.id.opt_snapshot_take).setVisible(!accessPoints.isEmpty());

		// The checked sort item mirrors the saved sort key; other key values check neither item.
		switch (getSortBy()) {
		case 0: menu.findItem(R.id.opt_sort_rating_by_channel).setChecked(true); break;
		case 1: menu.findItem(R.id.opt_sort_rating_by_rating).setChecked(true); break;
		}
	}

	@Override
	public void setResults(ArrayList<WifiAccessPoint> results) {
		// The list is stored as given, and all later reads go through this field.
		accessPoints = results;
		syncMyAp();
        /*
          Calculate rating per channel
         */
        refreshRatings();

		/*
		Update the views based on the result
		 */
		updateResultView();

		/*
		Notify Adapter, to be refreshed the view
		 */
		notifyAdapter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.opt_sort_rating_by_channel: selectSort(0, item); result = true; break;
		case R.id.opt_sort_rating_by_rating: selectSort(1, item); result = true; break;
		case R.id.opt_set_my_AP: showApPicker(); result = true; break;
		}
		return result;
	}

	@Override
	public Bitmap takeSnapshot() {
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Clearing removes the AP keys, and the preference listener then redraws the views.
		boolean result = true;
		switch (item.getItemId()) {
		case CM_CHOOSE: showApPicker(); break;
		case CM_CLEAR: clearMyAp(); break;
		default: result = false;
		}
		return result;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates into the container, then detaches the inner view so it can be returned as the
		// fragment's root.
		final View containerView = inflater.inflate(R.layout.channel_rating_view, container);
		final View view = containerView.findViewById(R.id.channel_rating_view);
		container.removeView(view);
		listView = view.findViewById(R.id.ChannelRating_ListView);
		{
			final View v = view.findViewById(R.id.ChannelRating_YourAPNotSetTextView);
			v.setOnClickListener(itemClickListener);
		}
		{
			final View v = view.findViewById(R.id.ChannelRating_AnalyzeResultLayout);
			v.setOnClickListener(itemClickListener);
			// Both the result layout and the "not set" text open the same context menu, handled in
			// onCreateContextMenu.
			registerForContextMenu(v);
		}
		{
			final View v = view.findViewById(R.id.ChannelRating_YourAPNotSetTextView);
			registerForContextMenu(v);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (listView != null) {
			// Detaching the adapter lets the list drop its reference to this fragment's data.
			listView.setAdapter(null);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
		case R.id.ChannelRating_AnalyzeResultLayout:
		case R.id.ChannelRating_YourAPNotSetTextView: {
			// Items are added only when results exist or an AP is set. Choose is enabled only with
			// results, and Clear only when an AP is set.
			final boolean scanDone = !accessPoints.isEmpty();
			final boolean apSet = getMyApSsid() != null || getMyApBssid() != null;
			if (scanDone || apSet) {
				final int groupId = Menu.NONE;
				final int order = Menu.NONE;
				menu.add(groupId, CM_CHOOSE, order, R.string.optMenuSetMyAP).setEnabled(scanDone);
				menu.add(groupId, CM_CLEAR, order, R.string.labelClear).setEnabled(apSet);
			}
		} break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// An SSID change only redraws the result views. A frequency change can switch the band,
		// a BSSID change moves the AP left out of the ratings, and a channel list change alters
		// which channels are rated, so those rebuild the ratings and the list.
		switch (key) {
			case "my_ap_frequency":
			case "my_ap_bssid":
				updateBand();
				refreshRatings();
				updateResultView();
				notifyAdapter();
				break;
			case "my_ap_ssid":
				updateResultView();
				break;
			case "available_channels":
				// A channel-list change reloads only that band's list before the band and ratings
				// are rebuilt.
				loadChannels2g();
				updateBand();
				refreshRatings();
				updateResultView();
				notifyAdapter();
				break;
			case "available_channels_5g":
				loadChannels5g();
				updateBand();
				refreshRatings();
				updateResultView();
				notifyAdapter();
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preference listener is active only between onResume() and onPause().
		host.getPreferences().registerOnSharedPreferenceChangeListener(this);
		// The channel lists are loaded before refresh() because updateBand reads them.
		loadChannels2g();
		loadChannels5g();
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume. The open picker is
		// cancelled, and a failure while cancelling is only printed.
		host.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if (apDialog != null) {
			try {
				apDialog.cancel();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}


	public ChannelRatingFragment() {
		setHasOptionsMenu(true);
	}
	
	/**
	 * Rows come straight from channelRatings by position. getItem returns null, so callers have to
	 * work from the position.
	 */
	private class ChannelRatingAdapter extends BaseAdapter {
		public int getCount() {
			return channelRatings.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused only when it is a LinearLayout; otherwise a new row is
			// inflated.
			if (!(view != null && view instanceof LinearLayout)) {
				view = View.inflate(host.getHostApplication(), R.layout.channel_rating_item, null);
			}

			final TextView channelNo = view.findViewById(R.id.ChannelRatingItem_ChannelNoTextView);
			final MyRatingBar rating = view.findViewById(R.id.ChannelRatingItem_RatingBar);
			final TextView channelFreq = view.findViewById(R.id.ChannelRatingItem_FrequencyTextView);

			final Rating item = channelRatings.get(position);
			channelNo.setText(channelLabel(item.getChannel()));
			rating.setRating(toRating(item.getRating()));
			// The frequency view is optional in the row layout.
			if (channelFreq != null) {
				channelFreq.setText(String.format(Locale.US, "(%d MHz)", item.getChannel().getFrequency()));
			}

			if (host.isDebugMode()) {
				// In debug mode the raw rating is appended, padded to three characters.
				channelNo.append(String.format(Locale.US, " %3d", item.getRating()));
			}

			return view;
		}
	}

	/**
	 * Converts a raw rating to the bar scale by dividing by 10 and capping at 10; for example 85
	 * becomes 8.5 and 120 becomes 10.
	 */
	private static float toRating(int value) {
		float f = value / 10.0f;
		if (f > 10.0f) {
			f = 10.0f;
		}
		return f;
	}
	
	/**
	 * Orders Rating objects by raw rating. It is stateless, so the two shared instances can be
	 * reused; descending simply negates the result.
	 */
	private static final class RatingComparator implements Comparator {
		private static final RatingComparator ascendingInstance = new RatingComparator(true);
		private static final RatingComparator descendingInstance = new RatingComparator(false);

		static RatingComparator ascending() {
			return ascendingInstance;
		}

		static RatingComparator descending() {
			return descendingInstance;
		}

		private final boolean ascending;

		RatingComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compareRating(Rating a, Rating b) {
			final int ra = a.getRating();
			final int rb = b.getRating();
			final int r = ra > rb ? 1 : (ra < rb ? -1 : 0);
			return !ascending ? -r : r;
		}
		public int compare(Object lhs, Object rhs) {
			return compareRating((Rating) lhs, (Rating) rhs);
		}
	}
	
	/**
	 * Stateless channel ordering with shared ascending and descending instances; callers use it
	 * both on its own and as the first pass before a stable rating sort.
	 */
	private static final class ChannelComparator implements Comparator {
		private static final ChannelComparator ascendingInstance = new ChannelComparator(true);
		private static final ChannelComparator descendingInstance = new ChannelComparator(false);

		static ChannelComparator ascending() {
			return ascendingInstance;
		}

		static ChannelComparator descending() {
			return descendingInstance;
		}

		private final boolean ascending;

		ChannelComparator(boolean ascending) {
			this.ascending = ascending;
		}

		/**
		 * Orders by primary frequency, then by the center frequency of the first segment, then of
		 * the second. A missing segment counts as 0, so in ascending order a channel without
		 * segments comes before a segmented channel on the same frequency.
		 */
		public int compareChannel(Rating a, Rating b) {
			final int fa = a.getChannel().getFrequency();
			final int ca0;
			final int ca1;
			if(a.getChannel().getSegmentCount() > 0) {
				ca0 = a.getChannel().getCenterFreq(0);
				ca1 = a.getChannel().getSegmentCount() > 1 ? a.getChannel().getCenterFreq(1) : 0;
			}else if(a.getChannel().getSegmentCount() > 1){
				ca1 = a.getChannel().getCenterFreq(1);
				ca0 = 0;
			}else{
				ca0 = ca1 = 0;
			}
			final int fb = b.getChannel().getFrequency();
			final int cb0;
			final int cb1;
			if(b.getChannel().getSegmentCount() > 0) {
				cb0 = b.getChannel().getCenterFreq(0);
				cb1 = b.getChannel().getSegmentCount() > 1 ? b.getChannel().getCenterFreq(1) : 0;
			}else if(b.getChannel().getSegmentCount() > 1){
				cb1 = b.getChannel().getCenterFreq(1);
				cb0 = 0;
			}else{
				cb0 = cb1 = 0;
			}
			// Compares the frequency, then the first center, then the second. For example, 5180
			// with centers (5190, 0) comes before 5180 with centers (5210, 0) in ascending order.
			final int r =
				fa > fb ? 1 : (fa < fb ? -1 :
					ca0 > cb0 ? 1 : (ca0 < cb0 ? -1 :
						ca1 > cb1 ? 1 : (ca1 < cb1 ? -1 : 0)
					)
				)
			;
			return !ascending ? -r : r;
		}
		public int compare(Object lhs, Object rhs) {
			return compareChannel((Rating) lhs, (Rating) rhs);
		}
	}

}
