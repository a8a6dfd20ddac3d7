/*
 * Shows a signal meter for one access point the user picks, with an LED that blinks faster as the
 * signal gets stronger and an optional beep. The chosen SSID and BSSID are kept in the host's
 * SharedPreferences, and every label, needle and LED update reads them back from there. setResults
 * stores the scan list and calls refresh, which updates labels, needle and sound state. A Handler
 * message loop toggles the LED. onAttach must run before createView, which uses the host, and
 * restoreState sets a needle angle that onResume applies instead of refreshing.
 */
package com.zenvovel.wifi.analyzer.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenvovel.wifi.analyzer.AccessPointPicker;
import com.zenvovel.wifi.analyzer.BeepPlayer;
import com.zenvovel.wifi.analyzer.SignalMeterView;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;
import com.zenvovel.wifi.analyzer.pro.R;

import java.util.ArrayList;

@FragmentOptions(order = 4, hasOptionsMenu = true, hasContextMenu = true)
public class MeterFragment extends BaseFragment {
	/**
	 * Resolves to "MeterFragment-needle_angle", the Bundle key for the saved angle.
	 */
	private static final String needleAngleKey = MeterFragment.class
			.getSimpleName() + "-needle_angle";

	private TextView monitoredSsidView;
    private TextView monitoredApLabel;
	private ImageView ledView;
	private TextView bssidView;
	private ToggleButton soundToggle;
	private View monitoredApLayout;
	private SignalMeterView meterView;
	private BeepPlayer beepPlayer;
	/**
	 * Preference keys read from string resources in onAttach; all selection reads and writes
	 * depend on them.
	 */
	private String ssidKey, bssidKey;

	/**
	 * Milliseconds between LED toggles, set by updateIndicator and showStrongSignal and read by
	 * each pass of the handler loop.
	 */
	private int blinkDelay;
	private Dialog chooseDialog;

	/**
	 * blinking records that a handler loop is already running, so the indicator methods never
	 * start a second one.
	 */
	private boolean restoring, blinking;
	private float needleAngle;

	private AppHost host;
	private SharedPreferences prefs;

	private ArrayList<WifiAccessPoint> scanResults = new ArrayList<WifiAccessPoint>();;

	private boolean keepLedOn, ledLit = false;

	public MeterFragment() {
		setHasOptionsMenu(true);
	}

	/**
	 * Item ids 402 and 403 must match the cases handled in onContextItemSelected(MenuItem). The
	 * menu stays empty when there are neither scan results nor a stored selection.
	 */
	private void addMenuItems(ContextMenu menu) {
		boolean hasResults = !scanResults.isEmpty();
		boolean hasStored = buildApStatus().present;
		if (hasResults || hasStored) {
			// Select is enabled only when there are scan results, and Clear only when a selection
			// is stored.
			menu.add(0, 402, 0, R.string.optMenuSelectAP)
					.setEnabled(scanResults.size() > 0);
			menu.add(0, 403, 0, R.string.labelClear).setEnabled(
					buildApStatus().present);
		}
	}

	private void saveSelection(String ssid, String bssid) {
		SharedPreferences.Editor editor = prefs.edit();
		// Both keys are removed first, so a null SSID or BSSID clears an old value instead of
		// keeping it.
		editor.remove(ssidKey);
		editor.remove(bssidKey);
		if (ssid != null)
			editor.putString(ssidKey, ssid);
		if (bssid != null)
			editor.putString(bssidKey, bssid);
		editor.apply();
	}

	private boolean isSoundEnabled() {
		return prefs.getBoolean("indicator_sound", false);
	}

	private String getSavedSsid() {
		return prefs.getString(ssidKey, null);
	}

	private String getSavedBssid() {
		return prefs.getString(bssidKey, null);
	}

	private void clearSelection() {
		prefs.edit().remove(ssidKey).remove(bssidKey).apply();
	}

