/*
 * Draws Wi-Fi networks as parabolas over a channel axis, with one graph for the 2.4 GHz band and
 * one for 5 GHz, inside a fragment that the host feeds with scan results. setResults stores the
 * list, and refresh wraps each network in a colored GraphView.NetworkEntry. renderGraphs then
 * filters the entries by band and hands them to the visible graph; for 5 GHz, layoutChannels picks
 * the visible frequency window and, when networks fall outside it, shows a thumbnail of the whole
 * range with a ScrollWindow whose position moves the main graph. GraphView caches axes and labels
 * in an off-screen layer, draws the curves on top each frame, and animates level changes with a
 * Handler that re-posts every 66 ms. The selected band, the first-seen 5 GHz flag and the drawing
 * options live in shared preferences, while the highlighted SSID and BSSID live in fields that are
 * saved to a Bundle.
 */
package com.zenvovel.wifi.analyzer.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.zenvovel.wifi.analyzer.AliasDialog;
import com.zenvovel.wifi.analyzer.AnalyzerApp;
import com.zenvovel.wifi.analyzer.ScanChannel;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;
import com.zenvovel.wifi.analyzer.WifiChannels;
import com.zenvovel.wifi.analyzer.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the view references, the highlight and the 5 GHz window state (centerFrequency,
 * initialized) that the methods below share. onAttach must run before createView, because
 * createView uses host and padding. createView must run before refresh or any band switch, because
 * those use the views it looks up.
 */