	// Lets the user choose the access point to monitor
	private void showApPicker() {
		if (scanResults.size() > 0) {
            FragmentActivity activity = getActivity();
			if (activity != null) {
				chooseDialog = AccessPointPicker.showAccessPointPicker(
						activity, new AccessPointPicker.OnAccessPointSelectedListener() {
							@Override
							public void onAccessPointSelected(WifiAccessPoint ap) {
								// chooseDialog is cleared only after a selection is saved.
								// Otherwise it stays set until onPause() cancels it.
								if (ap != null) {
									String ssid = ap.getSsid();
									String bssid = ap.getBssid();
									if (isAdded()) {
										saveSelection(ssid, bssid);
										refresh();
										chooseDialog = null;
									}
								}
							}
						}, scanResults,
						getSavedBssid(),
						host.getHostApplication().getString(R.string.titleChoose));
				chooseDialog.show();
			}
		} else {
			Toast.makeText(host.getHostApplication(),
					R.string.toastNothingToSelect, Toast.LENGTH_SHORT).show();
		}
	}

	private void pauseMeter() {
		meterView.reset();
		stopBlinking();
		beepPlayer.release();
	}

	private int getSignalLevel() {
		int result = -100;
		String ssid = getSavedSsid();
		String bssid = getSavedBssid();
		// A null saved field matches any access point, and the first scan result matching every
		// non-null field gives the level. With no saved fields or no match, the result is -100,
		// which updateIndicator treats as no signal.
		if ((ssid != null) || (bssid != null)) {
			for (WifiAccessPoint ap : scanResults) {
				if (((ssid == null) || ap.getSsid().equals(ssid))
						&& ((bssid == null) || ap.getBssid().equals(bssid))) {
					result = ap.getLevel();
					break;
				}
			}
		}
		return result;
	}

	@SuppressLint("HandlerLeak")
	private final Handler blinkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 is the only message id used. Each handling reposts itself after blinkDelay, so
			// the loop runs until removeMessages(-1) is called.
			if (msg.what == -1) {
				// With keepLedOn set (strong signal) the LED stays lit during the off half.
				if (ledLit) {
					if (!keepLedOn)
						ledView.setImageResource(R.drawable.meter_led_off);
					ledLit = false;
				} else {
					// Each on half plays a beep, and the off half is silent.
					beepPlayer.playBeep();
					ledView.setImageResource(R.drawable.meter_led_on);
					ledLit = true;
				}
				blinkHandler.sendEmptyMessageDelayed(-1, blinkDelay);
			}
		}
	};

	private void stopBlinking() {
		// Only the loop stops; the LED image and ledLit keep whatever state they had.
		blinkHandler.removeMessages(-1);
		blinking = false;
	}

	private void showNoSignal() {
		blinkHandler.removeMessages(-1);
		// Resetting ledLit makes the next loop start with an on half.
		ledLit = false;
		ledView.setImageResource(R.drawable.meter_led_off);
		blinking = false;
		beepPlayer.stopBeep();
		keepLedOn = false;

	}

	private void showStrongSignal() {
		// A fixed 60 ms for signals at -50 or above, with the LED held on through the off halves.
		blinkDelay = 60;
		keepLedOn = true;
		if (!blinking) {
			blinkHandler.sendEmptyMessage(-1);
			blinking = true;
		}
	}

	private class ApStatus {
		ApStatus(boolean isPresent, String labelText) {
			label = labelText;
			present = isPresent;
		}

		final String label;
		final boolean present;
	}

	private ApStatus buildApStatus() {
		String ssid = getSavedSsid();
		String bssid = getSavedBssid();
		String labelText = null;

		// Both fields null or empty means nothing is selected, and the label becomes the set-AP
		// prompt.
		if (((ssid == null) || (ssid.length() == 0))
				&& ((bssid == null) || (bssid.length() == 0)))
			return new ApStatus(false,
					host.getHostApplication().getString(R.string.labelMeterSetAPName));

		if (ssid == null)
			labelText = bssid;
		else if (bssid == null)
			labelText = ssid;
		else
			labelText = host.getHostApplication().getString(R.string.formatSSID_BSSID,
					host.formatSsidBssid(ssid, bssid), bssid);

		return new ApStatus(true, labelText);
	}

	private void updateLabels() {
		
		// The inflated layout holds either the SSID/BSSID pair or a single label, and whichever
		// one exists decides which branch updates it.
		if (monitoredApLayout != null) {
			String ssid = getSavedSsid();
			String bssid = getSavedBssid();
			if (((ssid == null) || (ssid.length() == 0))
					&& ((bssid == null) || (bssid.length() == 0))) {
				monitoredSsidView.setText(R.string.labelMeterSetAPName);
				bssidView.setVisibility(View.GONE);
			} else {
				monitoredSsidView.setText(host.formatSsidBssid(getSavedSsid(), getSavedBssid()));
				bssidView.setVisibility(View.VISIBLE);
				bssidView.setText(bssid);
			}
		} else {
			ApStatus status = buildApStatus();
			monitoredApLabel.setText(status.label);
		}
	}

	private void updateNeedle() {
		meterView.setSignalLevel(getSignalLevel());
	}

	private void restoreSoundToggle() {
		boolean soundEnabled = isSoundEnabled();
		// setChecked(true) on a button that is already checked fires no listener, so the listener
		// is called directly to apply the saved beep setting to beepPlayer.
		if (soundEnabled && soundToggle.isChecked()) {
			soundCheckListener.onCheckedChanged(soundToggle, true);
		}
		soundToggle.setChecked(soundEnabled);
		updateIndicator(getSignalLevel());
	};

	private void saveSoundEnabled(boolean enabled) {
		prefs.edit().putBoolean("indicator_sound", enabled)
				.apply();
	}

	private void updateIndicator(int signalLevel) {
		// Between -100 and -50 the delay falls by 28 ms per dB: -70 gives 1500 - 30*28 = 660 ms,
		// and -99 gives 1472 ms.
		if (signalLevel <= -100) {
			showNoSignal();
		} else if (signalLevel >= -50) {
			showStrongSignal();
		} else {
			beepPlayer.silence();
			blinkDelay = 1500 - (signalLevel + 100) * 28;
			if (!blinking) {
				blinkHandler.sendEmptyMessage(-1);
				blinking = true;
			}
			keepLedOn = false;
		}
	}

	@Override
	public void refresh() {
		// Clearing restoring makes later onResume() calls refresh instead of reapplying a saved needle
		// angle.
		restoring = false;
		updateLabels();
		updateNeedle();
		restoreSoundToggle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement AppHost.HostProvider, or this cast throws
		// ClassCastException.
		host = ((AppHost.HostProvider) activity).getHost();
		prefs = host.getPreferences();
		ssidKey = getString(R.string.keyMeterSSID);
		bssidKey = getString(R.string.keyMeterBSSID);
		beepPlayer = new BeepPlayer(activity);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// findItem returns null for ids missing from the host's menu, so each of these ids must
		// exist there.
		menu.findItem(R.id.opt_sort_rating).setVisible(false);
		menu.findItem(R.id.opt_sort_list).setVisible(false);
		menu.findItem(R.id.opt_set_my_AP).setVisible(false);
		menu.findItem(R.id.opt_filter).setVisible(false);
		menu.findItem(R.id.opt_select_AP).setVisible(!scanResults.isEmpty());
		menu.findItem(R.id.opt_snapshot_take).setVisible(!scanResults.isEmpty());
	}

	@Override
	public void setResults(ArrayList<WifiAccessPoint> scanResults) {
		// Keeps the caller's list itself, and the menus, picker and level lookup all read it.
		this.scanResults = scanResults;
		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.opt_select_AP) {
			showApPicker();
			result = true;
		}

		return result;
	}

	@SuppressLint("WrongCall")
	@Override
	public Bitmap takeSnapshot() {
		if (meterView != null) {
			ApStatus status = buildApStatus();
			String caption = status.label;
			Paint paint = new Paint();
			paint.setStrokeWidth(0);
			paint.setAntiAlias(true);
			if (monitoredApLayout != null)
				paint.setTextSize(monitoredSsidView.getTextSize());
			else
				paint.setTextSize(monitoredApLabel.getTextSize());
			Rect rect = new Rect();
			paint.getTextBounds(caption, 0, caption.length(), rect);

			// The caption band below the meter is twice the text height, and the baseline sits
			// half a text height above the bottom.
			int textHeight = rect.height() * 2;
			int bitmapWidth = meterView.getWidth();
			int bitmapHeight = meterView.getHeight() + textHeight;
			Bitmap result = createBitmap(bitmapWidth, bitmapHeight);
			Canvas canvas = new Canvas(result);
			int backgroundColor = host.getHostApplication().getResources().getColor(
					android.R.color.background_dark);
			canvas.drawColor(backgroundColor);
			// onDraw is called directly to render the meter onto the bitmap canvas.
			meterView.onDraw(canvas);

			// Centers the caption background; with a 400 px bitmap and 100 px text it starts at
			// 150.
			int centerShift = (bitmapWidth - rect.width()) / 2;
			Rect captionRect = new Rect(centerShift, bitmapHeight - textHeight, centerShift
					+ rect.width(), bitmapHeight);
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(captionRect, paint);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(caption, bitmapWidth / 2, bitmapHeight
					- rect.height() / 2, paint);
			return result;
		}
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The ids 402 and 403 match the items added in addMenuItems.
		case 402:
			showApPicker();
			break;
		case 403:
			clearSelection();
			refresh();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private final CompoundButton.OnCheckedChangeListener soundCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveSoundEnabled(isChecked);
			beepPlayer.setBeepEnabled(isChecked);
			updateIndicator(getSignalLevel());
		}
	};

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showApPicker();
		}
	};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflating with container as root attaches the layout to container, so the meter view is
        // taken out again below for the fragment to attach.
        View controlView = inflater.inflate(R.layout.meter, container);
		View result = controlView.findViewById(R.id.meter);
		container.removeView(result);
		// Add the signal meter view using the shared drawing buffer
		ViewGroup layout = result.findViewById(R.id.Meter_Layout);
		meterView = new SignalMeterView(inflater.getContext());
		meterView.setSharedDrawingBuffer(host.getDrawingBuffer());
		meterView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(meterView);

        monitoredApLabel = result.findViewById(R.id.Meter_MonitoredAP_TextView);
		monitoredApLayout = result.findViewById(R.id.monitered_ap_layout);
		monitoredSsidView = result.findViewById(R.id.monitered_ssid);
		bssidView = result.findViewById(R.id.monitered_bssid);
		
		
		// A click opens the picker, and a long press opens the context menu, on whichever label
		// layout exists.
		if (monitoredApLayout != null) {
			monitoredApLayout.setOnClickListener(clickListener);
			registerForContextMenu(monitoredApLayout);
		} else {
			monitoredApLabel.setOnClickListener(clickListener);
			registerForContextMenu(monitoredApLabel);
		}
		ledView = (ImageView) result
				.findViewById(R.id.Meter_LED_ImageView);
		soundToggle = (ToggleButton) result
				.findViewById(R.id.Meter_Sound_ToggleButton);
		soundToggle.setOnCheckedChangeListener(soundCheckListener);
		return result;
	}

	@Override
	public void saveState(Bundle outState) {
		// Before createView has run there is no meter, so nothing is written to outState.
		if (meterView != null) {
			float angle = meterView.getNeedleAngle();
			this.needleAngle = angle;
			outState.putFloat(needleAngleKey, angle);
		}
	}

	@Override
	public void restoreState(Bundle state) {
		// A missing key yields 0.0f. restoring makes onResume() apply this angle instead of refreshing.
		this.needleAngle = state.getFloat(needleAngleKey);
		this.restoring = true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		int id = view.getId();
		if ((id == R.id.Meter_MonitoredAP_TextView) || (id == R.id.monitered_ap_layout)) {
			addMenuItems(menu);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees the meter's drawing memory and relies on the meter to allocate it again when it
		// next draws.
		meterView.releaseBuffer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (restoring) {
			meterView.setNeedleAngle(this.needleAngle);
		} else {
			refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops blinking and releases the beep player, since the handler loop would otherwise keep
		// running while paused.
		pauseMeter();
		if (chooseDialog != null) {
			// A RuntimeException from cancel is ignored so that pausing still finishes.
			try {
				chooseDialog.cancel();
			} catch (RuntimeException ex) {
			}
		}
	}
}