@FragmentOptions(order = 1, hasOptionsMenu = true, hasContextMenu = true, supportsSnapshot = true)
public class ChannelGraphView extends BaseFragment {
    /**
     * The Bundle keys are prefixed with the class name. saveState writes each key only for a
     * non-null value and restoreState reads both, so a missing key clears that half of the
     * highlight.
     */
    private static final String KEY_HIGHLIGHT_BSSID = (ChannelGraphView.class.getSimpleName() + "-hl_bssid");
    private static final String KEY_HIGHLIGHT_SSID = (ChannelGraphView.class.getSimpleName() + "-hl_ssid");
    /**
     * Filled in onAttach from the default display, then used to turn 5 dp of padding into pixels.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Width of the 5 GHz main window in MHz. updateForConfiguration replaces this starting value
     * with a resource value, and layoutChannels applies it to graph5g.
     */
    private int spectrumWidth = 94;
    /**
     * Latest scan results, kept by reference. onPause empties it, so a resumed fragment draws
     * nothing until setResults runs again.
     */
    private List<WifiAccessPoint> networks = Collections.emptyList();
    /**
     * X of the last ACTION_DOWN on either main graph, or -1 before any touch. The long-click and
     * context-menu paths hit-test with it because those callbacks carry no coordinates.
     */
    private int touchX = -1;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the position is stored; returning false below leaves the event to the view, so
            // its long click and context menu still fire.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                touchX = (int) event.getX();
            return false;
        }
    };
    /**
     * Returning true consumes the long click, which keeps the context menu from opening. That
     * happens when nothing lies under the finger or after a highlight has been handled.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean result = true;
            // networksAt lists every network whose drawn span contains touchX, each network at
            // most once.
            List<WifiAccessPoint> touched = ((GraphView) view).networksAt(touchX);
            if (touched.size() != 0) {
                if (host.isAliasEnabled()) {
                    // not consumed, so the context menu opens instead
                    result = false;
                } else {
                    handleSelection(touched, ListMode.Highlight);
                }
            }
            return result;
        }
    };
    private View view24g;
    private View view5g;
    private GraphView graph24g;
    private GraphView graph5g;
    private View thumbnailFrame;
    private GraphView thumbnailGraph;
    private ScrollWindow scrollWindow;
    private ImageView bandImage;
    /**
     * Highlighted network, matched on both SSID and BSSID; when either field is null, nothing is
     * highlighted.
     */
    private String highlightBssid;
    private String highlightSsid;
    /**
     * Set by onCreateContextMenu and cleared by onContextItemSelected, which acts only while both
     * fields are non-null.
     */
    private View contextView = null;
    private List<WifiAccessPoint> contextNetworks = null;
    /**
     * Preference keys read from string resources in onAttach, so the keys stay in step with the
     * settings screen's resources.
     */
    private String fillKey;
    private String openNetworkKey;
    /**
     * 5 dp in pixels, used as side and top padding of the main graphs.
     */
    private int padding;
    /**
     * Becomes true on the first expandThumbnailWindow call. Until then, the thumbnail's range is
     * replaced outright instead of widened, and apply5gBand hides the thumbnail and draws channel
     * scales as an ellipsis.
     */
    private boolean initialized = false;
    /**
     * Frequency in MHz at the middle of the 5 GHz window, or -1 until layoutChannels or the scroll
     * listener first sets it. Keeping it lets the window stay in place across refreshes and
     * orientation changes.
     */
    private int centerFrequency = -1;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the band image switches to the other band with a fade-in.
            if (isFiveGhzBand()) {
                apply24gBand(true);
            } else {
                apply5gBand(true);
            }
        }
    };
    /**
     * ScrollWindow reports its position as an offset in MHz from the thumbnail's start, so the
     * main 5 GHz window starts at the thumbnail start plus that offset. For example, a thumbnail
     * starting at 5170 with position 83 gives a start of 5253.
     */
    private final ScrollWindow.OnPositionChangedListener scrollListener = new ScrollWindow.OnPositionChangedListener() {
        @Override
        public void onPositionChanged(int delta) {
            int start = thumbnailGraph.getStartFrequency() + delta;
            graph5g.setStartFrequency(start);
            // The stored center is what layoutChannels uses on the next refresh to keep the
            // scrolled window where the user left it.
            centerFrequency = graph5g.getSpectrumCenter();
            graph5g.invalidate();
        }
    };
    private AppHost host;
    private final Handler handler = new Handler();
    /**
     * Pixel height of the band image, loaded on first use by showBandView. It is given to the
     * graph as its overlay size, so dBm labels under the image are skipped.
     */
    private int bandHeight = -1;
    /**
     * Posted by scheduleBandAutoHide, removed there before each repost, and removed again in
     * onPause.
     */
    private final Runnable hideBandTask = new Runnable() {
        @Override
        public void run() {
            hideBandView();
        }
    };
    private SharedPreferences prefs;
    private Dialog dialog;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Boolean dualBandSupported;

    public ChannelGraphView() {
        setRetainView(true);
    }

    /**
     * Builds a list dialog for choosing one of several networks but does not show it. items is
     * sorted in place by SSID, so the caller's list changes order too, and row positions follow
     * the sorted order.
     */
    private Dialog createSelectionDialog(final List<WifiAccessPoint> items, final ListMode mode) {
        Collections.sort(items, WifiAccessPoint.BY_SSID);
        FragmentActivity activity = getActivity();
        ListView listView =
                new ListView(activity);
        listView.setCacheColorHint(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialogContentBackground));
        // Alias rows act as plain taps. Highlight rows are single-choice, so the current highlight
        // can appear checked.
        listView.setChoiceMode(mode == ListMode.Alias ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new NetworkAdapter(items, mode == ListMode.Highlight));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes the sorted items, which is the order the adapter shows.
                    final String bssid = items.get(position).getBssid();
                    final String ssid = items.get(position).getSsid();
                    switch (mode) {
                        case Highlight:
                            highlightBssid = bssid;
                            highlightSsid = ssid;
                            break;
                        case Alias:
                            AliasDialog.showFor(getFragmentManager(), bssid);
                            break;
                    }
                    // The fragment may have been detached while the dialog was open, so refresh
                    // runs only while isAdded holds.
                    if (isAdded())
                        refresh();
                    // Cancelling runs the cancel listener below, which sets the dialog field back
                    // to null.
                    dismissDialog();
                } catch (NullPointerException e) {
                    Log.e("ChannelGraphView", "Weird!", e);
                }
            }
        });
        int titleId;
        if (mode == ListMode.Highlight) {
            // Rows whose SSID and BSSID both match the stored highlight are checked, so the dialog
            // opens with the current choice marked.
            if ((this.highlightSsid != null) && (this.highlightBssid != null)) {
                int index = 0;
                while (index < items.size()) {
                    WifiAccessPoint network = items.get(index);
                    if ((network.getSsid().equals(this.highlightSsid)) && (network.getBssid().equals(this.highlightBssid)))
                        listView.setItemChecked(index, true);
                    index++;
                }
                titleId = R.string.titleHighlight;
            } else {
                titleId = R.string.titleHighlight;
            }
        } else {
            titleId = R.string.setAlias;
        }
        // Any cancel, including the one from dismissDialog, drops the field, so dismissDialog
        // won't act on a dialog that is already gone.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titleId).setView(listView).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog = null;
            }
        });
        // Only the highlight dialog gets a negative button, and that button clears the highlight.
        // AlertDialog dismisses itself on button clicks, so the code here only refreshes and drops
        // the field, and only while attached.
        if (mode == ListMode.Highlight)
            builder.setNegativeButton(R.string.buttonCancelHighlight, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    highlightBssid = null;
                    highlightSsid = null;
                    if (isAdded()) {
                        refresh();
                        dialog = null;
                    }
                }
            });
        return builder.create();
    }

    /**
     * Deep copy: each entry is rebuilt with the copy constructor, so a graph can change levels on
     * its own entries without touching the originals. A null list stays null.
     */
    private List<GraphView.NetworkEntry> copyEntries(List<GraphView.NetworkEntry> entries) {
        List<GraphView.NetworkEntry> copy;
        if (entries == null) {
            copy = null;
        } else {
            copy = new ArrayList<GraphView.NetworkEntry>(entries.size());
            Iterator<GraphView.NetworkEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                GraphView.NetworkEntry entry = iterator.next();
                copy.add(new GraphView.NetworkEntry(entry));
            }
        }
        return copy;
    }

    /**
     * Applies the channel-width preference, then hands the entries to graph24g without copying.
     * The graph either adopts the list or animates into its own, and in both cases clamps levels
     * above -20 in these entries.
     */
    private void update24gGraph(List<GraphView.NetworkEntry> entries, boolean animate, String ssid, String bssid, boolean fill, boolean showLabels, boolean showOpenIndicator, AppHost host) {
        graph24g.setUseChannelWidth(this.prefs.getBoolean("use_channel_width", false));
        graph24g.setNetworks(entries, animate, ssid, bssid, fill, showLabels, showOpenIndicator, host);
    }

    /**
     * The selected band lives in preferences, so it survives restarts, and every method that picks
     * a graph reads the same value.
     */
    private boolean isFiveGhzBand() {
        return this.host.getPreferences().getBoolean("5g_band", false);
    }

    /**
     * Set once the first 5 GHz network appears. After that, scheduleBandAutoHide no longer needs
     * dual-band support to show the band button.
     */
    private boolean hasSeen5g() {
        return this.host.getPreferences().getBoolean("5g_has_bee_seen", false);
    }

    private void show24gBand() {
        apply24gBand(false);
    }

    /**
     * Both fade animations are loaded on first use from the host application context, then reused
     * for every fade.
     */
    private void loadBandAnimations() {
        if (this.fadeInAnimation == null)
            this.fadeInAnimation = AnimationUtils.loadAnimation(this.host.getHostApplication
                    (), R.anim.fade_in_slow);
        if (this.fadeOutAnimation == null)
            this.fadeOutAnimation = AnimationUtils.loadAnimation(this.host.getHostApplication
                    (), R.anim.fade_out_slow);
    }

    private void show5gBand() {
        apply5gBand(false);
    }

    /**
     * Fades the band image in and gives the visible band's graph an overlay size equal to the
     * image height, so drawSignalAxis skips dBm labels whose top falls within it. Nothing happens
     * when the image is already visible.
     */
    private void showBandView() {
        if (this.bandImage.getVisibility() != View.VISIBLE) {
            loadBandAnimations();
            this.bandImage.startAnimation(this.fadeInAnimation);
            this.bandImage.setVisibility(View.VISIBLE);
            if (this.bandHeight == -1)
                this.bandHeight = getResources().getDimensionPixelSize(R.dimen.channelgraph_bandview_height);
            boolean fiveGhz = isFiveGhzBand();
            GraphView graph = graph5g;
            if (!fiveGhz)
                graph = graph24g;
            graph.setExtraOverlaySize(this.bandHeight);
        }
    }

    /**
     * Reverse of showBandView: fades the image out and sets the overlay size to 0, so every dBm
     * label is drawn again.
     */
    private void hideBandView() {
        if (this.bandImage.getVisibility() != View.GONE) {
            loadBandAnimations();
            this.bandImage.startAnimation(this.fadeOutAnimation);
            this.bandImage.setVisibility(View.GONE);
            boolean fiveGhz = isFiveGhzBand();
            GraphView graph = graph5g;
            if (!fiveGhz)
                graph = graph24g;
            graph.setExtraOverlaySize(0);
        }
    }

    /**
     * Shows the band button for the short 3 s period.
     */
    private void showBandBriefly() {
        scheduleBandAutoHide(false);
    }

    /**
     * Hiding gives graph5g its top padding back, and showThumbnail removes it again. Both methods
     * check visibility first, so repeated calls don't redo the padding change or restart the fade.
     */
    private void hideThumbnail() {
        if (this.thumbnailFrame.getVisibility() != View.GONE) {
            this.graph5g.setPadding(0, this.padding, this.padding, 0);
            this.thumbnailFrame.setVisibility(View.GONE);
        }
    }

    private void showThumbnail() {
        if (this.thumbnailFrame.getVisibility() != View.VISIBLE) {
            this.graph5g.setPadding(0, 0, this.padding, 0);
            loadBandAnimations();
            this.thumbnailFrame.startAnimation(this.fadeInAnimation);
            this.thumbnailFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the configuration currently in the resources. onAttach calls it so spectrumWidth is set
     * before the first layout.
     */
    private void updateSpectrumWidth() {
        updateForConfiguration(getResources().getConfiguration());
    }

    /**
     * cancel fires the OnCancelListener, which sets dialog to null. Any RuntimeException thrown by
     * cancel is swallowed, so onPause and item clicks continue.
     */
    private void dismissDialog() {
        if (this.dialog != null)
            try {
                this.dialog.cancel();
            } catch (RuntimeException ignored) {
            }
    }

    /**
     * When no preference is stored, curve fill defaults to on and the open-network marker defaults
     * to off.
     */
    private boolean isFillEnabled() {
        return this.prefs.getBoolean(this.fillKey, true);
    }

    private boolean isShowOpenNetworks() {
        return this.prefs.getBoolean(this.openNetworkKey, false);
    }

    /**
     * In landscape, the base 5 GHz width is scaled by the display's width-to-height ratio and then
     * made even. For example, a base of 94 and a ratio of 1.5 give 141, which is raised to 142.
     * Portrait keeps the resource value, because its ratio is not above 1.
     */
    private void updateForConfiguration(Configuration configuration) {
        spectrumWidth = getResources().getInteger(R.integer.channelgraph_maingraph_spectrum_width_5g);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            float ratio = (float) display.getWidth() / display.getHeight();
            if (ratio > 1.0F) {
                spectrumWidth = Math.round(ratio * spectrumWidth);
                if (spectrumWidth % 2 != 0) {
                    spectrumWidth = spectrumWidth + 1;
                }
            }
        }
    }

    /**
     * Removes in place every entry whose band is not 2, walking backwards so the remaining indexes
     * stay valid; removeFiveG removes the opposite set. A null list is left alone.
     */
    private void keepOnly5g(List<GraphView.NetworkEntry> entries) {
        if (entries != null) {
            int index = entries.size() - 1;
            while (index >= 0) {
                if (entries.get(index).network.getBand() != 2)
                    entries.remove(index);
                index--;
            }
        }
    }

    /**
     * A single network is handled at once: Highlight toggles it and Alias opens the alias dialog.
     * Several networks open a chooser, but only while getActivity() is non-null. An empty list
     * does nothing.
     */
    private void handleSelection(final List<WifiAccessPoint> selection, final ListMode mode) {
        if (selection.size() == 1) {
            String bssid = selection.get(0).getBssid();
            String ssid = selection.get(0).getSsid();
            switch (mode) {
                case Highlight:
                    // Choosing the network that is already highlighted clears the highlight; any
                    // other network replaces it.
                    if ((highlightSsid == null) || (highlightBssid == null) || (!highlightSsid.equals(ssid)) || (!highlightBssid.equals(bssid))) {
                        highlightBssid = bssid;
                        highlightSsid = ssid;
                        break;
                    }
                    highlightSsid = null;
                    highlightBssid = null;
                    break;
                case Alias:
                    AliasDialog.showFor(getFragmentManager(), bssid);
                    break;
            }
            if (isAdded()) {
                refresh();
            }
        } else if ((selection.size() > 0) && (getActivity() != null)) {
            dialog = createSelectionDialog(selection, mode);
            dialog.show();
        }
    }

    /**
     * graph5g gets a deep copy because setNetworks and its animation rewrite entry levels, and the
     * original entries go on to thumbnailGraph. Shared entries would let one graph's animation
     * move the other graph's curves.
     */
    private void updateFiveGraph(List<GraphView.NetworkEntry> entries, boolean animate, String ssid, String bssid, boolean fill, boolean showLabels, boolean showOpenIndicator, AppHost host) {
        graph5g.setUseChannelWidth(this.prefs.getBoolean("use_channel_width", false));
        graph5g.setNetworks(copyEntries(entries), animate, ssid, bssid, fill, showLabels, showOpenIndicator, host);
        // layoutChannels runs after setNetworks and may show or hide the thumbnail, so the
        // visibility check below sees the updated state.
        if (entries != null)
            layoutChannels(entries);

        if (this.thumbnailFrame.getVisibility() == View.VISIBLE) {
            this.thumbnailGraph.setUseChannelWidth(this.prefs.getBoolean("use_channel_width", false));
            // The thumbnail is never animated and shows no labels or open-network markers. While
            // the thumbnail is hidden, its networks are cleared instead.
            this.thumbnailGraph.setNetworks(entries, false, this.highlightSsid, this.highlightBssid, fill, false, false, host);
        } else {
            this.thumbnailGraph.clearNetworks();
        }
    }

    private void setFiveGhzPref(boolean five) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isFiveGhzBand sees the new value immediately.
        this.host.getPreferences().edit().putBoolean("5g_band", five).apply();
    }

    private void removeFiveG(List<GraphView.NetworkEntry> entries) {
        if (entries != null) {
            int index = entries.size() - 1;
            while (index >= 0) {
                if (entries.get(index).network.getBand() == 2)
                    entries.remove(index);
                index--;
            }
        }
    }

    private void set5gSeenPref(boolean seen) {
        host.getPreferences().edit().putBoolean("5g_has_bee_seen", seen).apply();
    }

    /**
     * Grows the thumbnail's range to cover start..end in MHz and returns whether the range
     * changed; the first call sets the range outright. For example, a thumbnail at 5170–5250 asked
     * for 5200–5330 becomes 5170–5330 and returns true.
     */
    private boolean expandThumbnailWindow(int start, int end) {
        boolean result = true;
        if (!this.initialized) {
            this.thumbnailGraph.setStartFrequency(start);
            this.thumbnailGraph.setSpectrumWidth(end - start);
            this.initialized = true;
        } else {
            int startFrequency = this.thumbnailGraph.getStartFrequency();
            int endFrequency = startFrequency + this.thumbnailGraph.getSpectrumWidth();
            result = false;
            if (start < startFrequency) {
                result = true;
            } else {
                start = startFrequency;
            }
            if (end <= endFrequency) {
                end = endFrequency;
            } else {
                result = true;
            }
            if (result) {
                this.thumbnailGraph.setStartFrequency(start);
                this.thumbnailGraph.setSpectrumWidth(end - start);
            }
        }
        return result;
    }

    private void renderGraphs(List<GraphView.NetworkEntry> networks) {
        // The first time any 5 GHz entry arrives, the flag is stored, the band button stays for
        // the longer 6 s and a toast announces it. Because the flag is then set, this block runs
        // only once.
        if (networks != null && !hasSeen5g()) {
            Iterator<GraphView.NetworkEntry> iterator = networks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().network.getBand() == 2) {
                    set5gSeenPref(true);
                    scheduleBandAutoHide(true);
                    Toast.makeText(this.host.getHostApplication(), R.string.toast5GAvailable, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
        boolean fillEnabled = isFillEnabled();
        boolean showOpenNetworks = isShowOpenNetworks();
        // Only the selected band's graph receives entries. The list is filtered in place, which
        // works because refresh builds a new list on every call.
        if (isFiveGhzBand()) {
            keepOnly5g(networks);
            updateFiveGraph(networks, true, this.highlightSsid, this.highlightBssid, fillEnabled, true, showOpenNetworks, this.host);
            return;
        }
        removeFiveG(networks);
        update24gGraph(networks, true, this.highlightSsid, this.highlightBssid, fillEnabled, true, showOpenNetworks, this.host);
    }


    /**
     * Narrows the thumbnail's range to its overlap with start..end and returns whether it shrank.
     * For example, a range of 5150–5350 clamped to 5170–5330 becomes 5170–5330 and returns true.
     */
    private boolean clampThumbnailWindow(int start, int end) {
        boolean result = true;
        int startFrequency = this.thumbnailGraph.getStartFrequency();
        int endFrequency = startFrequency + this.thumbnailGraph.getSpectrumWidth();
        result = false;
        if (startFrequency < start) {
            result = true;
        } else {
            start = startFrequency;
        }
        if (endFrequency <= end) {
            end = endFrequency;
        } else {
            result = true;
        }
        if (result) {
            this.thumbnailGraph.setStartFrequency(start);
            this.thumbnailGraph.setSpectrumWidth(end - start);
        }
        return result;
    }

    /**
     * excess is the networks' span minus the window width, and is zero or negative here, so the
     * start moves below minFrequency by half the spare width, centering the networks. For example,
     * networks at 5170–5250 (80 MHz) in a 94 MHz window give excess -14 and a start of 5170 - 7 =
     * 5163. The start never goes below the band's allocation start.
     */
    private void alignStartFrequency(int minFrequency, int excess) {
        int start = minFrequency - -excess / 2;
        int allocationStart = this.graph5g.getStartFrequencyOfChannelAllocation();
        if (start < allocationStart) {
            start = allocationStart;
        }
        this.graph5g.setStartFrequency(start);
        // Recording the center keeps the window in place on later refreshes.
        this.centerFrequency = this.graph5g.getSpectrumCenter();
    }

    /**
     * Sets graph5g's width to spectrumWidth, chooses its start, and decides whether the thumbnail
     * and scroll window are needed. entries must be non-null; an empty list only changes the
     * width.
     */
    private void layoutChannels(List<GraphView.NetworkEntry> entries) {
        int oldWidth = this.graph5g.getSpectrumWidth();
        this.graph5g.setSpectrumWidth(this.spectrumWidth);
        int width = this.graph5g.getSpectrumWidth();
        // Real channel numbers replace the ellipsis once there is a network to place.
        if (!entries.isEmpty()) {
            this.graph5g.setDrawChannelScalesAsEllipsis(false);
            int minFreq = 0;
            int maxFreq = 0;
            for (GraphView.NetworkEntry entry : entries) {
                ScanChannel channel = entry.network.getApDetails();
                // Without the channel-width preference, each network counts only as its primary
                // channel, the same span that drawNetwork and networksAt use.
                if (!this.prefs.getBoolean("use_channel_width", false)) {
                    channel = channel.withoutSegments();
                }
                for (int segment = 0; segment < channel.getSegmentCount(); segment++) {
                    int center = channel.getCenterFreq(segment);
                    int halfWidth = channel.getSegmentWidth(segment) / 2;
                    int low = center - halfWidth;
                    int high = center + halfWidth;
                    // minFreq and maxFreq both at 0 mean nothing has been seen yet, so the first
                    // segment sets both values.
                    if ((minFreq != 0) || (maxFreq != 0)) {
                        if (low < minFreq) {
                            minFreq = low;
                        }
                        if (high > maxFreq) {
                            maxFreq = high;
                        }
                    } else {
                        minFreq = low;
                        maxFreq = high;
                    }
                }
            }
            // A positive excess means the networks span more MHz than the window. For example,
            // 5170–5330 is 160 MHz, which is 66 more than a 94 MHz window.
            int excess = maxFreq - minFreq - width;
            // First layout, with no remembered window: when the networks fit, they are centered.
            // Otherwise the window starts at the lowest network, the thumbnail covers the whole
            // range, and the scroll window sits at its left end.
            if (this.centerFrequency == -1) {
                if (excess <= 0) {
                    alignStartFrequency(minFreq, excess);
                } else {
                    this.graph5g.setStartFrequency(minFreq);
                    showThumbnail();
                    expandThumbnailWindow(minFreq, maxFreq);
                    // setSizes notifies scrollListener, which sets graph5g's start from the
                    // thumbnail start and stores centerFrequency, so later refreshes take the
                    // branch below.
                    this.scrollWindow.setSizes(this.thumbnailGraph.getSpectrumWidth(), width, 0);
                }
            } else {
                // Later layouts keep the remembered center, clamped to the allocation start, and
                // take the union of the window and every network's span.
                int windowStart = this.centerFrequency - width / 2;
                int allocationStart = this.graph5g.getStartFrequencyOfChannelAllocation();
                if (windowStart < allocationStart) {
                    windowStart = allocationStart;
                }
                int windowEnd = windowStart + width;
                int rangeStart = Math.min(minFreq, windowStart);
                int rangeEnd = Math.max(maxFreq, windowEnd);
                // Some network lies outside the window, so the thumbnail is shown and widened to
                // that union.
                if ((rangeStart < windowStart) || (rangeEnd > windowEnd)) {
                    showThumbnail();
                    boolean ok = expandThumbnailWindow(rangeStart, rangeEnd);
                    // The window width has changed, as on rotation. The thumbnail is trimmed to
                    // the networks plus half a window on each side, less half a default channel,
                    // clipped to the allocation. If the trimmed range now fits in the window, the
                    // thumbnail is dropped and the networks are centered again.
                    if (oldWidth != width) {
                        int halfChannel = this.graph5g.getDefaultChannelWidth() / 2;
                        int clampStart = Math.max(this.graph5g.getStartFrequencyOfChannelAllocation(), minFreq + halfChannel - width / 2);
                        if ((clampThumbnailWindow(clampStart, Math.min(this.graph5g.getEndFrequencyOfChannelAllocation(), maxFreq - halfChannel + width / 2))) && (this.thumbnailGraph.getSpectrumWidth() <= width)) {
                            hideThumbnail();
                            alignStartFrequency(minFreq, excess);
                            ok = false;
                        } else {
                            ok = true;
                        }
                    }
                    if (ok) {
                        // Offset of the window's start from the thumbnail's start. For example,
                        // center 5300, width 94 and a thumbnail start of 5170 give 5300 - 47 -
                        // 5170 = 83.
                        int position = this.centerFrequency - width / 2 - this.thumbnailGraph.getStartFrequency();
                        this.scrollWindow.setSizes(this.thumbnailGraph.getSpectrumWidth(), width, position);
                    }
                } else if (oldWidth != width) {
                    hideThumbnail();
                    alignStartFrequency(minFreq, excess);
                }
            }
        }
    }

    /**
     * Stores the band, swaps the band icon and the visible container, then refreshes so the
     * entries are filtered again for 2.4 GHz. Running animations on both containers are cleared
     * before their visibility changes.
     */
    private void apply24gBand(boolean animate) {
        setFiveGhzPref(false);
        this.bandImage.setImageResource(R.drawable.ic_graph_2_4g);
        this.view24g.clearAnimation();
        this.view5g.clearAnimation();
        this.view5g.setVisibility(View.GONE);
        if (animate) {
            loadBandAnimations();
            this.view24g.startAnimation(this.fadeInAnimation);
        }
        this.view24g.setVisibility(View.VISIBLE);
        refresh();
    }

    /**
     * Besides switching to 5 GHz, pads the scroll window and the thumbnail to graph5g's left
     * border and right padding. The thumbnail's plot therefore starts where graph5g's plot starts,
     * and the scroll window starts one pixel further right.
     */
    private void apply5gBand(boolean animate) {
        setFiveGhzPref(true);
        this.bandImage.setImageResource(R.drawable.ic_graph_5g);
        this.view5g.clearAnimation();
        this.view24g.clearAnimation();
        this.view24g.setVisibility(View.GONE);
        if (animate) {
            loadBandAnimations();
            this.view5g.startAnimation(this.fadeInAnimation);
            this.view5g.setVisibility(View.VISIBLE);
        }
        this.view5g.setVisibility(View.VISIBLE);
        this.scrollWindow.setPadding(this.graph5g.getLeftBorder() + 1, 0, this.graph5g.getPaddingRight(), 0);
        this.thumbnailGraph.setPadding(this.graph5g.getLeftBorder(), 0, this.graph5g.getPaddingRight(), this.thumbnailGraph.getPaddingBottom());
        // Before any layout has placed networks, the thumbnail stays hidden and channel numbers
        // are drawn as an ellipsis.
        if (!this.initialized) {
            hideThumbnail();
            this.graph5g.setDrawChannelScalesAsEllipsis(true);
        }
        refresh();
    }

    /**
     * Shows the band button and hides it after 3 s, or 6 s with longDelay. Pending hides are
     * removed first, so each call restarts the timer. Nothing happens unless dual band is
     * reported, 5 GHz has been seen or the 5 GHz band is selected. dualBandSupported may be null,
     * which equals treats as false.
     */
    private void scheduleBandAutoHide(boolean longDelay) {
        if ((Boolean.TRUE.equals(this.dualBandSupported)) || (hasSeen5g()) || (isFiveGhzBand())) {
            handler.removeCallbacks(hideBandTask);
            showBandView();
            long delayMillis;
            byte factor = 1;
            if (longDelay) {
                factor = 2;
            }
            delayMillis = factor * 3000;
            handler.postDelayed(hideBandTask, delayMillis);
        }
    }

    @Override
    public void refresh() {
        // Entries are rebuilt from networks on every call, with colors from the host's color
        // assigner, so renderGraphs can remove from the list freely. An empty result stays the
        // immutable empty list, which the removal loops never touch because they have nothing to
        // iterate.
        List<GraphView.NetworkEntry> entries = Collections.emptyList();
        if (!this.networks.isEmpty()) {
            entries = new ArrayList<GraphView.NetworkEntry>(this.networks.size());

            Iterator<WifiAccessPoint> iterator = this.networks.iterator();

            while (iterator.hasNext()) {
                WifiAccessPoint network = iterator.next();
                entries.add(new GraphView.NetworkEntry
                        (network, this.host.getColorAssigner().getColor(network)));
            }
        }
        renderGraphs(entries);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Dual-band support is read from the application on each attach.
        this.dualBandSupported = ((AnalyzerApp) activity.getApplication()).getDualBandSupported();
        activity.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
        this.fillKey = getString(R.string.keyChannelGraphFill);
        this.openNetworkKey = getString(R.string.keyShowOpenNetworkIndicator);
        // 5 dp converted with the metrics just read; for example, at a density of 2 this gives 10
        // pixels.
        this.padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.metrics));
        // The activity must implement AppHost.HostProvider, otherwise this cast throws.
        this.host = ((AppHost.HostProvider) activity).getHost();
        this.prefs = this.host.getPreferences();
        // Runs after super.onAttach has set the activity, because updateForConfiguration reads the
        // activity's display.
        updateSpectrumWidth();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides options that don't apply to this screen; the snapshot entry shows only when there
        // are networks to draw.
        menu.findItem(R.id.opt_sort_rating).setVisible(false);
        menu.findItem(R.id.opt_sort_list).setVisible(false);
        menu.findItem(R.id.opt_set_my_AP).setVisible(false);
        menu.findItem(R.id.opt_filter).setVisible(false);
        menu.findItem(R.id.opt_select_AP).setVisible(false);
        menu.findItem(R.id.opt_snapshot_take).setVisible(!this.networks.isEmpty());
    }

    @Override
    public void setResults(ArrayList<WifiAccessPoint> results) {
        // The list is kept by reference and drawn at once.
        this.networks = results;
        refresh();
    }

    /**
     * Returns false for a point inside the visible thumbnail frame, measured in absolute
     * coordinates with the right and bottom edges excluded. Returns true anywhere else, or while
     * the frame is gone.
     */
    @Override
    public boolean acceptTouch(float x, float y) {
        boolean result = true;
        if (this.thumbnailFrame.getVisibility() != View.GONE) {
            Rect rect = new Rect();
            computeAbsoluteRect(this.thumbnailFrame, rect);
            if ((!(x < rect.left)) && (!(x >= rect.right)) && (!(y < rect.top)) && (!(y >= rect.bottom))) {
                result = false;
            }
        }
        return result;
    }

    @Override
    @SuppressLint("WrongCall")
    public Bitmap takeSnapshot() {
        // Renders the selected band's graph into a new bitmap over a dark background, or returns
        // null before the views exist. onDraw draws both the cached static layer and the current
        // curves.
        boolean fiveGhzBand = isFiveGhzBand();
        GraphView graphView = this.graph5g;
        if (!fiveGhzBand)
            graphView = this.graph24g;
        Bitmap bitmap = null;
        if (graphView != null) {
            bitmap = createBitmap(graphView.getWidth(), graphView.getHeight());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            graphView.onDraw(canvas);
        }
        return bitmap;
    }

    @Override
    public void onStartPreview() {
        showBandBriefly();
    }

    /**
     * Clearing first makes the next refresh adopt the entries directly at their real levels,
     * because setNetworks animates only into a non-empty list.
     */
    @Override
    public void onStopPreview() {
        this.graph24g.clearNetworks();
        this.graph5g.clearNetworks();
        this.thumbnailGraph.clearNetworks();
        refresh();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // Acts only on a menu built by onCreateContextMenu; ids 102 and 103 are the two items it
        // adds. The saved view and networks are cleared afterwards, so each menu is handled once.
        if ((this.contextView != null) && (this.contextNetworks != null)) {
            result = true;
            switch (menuItem.getItemId()) {
                case 102:
                    handleSelection(this.contextNetworks, ListMode.Highlight);
                    break;
                case 103:
                    handleSelection(this.contextNetworks, ListMode.Alias);
                    break;
                default:
                    break;
            }
            this.contextView = null;
            this.contextNetworks = null;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Looks up the views and wires touch, long-click and context-menu handling on both main
        // graphs. The thumbnail is set up as a 5 GHz graph with no axes but with a frequency
        // scale, and both main graphs share the host's off-screen drawing buffer.
        View root = inflater.inflate(R.layout.channel_graph, viewGroup, false);
        this.view24g = root.findViewById(R.id.view_2_4g);
        this.view5g = root.findViewById(R.id.view_5g);
        this.graph24g = root.findViewById(R.id.main_graph_2_4g);
        this.graph5g = root.findViewById(R.id.main_graph_5g);
        this.thumbnailFrame = root.findViewById(R.id.thumbnail_frame);
        this.thumbnailGraph = root.findViewById(R.id.thumbnail_graph);
        this.scrollWindow = root.findViewById(R.id.scroll_window);
        this.bandImage = root.findViewById(R.id.band);
        this.bandImage.setOnClickListener(this.clickListener);
        this.graph24g.setPadding(0, this.padding, this.padding, 0);
        this.graph24g.setOnTouchListener(this.touchListener);
        this.graph24g.setOnLongClickListener(this.longClickListener);
        // 2.4 GHz channels get a default width of 22 MHz and 5 GHz channels 20 MHz. setChannels
        // also resets each graph to the full allocation range.
        this.graph24g.setChannels(WifiChannels.channels2Ghz, 22);
        this.graph24g.setSharedOffScreenDrawingBuffer(this.host.getDrawingBuffer());
        registerForContextMenu(this.graph24g);
        this.graph5g.setOnTouchListener(this.touchListener);
        this.graph5g.setOnLongClickListener(this.longClickListener);
        this.graph5g.setChannels(WifiChannels.channels5Ghz, 20);
        this.graph5g.setSharedOffScreenDrawingBuffer(this.host.getDrawingBuffer());
        registerForContextMenu(this.graph5g);
        this.thumbnailGraph.setChannels(WifiChannels.channels5Ghz, 20);
        this.thumbnailGraph.setDrawScales(false);
        this.thumbnailGraph.setBackgroundColor(Color.TRANSPARENT);
        this.thumbnailGraph.setDrawFrequencyScales(true);
        this.thumbnailGraph.setBorderColor(Color.GRAY);
        this.thumbnailGraph.setParabolaStrokeWidth(TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 1.0F, this.metrics));
        this.scrollWindow.setOnPositionChangedListener(this.scrollListener);
        // The thumbnail starts hidden; show5gBand or show24gBand then picks the visible band
        // without a fade and refreshes.
        hideThumbnail();
        if (isFiveGhzBand()) {
            show5gBand();
        } else {
            show24gBand();
        }
        return root;
    }

    @Override
    public void saveState(Bundle bundle) {
        // Null fields are left out, so restoreState reads null back for them.
        if (this.highlightBssid != null)
            bundle.putString(KEY_HIGHLIGHT_BSSID, this.highlightBssid);
        if (this.highlightSsid != null)
            bundle.putString(KEY_HIGHLIGHT_SSID, this.highlightSsid);
    }

    @Override
    public void restoreState(Bundle bundle) {
        this.highlightBssid = bundle.getString(KEY_HIGHLIGHT_BSSID);
        this.highlightSsid = bundle.getString(KEY_HIGHLIGHT_SSID);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Recomputes the 5 GHz width and refreshes; layoutChannels then sees the changed width and
        // trims or hides the thumbnail.
        super.onConfigurationChanged(configuration);
        updateForConfiguration(configuration);
        refresh();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        String title;
        // Records the touched view and networks for onContextItemSelected. With one network, the
        // title shows its formatted name and BSSID, and the highlight item reads as cancel when
        // that network is already highlighted. With several networks, the title is one star per
        // network, up to 10.
        this.contextView = view;
        this.contextNetworks = ((GraphView) view).networksAt(this.touchX);
        boolean highlighted = false;
        if (this.contextNetworks.size() == 1) {
            WifiAccessPoint network = this.contextNetworks.get(0);
            if ((this.highlightSsid != null) && (this.highlightBssid != null) && (this.highlightSsid.equals(network.getSsid())) && (this.highlightBssid.equals(network.getBssid()))) {
                highlighted = true;
            }
            title = getString(R.string.formatSSID_BSSID, this.host.formatSsidBssid(network.getSsid(), network.getBssid()), network.getBssid());
        } else {
            char[] stars = new char[Math.min(10, this.contextNetworks.size())];
            Arrays.fill(stars, '*');
            title = new String(stars);
        }
        menu.setHeaderTitle(title);
        menu.add(Menu.NONE, 102, Menu.NONE, highlighted ? R.string.buttonCancelHighlight : R.string.titleHighlight);
        menu.add(Menu.NONE, 103, Menu.NONE, R.string.contextAlias);
    }

    @Override
    public void onLowMemory() {
        // Frees each graph's private bitmap. A graph drawing into the shared buffer has none, and
        // the next draw recreates whatever is needed.
        super.onLowMemory();
        this.graph24g.releaseBitmap();
        this.graph5g.releaseBitmap();
        this.thumbnailGraph.releaseBitmap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // renderGraphs with null only reapplies the band, fill and label settings: no networks
        // change, and layoutChannels is skipped.
        renderGraphs(null);
        showBandBriefly();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops networks and fading entries, stops the graph animations, closes any dialog, and
        // cancels the pending band hide.
        this.networks = Collections.emptyList();
        this.graph24g.clearFadingNetworks();
        this.graph5g.clearFadingNetworks();
        this.thumbnailGraph.clearFadingNetworks();
        dismissDialog();
        this.handler.removeCallbacks(this.hideBandTask);
    }

    /**
     * Chooses what a selection does: Highlight stores or toggles the highlight, and Alias opens
     * the alias dialog for the BSSID.
     */
    private enum ListMode {
        Highlight, Alias
    }

    /**
     * Adapter for createSelectionDialog. Each row shows the formatted SSID with the BSSID in the
     * network's graph color, using the single-choice layout only for Highlight.
     */
    private class NetworkAdapter extends BaseAdapter {
        private final Resources resources = ChannelGraphView.this.getResources();
        private final List<WifiAccessPoint> items;
        private final boolean singleChoice;

        NetworkAdapter(List<WifiAccessPoint> items, boolean singleChoice) {
            this.items = items;
            this.singleChoice = singleChoice;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A recycled row is reused only when it is a CheckedTextView; otherwise a new row is
            // inflated and styled as a single marquee line.
            if (convertView != null && convertView instanceof CheckedTextView) {
                textView = (CheckedTextView) convertView;
            } else {
                textView = (TextView) View.inflate(host.getHostApplication(),
                        singleChoice ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item, null);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_large));
                textView.setSingleLine();
                textView.setHorizontallyScrolling(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
            WifiAccessPoint network = items.get(position);
            textView.setText(host.getHostApplication().getResources()
                    .getString(R.string.formatSSID_BSSID,
                            host.formatSsidBssid(network.getSsid(), network.getBssid()), network.getBssid()));
            textView.setTextColor(host.getColorAssigner().getColor(network));
            return textView;
        }
    }

    /**
     * Draws the frame that links the thumbnail to the main window: everything outside a clear
     * window is shaded, and curves join the window to the bottom corners. The window covers
     * windowSize / virtualSize of the width. position runs from 0 to virtualSize - windowSize in
     * the same units as the sizes, and every change is reported to the listener.
     */
    public static class ScrollWindow extends View {
        private final DisplayMetrics metrics = new DisplayMetrics();
        private final float edgePadding;
        private final float maxControlOffsetX;
        private final float controlOffsetY;
        private final float indicatorSize;
        private final float cornerSize;
        private final int shadeColor;
        /**
         * Sizes and position use the caller's units, which are MHz in this fragment; the defaults
         * matter only before setSizes is called.
         */
        private int virtualSize = 100;
        private int windowSize = 30;
        private int position = 0;
        private final Paint strokePaint = new Paint();
        /**
         * Extra inset of the curves' bottom ends from the left and right edges.
         */
        private int leftPadding = 0;
        private int rightPadding = 0;
        /**
         * Content rectangle inside the padding, refreshed by every onDraw; onTouchEvent uses the
         * last drawn value.
         */
        private final Rect bounds = new Rect();
        private final Paint fillPaint = new Paint();
        private final Path curvePath = new Path();
        private final Path windowPath = new Path();
        private OnPositionChangedListener positionListener;
        /**
         * Distance from the window's center to the point where the drag began, so grabbing off
         * center doesn't make the window jump.
         */
        private float dragOffset = 0.0F;

        /**
         * Reads the size dimensions from resources; the shade is black at alpha 60.
         */
        public ScrollWindow(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(this.metrics);
            Resources resources = getResources();
            this.edgePadding = resources.getDimension(R.dimen.channelgraph_scrollwindow_padding);
            this.maxControlOffsetX = resources.getDimension(R.dimen.channelgraph_curve_controlpoint_max_x_offset);
            this.controlOffsetY = resources.getDimension(R.dimen.channelgraph_curve_controlpoint_y_offset);
            this.indicatorSize = resources.getDimension(R.dimen.channelgraph_scrollwindow_indicator_size);
            this.cornerSize = resources.getDimension(R.dimen.channelgraph_scrollwindow_corner_size);
            this.shadeColor = Color.argb(60, 0, 0, 0);
            initPaints();
        }

        private void initPaints() {
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(Color.WHITE);
            this.strokePaint.setStrokeWidth(2.0F);
            this.strokePaint.setAntiAlias(true);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(this.shadeColor);
            this.fillPaint.setAntiAlias(true);
        }

        /**
         * Keeps position within 0..getMaxPosition; when the window is as wide as the virtual size,
         * that range is just 0.
         */
        private void clampPosition() {
            int maxPosition = getMaxPosition();
            if (this.position > maxPosition) {
                this.position = maxPosition;
            } else if (this.position < 0) {
                this.position = 0;
            }
        }

        /**
         * Window width in pixels, computed in integers before the conversion to float, so any
         * fraction is dropped. For example, 300 px with window 94 and virtual 200 gives 141.
         */
        private float getWindowWidth() {
            return this.bounds.width() * this.windowSize / this.virtualSize;
        }

        /**
         * Left edge of the window, moving linearly so that position 0 is at the left and the
         * maximum position is at the right. For example, 300 px wide, a 150 px window, sizes 100
         * of 200 and position 50 give 75 px from the left. Equal sizes give an offset of 0 without
         * dividing.
         */
        private float windowX(float windowWidth) {
            float offsetRatio = 0.0F;
            if (this.virtualSize != this.windowSize) {
                offsetRatio = (float) (this.bounds.width() - windowWidth) * this.position / (this.virtualSize - this.windowSize);
            }
            return this.bounds.left + offsetRatio;
        }

        /**
         * Appends the window outline from its lower left. It goes up the left side, through a
         * chamfered corner of cornerSize, along the top to a triangular notch indicatorSize wide
         * that peaks at bounds.top over the window's center, then through the mirrored corner and
         * down the right side to the baseline, edgePadding above the bottom.
         */
        private void buildIndicator(Path path, float windowWidth, float windowX) {
            path.lineTo(windowX, this.bounds.top + this.indicatorSize + this.cornerSize);
            path.lineTo(this.cornerSize + windowX, this.bounds.top + this.indicatorSize);
            path.lineTo(windowWidth / 2.0F + windowX - this.indicatorSize / 2.0F, this.bounds.top + this.indicatorSize);
            path.lineTo(windowWidth / 2.0F + windowX, this.bounds.top);
            path.lineTo(windowWidth / 2.0F + windowX + this.indicatorSize / 2.0F, this.bounds.top + this.indicatorSize);
            path.lineTo(windowX + windowWidth - this.cornerSize, this.bounds.top + this.indicatorSize);
            path.lineTo(windowX + windowWidth, this.bounds.top + this.indicatorSize + this.cornerSize);
            path.lineTo(windowX + windowWidth, this.bounds.bottom - this.edgePadding);
        }

        public void notifyPositionChanged() {
            if (this.positionListener != null) {
                this.positionListener.onPositionChanged(this.position);
            }
        }

        /**
         * Sets all three values together so the size check runs once. Throws when virtualSize <
         * windowSize, clamps position, then notifies the listener even if nothing changed.
         */
        public void setSizes(int virtualSize, int windowSize, int position) {
            if (virtualSize < windowSize) {
                throw new IllegalArgumentException("Virtual size must >= window size!");
            } else {
                this.virtualSize = virtualSize;
                this.windowSize = windowSize;
                this.position = position;
                clampPosition();
                notifyPositionChanged();
                invalidate();
            }
        }

        /**
         * Largest allowed position; 0 when the window and virtual sizes match.
         */
        public int getMaxPosition() {
            return this.virtualSize - this.windowSize;
        }

        public int getPosition() {
            return this.position;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Rebuilds both paths each frame from the current padding and sizes: a stroked outline
            // and a shaded fill.
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            this.bounds.set(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
            float windowWidth = getWindowWidth();
            float windowX = windowX(windowWidth);

            float startX = bounds.left + leftPadding;
            float startY = bounds.bottom;
            float endX = windowX;
            float endY = bounds.bottom - edgePadding;
            // The curve's bend grows with the horizontal distance relative to the usable width,
            // and reaches maxControlOffsetX only once the distance is at least that width. For
            // example, a distance of 60 out of 240 gives a quarter of it. A width near 0 gives a
            // straight join.
            float controlOffset = maxControlOffsetX;
            float distance = Math.abs(startX - endX);
            float size = (bounds.width() - leftPadding - rightPadding);
            if (Math.abs(size - 0.0F) < 0.01) {
                controlOffset = 0.0F;
            } else if (distance < size) {
                controlOffset = maxControlOffsetX * distance / size;
            }
            this.curvePath.rewind();
            // The left curve runs from the bottom left, past leftPadding, up to the window's lower
            // left on the baseline.
            this.curvePath.moveTo(startX, startY);
            this.curvePath.cubicTo(startX - controlOffset, startY - this.controlOffsetY, endX + controlOffset, endY + this.controlOffsetY, endX, endY);
            buildIndicator(this.curvePath, windowWidth, windowX);
            float rightStartX = windowX + windowWidth;
            float rightStartY = this.bounds.bottom - this.edgePadding;
            float rightEndX = this.bounds.right - rightPadding;
            float rightEndY = this.bounds.bottom;
            // keeps the left curve's offset unless recomputed below
            float rightControlOffset = controlOffset;
            float rightDistance = Math.abs(rightStartX - rightEndX);
            if (Math.abs(size - 0.0F) < 0.01) {
                rightControlOffset = 0.0F;
            } else if (rightDistance < size) {
                rightControlOffset = rightDistance * maxControlOffsetX / size;
            }
            // The right curve runs from the window's lower right down to the bottom right, inset
            // by rightPadding.
            this.curvePath.cubicTo(rightStartX - rightControlOffset, this.controlOffsetY + rightStartY, rightEndX + rightControlOffset, rightEndY - this.controlOffsetY, rightEndX, rightEndY);

            canvas.drawPath(this.curvePath, this.strokePaint);

            // Fill path: along the baseline to the window, around the window outline, on to the
            // right edge, up to the top, back along the top to the left, and closed. This shades
            // everything above the baseline except the window.
            this.windowPath.rewind();
            this.windowPath.moveTo(startX, endY);
            this.windowPath.lineTo(endX, endY);
            buildIndicator(this.windowPath, windowWidth, endX);
            this.windowPath.lineTo(rightEndX, rightStartY);
            this.windowPath.lineTo(rightEndX, this.bounds.top);
            this.windowPath.lineTo(this.bounds.left, this.bounds.top);
            this.windowPath.close();
            canvas.drawPath(this.windowPath, this.fillPaint);
        }

        /**
         * A press inside the window only records dragOffset. A press outside it, or any move, sets
         * position so the window's center sits under the finger, less dragOffset. Up resets the
         * offset, and other actions are not consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            boolean result = true;
            int action = motionEvent.getAction();
            float x = motionEvent.getX();
            float windowWidth = getWindowWidth();
            float windowX = windowX(windowWidth);
            if (action == MotionEvent.ACTION_DOWN) {
                if ((x > windowX) && (x < windowX + windowWidth)) {
                    this.dragOffset = (x - (windowWidth / 2.0F + windowX));
                    return result;
                }
            } else {
                if (action == MotionEvent.ACTION_UP) {
                    this.dragOffset = 0.0F;
                    return result;
                }
                if (action != MotionEvent.ACTION_MOVE) {
                    return false;
                }
            }
            // a move, or a press outside the window, centers the window under the finger
            this.position = Math.round((x - windowWidth / 2.0F - this.dragOffset - this.bounds.left) / (this.bounds.width() - windowWidth) * (this.virtualSize - this.windowSize));
            // The rounded value above is the inverse of windowX. For example, width 300, a 150 px
            // window, sizes 100 of 200, left 0, x 200 and no offset give (200 - 75) / 150 * 100 =
            // 83.3, which rounds to 83 and is then clamped to 0..100.
            this.position = Math.min(Math.max(this.position, 0), this.virtualSize - this.windowSize);
            notifyPositionChanged();
            invalidate();
            return result;
        }

        public void setLeftCurvePadding(int padding) {
            this.leftPadding = padding;
            this.invalidate();
        }

        public void setOnPositionChangedListener(OnPositionChangedListener listener) {
            this.positionListener = listener;
        }

        /**
         * Clamps and always notifies, unlike setVirtualSize and setWindowSize, which notify only
         * when clamping moved the position.
         */
        public void setPosition(int position) {
            this.position = position;
            clampPosition();
            invalidate();
            notifyPositionChanged();
        }

        public void setRightCurvePadding(int padding) {
            this.rightPadding = padding;
            this.invalidate();
        }

        /**
         * Throws when below the current window size; setSizes changes both sizes at once.
         */
        public void setVirtualSize(int virtualSize) {
            if (virtualSize < this.windowSize) {
                throw new IllegalArgumentException("Virtual size must >= window size. Please try set(int, int, int)!");
            }
            this.virtualSize = virtualSize;
            int oldPosition = position;
            clampPosition();
            if (oldPosition != position) {
                notifyPositionChanged();
            }
            invalidate();
        }

        public void setWindowSize(int windowSize) {
            if (windowSize > this.virtualSize) {
                throw new IllegalArgumentException("Window size must <= virtual size. Please try setSizes(int, int, int)!");
            }
            this.windowSize = windowSize;
            int oldPosition = position;
            clampPosition();
            if (oldPosition != position) {
                notifyPositionChanged();
            }
            invalidate();
        }

        public interface OnPositionChangedListener {
            void onPositionChanged(int position);
        }
    }

    /**
     * Plots each network as one parabola per channel segment. The width comes from channel
     * frequencies and the height from the signal level, with -100 dBm at the bottom and -20 dBm at
     * the top. Axes, channel labels and the border go into a cached layer that is rebuilt only
     * after invalidateCache. Curves are drawn live on top each frame, clipped inside the border.
     * startFrequency and spectrumWidth, in MHz, set the visible range.
     */
    public static class GraphView extends View {
        /**
         * Dashes are used for networks whose history reports isIbss; dots are used for the
         * horizontal grid lines.
         */
        private static final DashPathEffect dashEffect = new DashPathEffect(new float[]{2.0F, 1.0F}, 1.0F);
        private static final DashPathEffect dotEffect = new DashPathEffect(new float[]{1.0F, 2.0F}, 1.0F);
        /**
         * Entries falling to -100 because they left the scan. They stay in networks until their
         * animation ends or clearFadingNetworks runs.
         */
        private final List<NetworkEntry> fadingNetworks = new ArrayList<NetworkEntry>();
        private final DisplayMetrics metrics = new DisplayMetrics();
        private final Paint textPaint = new Paint();
        private final Paint labelPaint = new Paint();
        /**
         * Drawn in place of the channel numbers while drawEllipsis is set.
         */
        private final String ellipsisText = ". . .  . . .";
        private final Paint borderPaint;
        private final Paint gridLinePaint;
        private final Paint curvePaint;
        private final Paint backgroundPaint;
        private final Paint markerPaint;
        private final Rect viewBounds;
        private final Rect graphBounds;
        private final Rect clipBounds;
        private final Resources resources;
        private final String signalLabel;
        private final String channelLabel;
        private final float borderStrokeWidth;
        private final float gridStrokeWidth;
        /**
         * Text sizes measured once in the constructor, used to reserve room for the axis titles,
         * dBm labels and channel numbers.
         */
        private final int titleHeight;
        private final int titleWidth;
        private final float labelLineHeight;
        private final int channelLabelWidth;
        private final int channelLabelHeight;
        private final int ellipsisWidth;
        private final int ellipsisHeight;
        private final int dbmWidth;
        private final int dbmHeight;
        private final int channelNumberHeight;
        private final float tickGap;
        private final float labelGap;
        private final float ssidBottomGap;
        private final int scaleTickLength;
        private int spectrumWidth = 94;
        private int startFrequency;
        private boolean drawScales = true;
        private boolean drawEllipsis = false;
        private boolean drawFrequencyScales = false;
        private boolean useChannelWidth;
        private Paint scalePaint;
        /**
         * Shared buffer from the host; when it is null, the view keeps its own offscreenBitmap
         * instead.
         */
        private DrawingBuffer offscreenBuffer;
        private int borderColor = Color.WHITE;
        private Path markerPath;
        private Paint gridPaint;
        /**
         * The first and last entries give the allocation's start and end, widened by half the
         * default channel width.
         */
        private List<WifiChannels.ChannelInfo> channelList = WifiChannels.channels2Ghz;
        private int channelWidth;
        /**
         * Entries being drawn. setNetworks may adopt the caller's list itself, and the animation
         * adds and removes entries in place.
         */
        private List<NetworkEntry> networks = new ArrayList<NetworkEntry>();
        private boolean fillParabola;
        private String highlightSsid;
        private String highlightBssid;
        private float strokeWidth;
        private float highlightStrokeWidth;
        private float halfStrokeWidth;
        private float markerOffset;
        private float markerHeight;
        private Bitmap offscreenBitmap;
        private AppHost host;
        private boolean showLabels;
        private boolean showOpenIndicator;
        // steps the level animations until every curve has reached its target
        @SuppressLint({"HandlerLeak"})
        private final Handler animHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        invalidate();
                        List<LevelAnimation> animations = (List<LevelAnimation>) message.obj;
                        // Walks backwards so finished animations can be removed by index. A rising
                        // level steps up and its step then shrinks by 5% per tick. A falling level
                        // steps down, with the step shrinking by 5%, or growing by 5% for fading
                        // entries so they leave faster. For example, a first step of 2 dB is
                        // followed by 1.9 and then 1.805.
                        for (int index = animations.size() - 1; index >= 0; --index) {
                            LevelAnimation animation = animations.get(index);
                            NetworkEntry entry = animation.network;
                            float target = animation.targetLevel;
                            float level = entry.level;
                            float step = animation.step;
                            int done = 0;
                            if (target > level) {
                                if (target - level > step) {
                                    animation.step *= 0.95F;
                                    entry.level += step;
                                } else {
                                    done = 1;
                                    entry.level = target;
                                }
                            } else if (target < level) {
                                animation.step *= animation.fadingOut ? 1.05F : 0.95F;
                                if (level - target > step) {
                                    entry.level -= step;
                                } else {
                                    done = 1;
                                    entry.level = target;
                                }
                            } else {
                                done = 1;
                            }
                            // A finished fade-out removes the entry from both lists, so it is no
                            // longer drawn or hit-tested.
                            if (done != 0) {
                                animations.remove(index);
                                if (animation.fadingOut) {
                                    networks.remove(entry);
                                    fadingNetworks.remove(entry);
                                }
                            }
                        }
                        // A copy is sent because the handled message is recycled once
                        // handleMessage returns.
                        if (!animations.isEmpty()) {
                            Message next = Message.obtain();
                            next.copyFrom(message);
                            sendMessageDelayed(next, 66L);
                        }
                        break;
                    default:
                        super.handleMessage(message);
                        break;
                }
            }
        };
        private int backgroundColor;
        private int extraOverlaySize;

        /**
         * Measures text once with the paints configured by setupPaints, so these metrics follow
         * the text size resources in effect at construction.
         */
        public GraphView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            this.viewBounds = new Rect();
            this.graphBounds = new Rect();
            this.clipBounds = new Rect();
            this.extraOverlaySize = 0;
            this.resources = getResources();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(this.metrics);
            this.signalLabel = resources.getString(R.string.graphSignalStrength);
            this.channelLabel = resources.getString(R.string.graphWifiChannel);
            this.backgroundColor = ContextCompat.getColor(getContext(), R.color.channelGraphBackground);
            this.borderPaint = new Paint();
            this.gridLinePaint = new Paint();
            this.curvePaint = new Paint();
            this.backgroundPaint = new Paint();
            this.markerPaint = new Paint();
            this.borderStrokeWidth = this.resources.getDimension(R.dimen.channelgraph_graphview_border_stroke_width);
            this.gridStrokeWidth = this.resources.getDimension(R.dimen.channelgraph_graphview_gridline_stroke_width);
            setParabolaStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, this.metrics));
            setupPaints(this.resources);
            Rect textRect = new Rect();
            this.textPaint.getTextBounds(this.signalLabel, 0, this.signalLabel.length(), textRect);
            this.titleHeight = textRect.height();
            this.titleWidth = textRect.width();
            this.labelPaint.getTextBounds("j", 0, 1, textRect);
            // Line height for network labels: 1.5 times the height of a descender glyph.
            this.labelLineHeight = (textRect.height() * 1.5F);
            this.textPaint.getTextBounds(this.channelLabel, 0, this.channelLabel.length(), textRect);
            this.channelLabelWidth = textRect.width();
            this.channelLabelHeight = textRect.height();
            this.textPaint.getTextBounds(this.ellipsisText, 0, this.ellipsisText.length(), textRect);
            this.ellipsisWidth = textRect.width();
            this.ellipsisHeight = textRect.height();
            this.textPaint.getTextBounds("-90", 0, "-90".length(), textRect);
            this.dbmWidth = textRect.width();
            this.dbmHeight = textRect.height();
            this.textPaint.getTextBounds("999", 0, "999".length(), textRect);
            this.channelNumberHeight = textRect.height();
            this.tickGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, this.metrics);
            this.labelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.metrics);
            this.ssidBottomGap = this.resources.getDimension
                    (R.dimen.channelgraph_ssid_bottom_gap);
            this.scaleTickLength = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.metrics));
        }

        /**
         * Gives the first step size for an animation covering f dB: f/15, and at least 0.5 dB.
         * Example: a 45 dB jump starts at 3 dB per tick. Steps shrinking by 5% a tick add up to 20
         * times the first, so every curve reaches its target.
         */
        private float initialStep(float f) {
            return f > 7.5f ? f / 15.0f : 0.5f;
        }

        /**
         * Plot area: the view bounds minus the left axis area from getLeftBorder and, when scales
         * are drawn, minus room at the bottom for channel numbers and the channel title. It reuses
         * one Rect, so callers must not keep the result across calls.
         */
        private Rect adjustBounds(Rect rect) {
            this.graphBounds.set(rect);
            this.graphBounds.left += getLeftBorder();
            if (this.drawScales) {
                this.graphBounds.bottom = ((int) (this.graphBounds.bottom - (this.tickGap + this.channelLabelHeight * 1.5F + this.tickGap + this.channelNumberHeight + this.tickGap)));
            }
            return this.graphBounds;
        }

        /**
         * Merges a new scan into networks by matching WifiAccessPoint identity, not equality. A
         * matched network keeps its existing entry and color and animates toward the new level. An
         * unmatched old entry fades to -100 and is marked as fading, or is removed at once if it
         * is already within 0.5 dB of -100. An unmatched new entry is appended at -100 and rises.
         * A matched change of 0.5 dB or less leaves the old level as it is.
         */
        private List<LevelAnimation> buildAnimations(List<GraphView.NetworkEntry> networks) {
            // Working copy, so nulling out matched entries never alters the caller's list.
            List<NetworkEntry> newList = new ArrayList<NetworkEntry>(networks);
            List<LevelAnimation> animations = new ArrayList<LevelAnimation>();
            int oldSize = this.networks.size();
            int newSize = newList.size();
            for (int oldI = oldSize - 1; oldI >= 0; oldI--) {
                NetworkEntry oldNetwork = this.networks.get(oldI);
                boolean found = false;
                for (int newI = newSize - 1; newI >= 0; newI--) {
                    NetworkEntry newNetwork = newList.get(newI);
                    if ((newNetwork != null) && (newNetwork.network == oldNetwork.network)) {
                        found = true;
                        // Nulling the match keeps it from matching again and marks it as handled
                        // for the append loop below.
                        newList.set(newI, null);
                        float deltaAbs = Math.abs(oldNetwork.level - newNetwork.level);
                        if (deltaAbs > 0.5D) {
                            float step = initialStep(deltaAbs);

                            animations.add(new LevelAnimation(oldNetwork, newNetwork.level, step, false));
                        }
                        break;
                    }
                }
                if (!found) {
                    // Distance above the -100 dBm floor.
                    float delta = oldNetwork.level - -100.0F;
                    if (delta > 0.5D) {
                        float step = initialStep(delta);
                        animations.add(new LevelAnimation(oldNetwork, -100.0F, step, true));
                        fadingNetworks.add(oldNetwork);
                    } else {
                        this.networks.remove(oldI);
                    }
                }
            }
            for (NetworkEntry newNetwork : newList) {
                if (newNetwork != null) {
                    float targetLevel = newNetwork.level;
                    // New entries start at the floor so they rise into view.
                    newNetwork.level = -100.0F;
                    this.networks.add(newNetwork);
                    float delta = targetLevel - -100.0F;
                    if (delta > 0.5D) {
                        float step = initialStep(delta);
                        animations.add(new LevelAnimation(newNetwork, targetLevel, step, false));
                    }
                }
            }
            return animations;
        }

        // fits y = a*x^2 + b*x + c through the start, end and peak points
        private void drawParabola(Canvas canvas, float startX, float startY, float endX, float endY, float peakX, float peakY, boolean fillPath, boolean isHighLighted, boolean drawDash, int colorCode) {
            // Solves the three-point system. For example, start (0, 100), end (20, 100) and peak
            // (10, 0) give b = -20, a = 1 and c = 100, so y = x² - 20x + 100, which is 0 at x =
            // 10. The curve is sampled once per pixel between the ends.
            float peakSquareDiff = peakX * peakX - startX * startX;
            float endSquareDiff = endX * endX - startX * startX;
            float b = ((peakY - startY) * endSquareDiff - (endY - startY) * peakSquareDiff) / (peakSquareDiff * (startX - endX) + (peakX - startX) * endSquareDiff);
            float a = (endY - startY - (endX - startX) * b) / endSquareDiff;
            float c = startY - a * startX * startX - b * startX;
            Path curvePath = new Path();
            curvePath.moveTo(startX, a * startX * startX + b * startX + c);
            for (int x = Math.round(startX) + 1; x < endX; x++) {
                curvePath.lineTo(x, x * a * x + x * b + c);
            }
            curvePath.lineTo(endX, a * endX * endX + b * endX + c);
            // The fill goes first at alpha 40 without dashes, then the outline in full color,
            // dashed when drawDash is set, so the outline stays on top.
            this.curvePaint.setPathEffect(null);
            if (fillPath) {
                this.curvePaint.setStyle( Paint.Style.FILL);
                this.curvePaint.setColor(Color.argb(40, Color.red(colorCode), Color.green(colorCode), Color.blue(colorCode)));
                canvas.drawPath(curvePath, this.curvePaint);
            }
            if (drawDash) {
                this.curvePaint.setPathEffect(dashEffect);
            }
            this.curvePaint.setColor(colorCode);
            this.curvePaint.setStyle( Paint.Style.STROKE);
            this.curvePaint.setStrokeWidth(isHighLighted ? highlightStrokeWidth : strokeWidth);
            canvas.drawPath(curvePath, this.curvePaint);
        }

        /**
         * Draws an open bracket markerHeight tall, from the first segment's center to the
         * second's, linking two segments of one network. Its feet start markerOffset plus half a
         * stroke above the peak.
         */
        private void drawMarker(Canvas canvas, int colorCode, float startX, float endX, float peakY) {
            if (this.markerPath == null) {
                this.markerPath = new Path();
            } else {
                this.markerPath.rewind();
            }
            this.markerPaint.setColor(colorCode);
            peakY = peakY - this.strokeWidth / 2.0F - markerOffset;
            float topY = peakY - markerHeight;
            this.markerPath.moveTo(startX, peakY);
            this.markerPath.lineTo(startX, topY);
            this.markerPath.lineTo(endX, topY);
            this.markerPath.lineTo(endX, peakY);
            canvas.drawPath(this.markerPath, this.markerPaint);
        }

        /**
         * Seven ticks split the width into eighths; for example, 400 px gives ticks every 50 px
         * from 50 to 350. The labels show the start frequency, the center with " MHz", and the end
         * frequency.
         */
        private void drawFrequencyScale(Canvas canvas, Rect bounds) {
            int step = (bounds.width() / 8);
            int startX = step + bounds.left;
            int startY = bounds.top;

            Path scalePath = new Path();
            for (int i = 0; i < 7; i++) {
                scalePath.reset();
                float x = startX + i * step;
                scalePath.moveTo(x, startY);
                scalePath.lineTo(x, startY + this.scaleTickLength);
                canvas.drawPath(scalePath, gridPaint);
            }
            String startFrequencyStr = String.valueOf(startFrequency);
            Rect textBounds = new Rect();
            scalePaint.getTextBounds(startFrequencyStr, 0, startFrequencyStr.length(), textBounds);
            int textY = bounds.top + this.scaleTickLength + textBounds.height() + 5;
            canvas.drawText(startFrequencyStr, bounds.left + 2, textY, scalePaint);

            String centerLabelStr = formatMhz(startFrequency + spectrumWidth / 2);
            scalePaint.getTextBounds(centerLabelStr, 0, centerLabelStr.length(), textBounds);
            canvas.drawText(centerLabelStr, bounds.left + bounds.width() / 2 + 2 - textBounds.width() / 2, textY, scalePaint);

            String endFrequencyStr = String.valueOf(startFrequency + spectrumWidth);
            scalePaint.getTextBounds(endFrequencyStr, 0, endFrequencyStr.length(), textBounds);
            canvas.drawText(endFrequencyStr, bounds.right - textBounds.width() - 2, textY, scalePaint);
        }

        /**
         * Draws the channel title centered under the plot, then channel numbers from left to right
         * at each channel's frequency. A number is skipped when its left edge is not more than
         * labelGap past the last one drawn, and drawing stops at the first number that would cross
         * the right edge. In ellipsis mode, only the dots are drawn.
         */
        private void drawLabels(Canvas canvas, Rect graphBounds, float pixelPerMhz) {
            int channelLabelX = graphBounds.left + graphBounds.width() / 2 - channelLabelWidth / 2;
            int channelLabelY = (int) (graphBounds.bottom + tickGap + channelNumberHeight * 1.5F + tickGap + channelLabelHeight);

            canvas.drawText(channelLabel, channelLabelX, channelLabelY, textPaint);

            if (channelList != null) {
                float previousRight = graphBounds.left;

                if (!drawEllipsis) {
                    float scaleLabelY = graphBounds.bottom + tickGap + channelNumberHeight;
                    Iterator<WifiChannels.ChannelInfo> channelInfoIterator = channelList.iterator();

                    while (true) {
                        if (!channelInfoIterator.hasNext()) {
                            return;
                        }

                        WifiChannels.ChannelInfo channelInfo = channelInfoIterator.next();
                        int channelNumber = channelInfo.channel;
                        float channelFrequencyCenter = graphBounds.left + (channelInfo.frequency - startFrequency) * pixelPerMhz;

                        String channelStr = String.valueOf(channelNumber);
                        Rect bounds = new Rect();
                        textPaint.getTextBounds(channelStr, 0, channelStr.length(), bounds);
                        float left = channelFrequencyCenter - bounds.width() / 2;
                        float right = left + bounds.width();
                        if (right > graphBounds.right) {
                            break;
                        }

                        if (left - previousRight > labelGap) {
                            canvas.drawText(channelStr, left, scaleLabelY, textPaint);
                            previousRight = right;
                        }
                    }
                } else {
                    canvas.drawText(ellipsisText, graphBounds.left + graphBounds.width() / 2 - ellipsisWidth / 2, graphBounds.bottom + tickGap + ellipsisHeight, textPaint);
                }
            }
        }

        /**
         * The highlighted entry is skipped in the first pass and drawn last with a thicker stroke,
         * so it sits above the others.
         */
        private void drawNetworks(Canvas canvas, Rect graphBounds, float levelScale, float pixelPerMhz) {
            int targetIndex = getHighlightIndex();
            int resultNetworkCount = this.networks.size();
            int i = 0;
            while (i < resultNetworkCount) {
                if (i != targetIndex) {
                    drawNetwork(canvas, graphBounds, levelScale, pixelPerMhz, networks.get(i), false);
                }
                i++;
            }

            if (targetIndex != -1) {
                drawNetwork(canvas, graphBounds, levelScale, pixelPerMhz, networks.get(targetIndex), true);
            }
        }

        /**
         * Entries with no segments are not drawn. Without the channel-width preference, only the
         * primary channel is used. With two segments, the second gets its own parabola at the same
         * peak, joined to the first by a marker.
         */
        private void drawNetwork(Canvas canvas, Rect graphBounds, float levelScale, float pixelPerMhz, NetworkEntry networkEntry, boolean isHighlighted) {
            ScanChannel apDetails = networkEntry.network.getApDetails();
            if (apDetails.getSegmentCount() != 0) {
                if (!this.useChannelWidth) {
                    apDetails = apDetails.withoutSegments();
                }
                int firstSegmentChannelWidth = apDetails.getSegmentWidth(0);
                int firstSegmentCenterFrequency = apDetails.getCenterFreq(0);
                int secondSegmentCenterFrequency;
                int secondSegmentChannelWidth;
                if (apDetails.getSegmentCount() == 2) {
                    secondSegmentChannelWidth = apDetails.getSegmentWidth(1);
                    secondSegmentCenterFrequency = apDetails.getCenterFreq(1);
                } else {
                    secondSegmentCenterFrequency = 0;
                    secondSegmentChannelWidth = 0;
                }
                // x follows frequency: the segment's left edge minus startFrequency, times pixels
                // per MHz. For example, center 5180, width 20, start 5160 and 4 px/MHz give a
                // parabola from 40 px to 120 px.
                float startX = graphBounds.left + (firstSegmentCenterFrequency - firstSegmentChannelWidth / 2 - startFrequency) * pixelPerMhz;
                float endX = startX + firstSegmentChannelWidth * pixelPerMhz;
                float centerX = (startX + endX) / 2.0F;
                float bottomY = graphBounds.bottom;
                float halfStroke = (isHighlighted ? highlightStrokeWidth : strokeWidth) / 2.0F;
                // the peak stays below the top edge, leaving room for the label and the marker of a second segment
                float peak = Math.max((secondSegmentCenterFrequency != 0 ? markerOffset + markerHeight + halfStrokeWidth : 0.0F) + halfStroke + graphBounds.top + labelLineHeight,
                        graphBounds.bottom - (networkEntry.level - -100.0F) * levelScale);
                drawParabola(canvas, startX, bottomY, endX, bottomY, centerX, peak, fillParabola, isHighlighted, networkEntry.network.getSecurity().isIbss(), networkEntry.color);
                float secondCenterX = 0.0F;
                if (secondSegmentCenterFrequency != 0) {
                    float secondStartX = graphBounds.left + (secondSegmentCenterFrequency - secondSegmentChannelWidth / 2 - startFrequency) * pixelPerMhz;
                    float secondEndX = secondStartX + secondSegmentChannelWidth * pixelPerMhz;
                    secondCenterX = (secondStartX + secondEndX) / 2.0F;
                    drawParabola(canvas, secondStartX, bottomY, secondEndX, bottomY, secondCenterX, peak, fillParabola, isHighlighted, networkEntry.network.getSecurity().isIbss(), networkEntry.color);
                    drawMarker(canvas, networkEntry.color, centerX, secondCenterX, peak);
                }
                if (showLabels) {
                    String label = host.formatSsidBssid(networkEntry.network.getSsid(), networkEntry.network.getBssid());
                    this.labelPaint.setColor(networkEntry.color);
                    Rect textBounds = new Rect();
                    // When the open-network indicator is on, an asterisk marks networks whose
                    // security name is empty.
                    if ((showOpenIndicator) && (networkEntry.network.getSecurity().getSecurityName().isEmpty())) {
                        label = label + "*";
                    }
                    this.labelPaint.getTextBounds(label, 0, label.length(), textBounds);
                    float labelY = peak - this.ssidBottomGap;
                    if (secondSegmentCenterFrequency != 0) {
                        // With two segments, the label is centered between both segment centers
                        // and raised above the marker.
                        centerX = Math.min(centerX, secondCenterX) + Math.abs(centerX - secondCenterX) / 2.0F;
                        labelY -= markerOffset + markerHeight;
                    }
                    canvas.drawText(label, centerX - textBounds.width() / 2, labelY, this.labelPaint);
                }
            }
        }

        /**
         * The scale covers 80 dB, from -100 up to -20 dBm. For example, 400 px of height gives 5
         * px per dB, so -60 dBm peaks 200 px above the bottom.
         */
        private float verticalScale(Rect bounds) {
            return bounds.height() / 80.0F;
        }

        private String formatMhz(int frequency) {
            return String.valueOf(frequency) + " MHz";
        }

        /**
         * Background fill first, then axes, labels and border over it.
         */
        private void drawContent(Canvas canvas, Rect canvasBounds, Rect graphBounds, float pixelsPerDb, float pixelPerMhz) {
            canvas.drawRect(graphBounds, backgroundPaint);
            drawGraph(canvas, canvasBounds, graphBounds, pixelsPerDb, pixelPerMhz);
        }

        /**
         * Pixels per MHz; for example, 376 px over 94 MHz gives 4.
         */
        private float horizontalScale(Rect bounds) {
            return (float) bounds.width() / spectrumWidth;
        }

        private void releaseBitmap() {
            if (offscreenBitmap != null) {
                offscreenBitmap.recycle();
                offscreenBitmap = null;
            }
        }

        /**
         * The static content is drawn once into a buffer the size of the view, then copied each
         * frame. With the shared buffer, the content is drawn again when ensureSize returns false;
         * with the private bitmap, when the bitmap is missing or the view size has changed. On
         * OutOfMemoryError, the content is drawn straight onto the canvas instead.
         */
        private void drawCached(Canvas canvas, Rect bounds, Rect graphBounds, float pixelsPerDb, float pixelPerMhz) {
            int canvasWidth = getWidth();
            int canvasHeight = getHeight();
            try {
                if (offscreenBuffer != null) {
                    if (!offscreenBuffer.ensureSize(canvasWidth, canvasHeight, this)) {
                        Canvas offscreenCanvas = new Canvas();
                        offscreenBuffer.bindCanvas(offscreenCanvas);
                        drawContent(offscreenCanvas, bounds, graphBounds, pixelsPerDb, pixelPerMhz);
                    }
                    Rect normalizeBounds = new Rect(0, 0, canvasWidth, canvasHeight);
                    offscreenBuffer.drawTo(canvas, normalizeBounds, normalizeBounds);
                } else {
                    if (offscreenBitmap == null || offscreenBitmap.getWidth() != canvasWidth || offscreenBitmap.getHeight() != canvasHeight) {
                        if (offscreenBitmap != null) {
                            offscreenBitmap.recycle();
                        }
                        offscreenBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                        drawContent(new Canvas(offscreenBitmap), bounds, graphBounds, pixelsPerDb, pixelPerMhz);
                    }
                    canvas.drawBitmap(offscreenBitmap, 0.0F, 0.0F, null);
                }
            } catch (OutOfMemoryError e) {
                Log.e(getClass().getName(), e.toString());
                drawContent(canvas, bounds, graphBounds, pixelsPerDb, pixelPerMhz);
            }
        }

        /**
         * Forces the static layer to be redrawn: the shared buffer is marked dirty, or the private
         * bitmap is freed.
         */
        private void invalidateCache() {
            if (offscreenBuffer != null) {
                offscreenBuffer.markDirty();
            } else {
                releaseBitmap();
            }
        }

        /**
         * Index of the first entry matching both highlight fields, or -1. With no highlight,
         * equals(null) never matches.
         */
        private int getHighlightIndex() {
            int resultNetworkCount = this.networks.size();
            int i = 0;
            do {
                if (i >= resultNetworkCount) {
                    return -1;
                }
                NetworkEntry entry = this.networks.get(i);
                if ((entry.network.getSsid().equals(this.highlightSsid)) && (entry.network.getBssid().equals(this.highlightBssid))) {
                    break;
                }
                ++i;
            } while (true);

            return i;
        }

        /**
         * Reuses one Rect for the area inside the padding.
         */
        private Rect getViewBounds() {
            int width = getWidth();
            int height = getHeight();
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            this.viewBounds.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
            return this.viewBounds;
        }

        /**
         * textPaint serves the axis text and channel numbers, and labelPaint the network names;
         * grid lines are dotted.
         */
        private void setupPaints(Resources resources) {
            this.textPaint.setTextSize(resources.getDimension(R.dimen.text_size_tiny));
            this.textPaint.setColor(Color.GRAY);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setStrokeWidth(0.0F);
            this.textPaint.setAntiAlias(true);
            this.labelPaint.setTextSize(resources.getDimension(R.dimen.text_size_small));
            this.labelPaint.setStyle(Paint.Style.FILL);
            this.labelPaint.setStrokeWidth(0.0F);
            this.labelPaint.setAntiAlias(true);
            this.borderPaint.setColor(borderColor);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setStrokeWidth(borderStrokeWidth);
            this.borderPaint.setAntiAlias(false);
            this.gridLinePaint.setColor(Color.WHITE);
            this.gridLinePaint.setStyle(Paint.Style.STROKE);
            this.gridLinePaint.setStrokeWidth(gridStrokeWidth);
            this.gridLinePaint.setAntiAlias(false);
            this.gridLinePaint.setPathEffect(dotEffect);
            this.curvePaint.setAntiAlias(true);
            this.backgroundPaint.setColor(backgroundColor);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            this.markerPaint.setStyle(Paint.Style.STROKE);
            this.markerPaint.setAntiAlias(true);
        }

        /**
         * Hit test: returns every entry whose segment span in pixels contains x, both edges
         * included. A network is added at most once even when it has two segments. It uses the
         * same bounds and scale as onDraw, so it matches what is drawn.
         */
        public List<WifiAccessPoint> networksAt(int x) {
            Rect bounds = adjustBounds(getViewBounds());
            float pixelPerMhz = horizontalScale(bounds);
            ArrayList<WifiAccessPoint> result = new ArrayList<WifiAccessPoint>();
            for (NetworkEntry network : networks) {
                ScanChannel channel = network.network.getApDetails();
                if (!this.useChannelWidth) {
                    channel = channel.withoutSegments();
                }
                for (int i = 0; i < channel.getSegmentCount(); i++) {
                    int halfWidth = channel.getSegmentWidth(i) / 2;
                    float left = bounds.left + (channel.getCenterFreq(i) - halfWidth - this.startFrequency) * pixelPerMhz;
                    float right = bounds.left + (channel.getCenterFreq(i) + halfWidth - startFrequency) * pixelPerMhz;
                    if (x < left || x > right) {
                        continue;
                    }
                    result.add(network.network);
                    break;
                }
            }
            return result;
        }

        /**
         * Drops fading entries at once and removes the animation messages, which also stops any
         * rising animation wherever its level has reached.
         */
        public void clearFadingNetworks() {
            networks.removeAll(fadingNetworks);
            fadingNetworks.clear();
            animHandler.removeMessages(1);
        }

        /**
         * Draws the rotated signal title on the left, then a dotted line every 10 dB from the top
         * down. The first line is labelled -30 because the top is -20 dBm. A label is skipped when
         * its top, shifted by the view's top, lies within extraOverlaySize.
         */
        void drawSignalAxis(Canvas canvas, Rect bounds, Rect graphBoundsNormalized, float pixelsPerDb) {
            int textX = bounds.left + Math.round(tickGap) + titleHeight;
            int textY = bounds.bottom - bounds.height() / 2 + titleWidth / 2;
            canvas.save();
            canvas.rotate(-90.0F, textX, textY);
            canvas.drawText(signalLabel, textX, textY, textPaint);
            canvas.restore();
            int level = -30;
            float pixelsPer10Dbm = pixelsPerDb * 10.0F;
            float labelRight = graphBoundsNormalized.left - tickGap - dbmWidth;
            Path gridPath = new Path();
            for (float pixelY = graphBoundsNormalized.top + pixelsPer10Dbm; pixelY < graphBoundsNormalized.bottom; pixelY += pixelsPer10Dbm) {
                gridPath.moveTo(graphBoundsNormalized.left, pixelY);
                gridPath.lineTo(graphBoundsNormalized.right, pixelY);
                canvas.drawPath(gridPath, gridLinePaint);
                String levelLabel = String.valueOf(level);
                if (pixelY - dbmHeight / 2 + getTop() > this.extraOverlaySize) {
                    canvas.drawText(levelLabel, labelRight, dbmHeight / 2 + pixelY, textPaint);
                }
                level -= 10;
                gridPath.reset();
            }
        }

        public void drawGraph(Canvas canvas, Rect rect, Rect graphBounds, float pixelsPerDb, float pixelPerMhz) {
            if (drawScales) {
                drawSignalAxis(canvas, rect, graphBounds, pixelsPerDb);
                drawLabels(canvas, graphBounds, pixelPerMhz);
            }
            if (drawFrequencyScales) {
                drawFrequencyScale(canvas, graphBounds);
            }
            canvas.drawRect(graphBounds, borderPaint);
        }

        /**
         * Resets the visible range to the full allocation. For example, channels from 2412 to 2484
         * MHz with width 22 span 2401 to 2495, which is 94 MHz.
         */
        public void setChannels(List<WifiChannels.ChannelInfo> channels, int defaultChannelWidth) {
            this.channelList = channels;
            this.channelWidth = defaultChannelWidth;
            this.startFrequency = getStartFrequencyOfChannelAllocation();
            this.spectrumWidth = (getEndFrequencyOfChannelAllocation() - this.startFrequency);
            invalidateCache();
            invalidate();
        }

        /**
         * Clamps levels above -20 dBm, in the caller's entries, to the top of the scale. Animation
         * runs only when requested and the graph already has entries. Otherwise a non-null list is
         * adopted by reference, and a null list only updates the display options.
         */
        public void setNetworks(List<NetworkEntry> networks, boolean animate, String highlightSsid, String highlightBssid, boolean fillParabola, boolean showLabels, boolean showOpenIndicator, AppHost host) {
            if (networks != null) {
                for (NetworkEntry entry : networks) {
                    if (entry.level > -20.0f) {
                        entry.level = -20.0f;
                    }
                }
            }
            this.highlightSsid = highlightSsid;
            this.highlightBssid = highlightBssid;
            this.fillParabola = fillParabola;
            this.showLabels = showLabels;
            this.showOpenIndicator = showOpenIndicator;
            this.host = host;
            invalidate();
            if (animate && networks != null && !this.networks.isEmpty()) {
                // Fading entries from an earlier update are dropped first so they can't be matched
                // again.
                clearFadingNetworks();
                List<LevelAnimation> animations = buildAnimations(networks);
                if (!animations.isEmpty()) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = animations;
                    animHandler.sendMessage(message);
                }
            } else if (networks != null) {
                this.networks = networks;
            }
        }

        public void clearNetworks() {
            networks.clear();
            fadingNetworks.clear();
            animHandler.removeMessages(1);
        }

        public int getDefaultChannelWidth() {
            return channelWidth;
        }

        /**
         * The last channel's frequency plus half the default width.
         */
        public int getEndFrequencyOfChannelAllocation() {
            return channelList.get(channelList.size() - 1).frequency + channelWidth / 2;
        }

        /**
         * Axis area to the left of the plot: padding, signal title, dBm labels and gaps, or 0 when
         * scales are off.
         */
        public int getLeftBorder() {
            int leftBorder = 0;
            if (drawScales) {
                leftBorder = getPaddingLeft() + Math.round(tickGap + titleHeight * 1.5F + tickGap + dbmWidth + tickGap);
            }
            return leftBorder;
        }

        public float getParabolaStrokeWidth() {
            return strokeWidth;
        }

        public int getSpectrumCenter() {
            return startFrequency + spectrumWidth / 2;
        }

        public int getSpectrumWidth() {
            return spectrumWidth;
        }

        public int getStartFrequency() {
            return startFrequency;
        }

        public int getStartFrequencyOfChannelAllocation() {
            return channelList.get(0).frequency - channelWidth / 2;
        }

        /**
         * Computes bounds and scales and draws the cached static layer. It then clips to just
         * inside the border, moving in half the border stroke plus one pixel on the left and top,
         * and draws the curves live, so animation frames need no cache rebuild.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect viewBounds = getViewBounds();
            Rect graphBounds = adjustBounds(viewBounds);
            float pixelsPerDb = verticalScale(graphBounds);
            float pixelPerMhz = horizontalScale(graphBounds);
            drawCached(canvas, viewBounds, graphBounds, pixelsPerDb, pixelPerMhz);
            clipBounds.set(graphBounds);
            int offset = Math.round(borderStrokeWidth / 2.0F);
            clipBounds.left += offset + 1;
            clipBounds.right -= offset;
            clipBounds.top += offset + 1;
            clipBounds.bottom -= offset;
            canvas.clipRect(clipBounds, Region.Op.INTERSECT);
            drawNetworks(canvas, graphBounds, pixelsPerDb, pixelPerMhz);
        }

        @Override
        public void setBackgroundColor(int color) {
            if (backgroundColor != color) {
                backgroundColor = color;
                backgroundPaint.setColor(backgroundColor);
                invalidateCache();
                invalidate();
            }
        }

        public void setBorderColor(int color) {
            if (this.borderColor != color) {
                this.borderColor = color;
                this.borderPaint.setColor(this.borderColor);
                invalidateCache();
                invalidate();
            }
        }

        public void setDrawChannelScalesAsEllipsis(boolean drawEllipsis) {
            if (this.drawEllipsis != drawEllipsis) {
                this.drawEllipsis = drawEllipsis;
                invalidateCache();
                invalidate();
            }
        }

        public void setDrawFrequencyScales(boolean drawFrequencyScales) {
            if (this.drawFrequencyScales != drawFrequencyScales) {
                if (drawFrequencyScales) {
                    if (this.gridPaint == null) {
                        this.gridPaint = new Paint();
                        this.gridPaint.setColor(Color.GRAY);
                        this.gridPaint.setStyle(Paint.Style.STROKE);
                        this.gridPaint.setStrokeWidth(2.0F);
                        this.gridPaint.setAntiAlias(false);
                    }
                    if (this.scalePaint == null) {
                        this.scalePaint = new Paint();
                        this.scalePaint.setTextSize(resources.getDimension(R.dimen.text_size_tiny));
                        this.scalePaint.setColor(Color.GRAY);
                        this.scalePaint.setStyle(Paint.Style.FILL);
                        this.scalePaint.setStrokeWidth(0.0F);
                        this.scalePaint.setAntiAlias(true);
                    }
                }
                this.drawFrequencyScales = drawFrequencyScales;
                invalidateCache();
                invalidate();
            }
        }

        public void setDrawScales(boolean draw) {
            if (this.drawScales != draw) {
                this.drawScales = draw;
                invalidateCache();
                invalidate();
            }
        }

        /**
         * Height from the view's top where dBm labels are hidden. A change rebuilds the static
         * layer because the labels are drawn there.
         */
        public void setExtraOverlaySize(int size) {
            if (this.extraOverlaySize != size) {
                this.extraOverlaySize = size;
                invalidateCache();
                invalidate();
            }
        }

        /**
         * Derives the highlight width (double the stroke), the half width, the marker offset (half
         * width, at least 1) and the marker height (the full stroke). For example, 4 px gives 8,
         * 2, 2 and 4.
         */
        public void setParabolaStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            this.highlightStrokeWidth = this.strokeWidth * 2.0F;
            this.halfStrokeWidth = this.strokeWidth / 2.0F;
            markerOffset = Math.max(1.0F, halfStrokeWidth);
            markerHeight = this.strokeWidth;
            markerPaint.setStrokeWidth(halfStrokeWidth);
            invalidate();
        }

        /**
         * Frees the private bitmap, because the shared buffer takes over the static layer.
         */
        public void setSharedOffScreenDrawingBuffer(DrawingBuffer buffer) {
            releaseBitmap();
            offscreenBuffer = buffer;
            invalidate();
        }

        public void setSpectrumWidth(int width) {
            if (width != spectrumWidth) {
                spectrumWidth = width;
                invalidateCache();
                invalidate();
            }
        }

        /**
         * Always rebuilds the static layer, because channel positions and frequency labels depend
         * on the start.
         */
        public void setStartFrequency(int startFrequency) {
            this.startFrequency = startFrequency;
            invalidateCache();
            invalidate();
        }

        /**
         * Only the curves depend on this setting, so the cache is left alone.
         */
        public void setUseChannelWidth(boolean useChannelWidth) {
            this.useChannelWidth = useChannelWidth;
            invalidate();
        }

        /**
         * step is the change of level per tick.
         */
        private static final class LevelAnimation {
            final NetworkEntry network;
            final float targetLevel;
            float step;
            /**
             * A fading animation ends by removing its entry from the graph.
             */
            final boolean fadingOut;

            LevelAnimation(NetworkEntry network, float targetLevel, float step, boolean fadingOut) {
                this.network = network;
                this.targetLevel = targetLevel;
                this.step = step;
                this.fadingOut = fadingOut;
            }
        }

        /**
         * Pairs a network with its graph color and the level currently drawn. level starts at the
         * scan level and is then changed by clamping and animation.
         */
        public static class NetworkEntry {
            final WifiAccessPoint network;
            final int color;
            float level;

            NetworkEntry(WifiAccessPoint network, int color) {
                this.network = network;
                this.color = color;
                this.level = network.getLevel();
            }

            /**
             * Copy used by copyEntries, so two graphs can change levels independently.
             */
            NetworkEntry(NetworkEntry other) {
                this.network = other.network;
                this.color = other.color;
                this.level = other.level;
            }

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("mScanResult", this.network).add("mColor", this.color)
                        .add("mCurrentLevelForAnimation", this.level)
                        .add("is5G", this.network.getBand() ==
                                2).toString();
            }
        }
    }
}
