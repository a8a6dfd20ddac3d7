/*
 * Plots the recent signal levels of scanned access points as curves over time, next to a panel of
 * labels that select, filter and colour those curves. Data flows from the host's ScanHistory into
 * refresh, which builds ApEntry records and hands one list to GraphView and a sorted copy to the
 * label panel. Scan updates, onResume, label clicks, context menu items and the filter dialog all
 * end in refresh. Two pieces of state drive every redraw: the highlighted access point and the
 * optional filter list, both kept across recreation through saveState and restoreState.
 * takeSnapshot combines the graph with a canvas-drawn copy of the label panel.
 */
package com.zenvovel.wifi.analyzer.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.zenvovel.wifi.analyzer.ScanHistory;
import com.zenvovel.wifi.analyzer.WifiAccessPoint;
import com.zenvovel.wifi.analyzer.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Fragment that draws the time graph, registered for scan updates between onResume and onPause. It
 * needs createView to have run and a host from onAttach before refresh can be called.
 */
@FragmentOptions(order = 3, hasOptionsMenu = true, hasContextMenu = true)
public class TimeGraphFragment extends BaseFragment implements
        ScanHistory.ScanListener {
    /**
     * Bundle keys are prefixed with the class's simple name, so they stay distinct from keys
     * stored under other prefixes in the same Bundle.
     */
    private static final String FILTER_KEY = TimeGraphFragment.class
            .getSimpleName() + "-filter";
    private static final String CURRENT_AP_KEY = TimeGraphFragment.class
            .getSimpleName() + "-current_ap";

    /**
     * Sorts entries with WifiAccessPoint.BY_SSID on their access points. Collections.sort is
     * stable, so entries that compare equal keep the order they were added in, and current scan
     * entries stay ahead of filtered-only entries.
     */
    private static final Comparator<ApEntry> AP_COMPARATOR = new Comparator<ApEntry>() {

        public int compare(ApEntry a1, ApEntry a2) {
            return WifiAccessPoint.BY_SSID.compare(a1.ap, a2.ap);
        }

    };

    /**
     * One access point as shown here, with its colour, its display label and, when it has a curve,
     * its signal history. signalLevels is null for access points kept by the filter but absent
     * from the current results, and for every filter dialog entry. GraphView reads the first 30
     * values of a non-null array.
     */
    private static class ApEntry {
        final WifiAccessPoint ap;
        final int[] signalLevels;
        final int color;
        final String label;

        ApEntry(AppHost host, WifiAccessPoint ap, int[] signalLevels, int color) {
            this.ap = ap;
            this.signalLevels = signalLevels;
            this.color = color;

            // The label is formatted once here; the panel TextViews, drawApBar and the context
            // menu all read this cached string.
            this.label = host
                    .formatSsidBssid(this.ap.getSsid(), this.ap.getBssid());
        }

    }

    private LinearLayout timeGraphLayout;
    private GraphView graphView;
    private View noItemView;
    private LinearLayout apPanelLayout;
    private View headerView;
    private View apPanel;
    /**
     * Label text size in pixels, shared by the panel TextViews and drawApBar so the snapshot bar
     * uses the same size as the screen.
     */
    private float labelTextSize;
    private int secondaryTextColor;
    /**
     * Minimum label width in pixels, applied both to the panel TextViews and to the boxes
     * drawApBar draws.
     */
    private int apLabelMinWidth;

    private AppHost appHost;
    /**
     * The highlighted access point, or null for none. Views compare it with ApEntry.ap by
     * reference, while refresh finds its graph index with indexOf, which uses equals.
     */
    private WifiAccessPoint selectedAp;
    /**
     * Null means no filter and every scanned access point is drawn. A non-null list holds the only
     * access points to show, including ones missing from the current scan.
     */
    private ArrayList<WifiAccessPoint> filteredAps = null;
    /**
     * The filter dialog while it is open, so onPause can cancel it. Every button handler and the
     * cancel listener clear it, with one exception: Show all leaves it set when the fragment is
     * detached.
     */
    private Dialog filterDialog;
    /**
     * Reused by acceptTouch so that a touch check does not allocate a new Rect.
     */
    private final Rect touchRect = new Rect();

    public TimeGraphFragment() {
        // Ensures the host calls onPrepareOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Lays out the panel labels in wrapping rows and returns the height they need. With a null
     * canvas it only measures, which takeSnapshot uses to size its bitmap before drawing. Labels
     * come from the panel TextViews and their ApEntry tags, so the drawing follows the panel's
     * current order and colours. It returns 0 when detached, when the header is hidden or when
     * there are no labels.
     */
    private int drawApBar(Canvas overlayCanvas, int width, int y) {

        Activity host = getActivity();
        if (host == null)
            return 0;

        // Converts the 7dp corner radius and the 10dp gap with the default display's metrics. At
        // density 1 these are 7 and 10 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) this.appHost
                .getHostApplication().getSystemService(Context.WINDOW_SERVICE);

        windowMgr.getDefaultDisplay().getMetrics(metrics);

        int borderRadiusPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 7, metrics));
        int paddingPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, metrics));

        // Starts past the left gap and corner. A rowBottom of -1 means no row has been placed yet.
        int x = paddingPx + borderRadiusPx;
        int rowBottom = -1;
        y += paddingPx;

        Paint pen = new Paint();
        pen.setAntiAlias(true);

        pen.setTextAlign(Paint.Align.LEFT);
        pen.setTextSize(this.labelTextSize);

        if (this.headerView.getVisibility() == View.VISIBLE) {

            // The first pass finds the tallest label, so every box in every row shares one height.
            Rect textBounds = new Rect();
            int labelHeight = 0;

            for (int i = 0; i < this.apPanelLayout.getChildCount(); ++i) {
                TextView v = (TextView) this.apPanelLayout.getChildAt(i);
                ApEntry entry = (ApEntry) v.getTag();

                String label = entry.label;
                pen.getTextBounds(label, 0, label.length(), textBounds);

                labelHeight = Math.max(labelHeight, textBounds.height());
            }

            for (int i = 0; i < this.apPanelLayout.getChildCount(); ++i) {
                TextView v = (TextView) this.apPanelLayout.getChildAt(i);
                ApEntry entry = (ApEntry) v.getTag();

                String label = entry.label;
                pen.getTextBounds(label, 0, label.length(), textBounds);

                // rowBottom holds the bottom of the current row of labels
                if (rowBottom == -1)
                    rowBottom = y + labelHeight + borderRadiusPx * 2;

                // A box is the text width plus one corner radius on each side, but never narrower
                // than apLabelMinWidth. Example at density 1 with 12-pixel labels and y of 0: the
                // first row bottom is 10 + 12 + 14 = 36.
                int labelWidth = Math.max(this.apLabelMinWidth, textBounds
                        .width()
                        + borderRadiusPx * 2);

                // When a box would pass the right edge, it starts a new row. rowBottom then grows
                // by box height plus gap, for example 36 + 12 + 10 + 14 = 72.
                if (x + labelWidth > width) {
                    x = paddingPx + borderRadiusPx;
                    rowBottom += labelHeight + paddingPx + borderRadiusPx * 2;
                }

                if (overlayCanvas != null) {

                    int color = entry.color;

                    pen.setStrokeWidth(1);
                    RectF bounds = new RectF(x, rowBottom - labelHeight
                            - borderRadiusPx * 2, x + labelWidth, rowBottom);

                    // The selected access point, matched by reference, gets a translucent fill
                    // (alpha 70) of its own colour behind the opaque outline.
                    if (this.selectedAp == entry.ap) {
                        pen.setStyle(Style.FILL);
                        pen.setColor(Color.argb(70, Color.red(color), Color
                                .green(color), Color.blue(color)));
                        overlayCanvas.drawRoundRect(bounds, 4, 4, pen);
                    }

                    pen.setStyle(Style.STROKE);
                    pen.setColor(Color.argb(255, Color.red(color), Color
                            .green(color), Color.blue(color)));

                    overlayCanvas.drawRoundRect(bounds, 4, 4, pen);

                    pen.setStrokeWidth(0);
                    pen.setColor(color);
                    pen.setStyle(Style.FILL);

                    // Centres the text horizontally in its box, with the baseline one corner
                    // radius above the box bottom.
                    overlayCanvas.drawText(label, x
                            + (bounds.width() - textBounds.width()) / 2,
                            rowBottom - borderRadiusPx, pen);
                }

                x += labelWidth + paddingPx;
            }
        }

        // Adds half of gap plus radius below the last row. With the numbers above, a single row
        // gives 36 + 17 / 2 = 36 + 8 = 44, because integer division drops the half pixel.
        return rowBottom == -1 ? 0 : rowBottom + (paddingPx + borderRadiusPx) / 2;
    }

    /**
     * Syncs the panel with the entries. It shows the current entries plus one grey, curve-less
     * entry for each filtered access point absent from the scan, all sorted by SSID. TextViews are
     * reused, created, or removed from the end, so the child count always equals the entry count.
     * With no entries, the panel is hidden and the no-item view is shown.
     */
    private void updateApViews(TreeSet<WifiAccessPoint> otherAps,
            ArrayList<ApEntry> aps) {

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // Works on a copy because the caller's list was already passed to GraphView. Sorting or
        // extending that list would shift the entries that selectedIndex points at.
        List<ApEntry> apList = new ArrayList<ApEntry>(aps);

        if (otherAps != null) {
            for (WifiAccessPoint ap : otherAps) {
                apList.add(new ApEntry(this.appHost, ap, null,
                        this.secondaryTextColor));
            }
        }

        Collections.sort(apList, AP_COMPARATOR);
        int count = apList.size();

        if (count == 0) {
            this.apPanel.setVisibility(View.GONE);
            this.noItemView.setVisibility(View.VISIBLE);
        } else {
            this.apPanel.setVisibility(View.VISIBLE);
            this.noItemView.setVisibility(View.GONE);

            int currentCount = this.apPanelLayout.getChildCount();

            if (currentCount < count) {
                for (int i = 0; i < count - currentCount; ++i) {
                    // New labels get the context menu, the click listener and the text size and
                    // minimum width that drawApBar also uses.
                    TextView apLabel = new TextView(activity);

                    registerForContextMenu(apLabel);
                    apLabel.setMaxLines(1);
                    apLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            this.labelTextSize);
                    apLabel.setOnClickListener(this.apClickListener);
                    apLabel.setGravity(Gravity.CENTER);
                    apLabel.setMinimumWidth(this.apLabelMinWidth);

                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.FILL_PARENT);

                    this.apPanelLayout.addView(apLabel, p);
                }
            } else if (currentCount > count) {

                int diff = currentCount - count;

                // The last diff children are about to be removed, so their context menu
                // registration is dropped first.
                for (int i = 0; i < diff; ++i) {
                    unregisterForContextMenu(this.apPanelLayout
                            .getChildAt(currentCount - 1 - i));
                }

                this.apPanelLayout.removeViews(this.apPanelLayout
                        .getChildCount()
                        - diff, diff);
            }

            for (int i = 0; i < count; ++i) {
                ApEntry entry = apList.get(i);
                TextView v = (TextView) this.apPanelLayout.getChildAt(i);

                // The tag carries the entry that the click listener, the context menu and
                // drawApBar read back.
                v.setTag(entry);
                v.setText(entry.label);

                if (entry.ap == this.selectedAp) {
                    v
                            .setBackgroundResource(R.drawable.ap_selector_bg_hilighted);
                } else {
                    v.setBackgroundResource(R.drawable.ap_selector_bg);
                }

                v.setTextColor(entry.color);
                // Entries without a level history (filtered access points missing from the scan)
                // are disabled, so they cannot be clicked to select them.
                v.setEnabled(entry.signalLevels != null);
            }

        }
    }

    /**
     * Clicking the selected label clears the selection, and clicking any other label selects its
     * access point. refresh then redraws the curves and the label backgrounds.
     */
    private final View.OnClickListener apClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ApEntry entry = (ApEntry) v.getTag();

            if (entry.ap == TimeGraphFragment.this.selectedAp) {
                TimeGraphFragment.this.selectedAp = null;
            } else {
                TimeGraphFragment.this.selectedAp = entry.ap;
            }

            TimeGraphFragment.this.refresh();
        }

    };

    /**
     * Backs the filter dialog's multi-choice list. It holds one entry per current scan result,
     * plus each filtered access point absent from the results, shown in the secondary colour; none
     * carry levels. The list is built and sorted once in the constructor. The dialog maps checked
     * positions to getEntries by index, so the order must not change afterwards.
     */
    class ApListAdapter extends BaseAdapter {
        private final Resources resources = TimeGraphFragment.this
                .getResources();
        private final ArrayList<ApEntry> entries = new ArrayList<ApEntry>();

        ApListAdapter() {

            ScanHistory history = TimeGraphFragment.this.appHost.getScanHistory();
            List<WifiAccessPoint> currentAps = history.getResults();

            TreeSet<WifiAccessPoint> otherAps = null;
            // A set ordered by BY_BSSID, so removing a current access point drops any filtered one
            // the comparator treats as equal. No access point is then listed twice.
            if (TimeGraphFragment.this.filteredAps != null) {
                otherAps = new TreeSet<WifiAccessPoint>(
                        WifiAccessPoint.BY_BSSID);
                otherAps.addAll(TimeGraphFragment.this.filteredAps);
            }

            for (WifiAccessPoint ap : currentAps) {
                this.entries.add(new ApEntry(TimeGraphFragment.this.appHost,
                        ap, null, TimeGraphFragment.this.appHost.getColorAssigner()
                                .getColor(ap, true)));

                if (otherAps != null)
                    otherAps.remove(ap);
            }

            if (otherAps != null) {
                for (WifiAccessPoint ap : otherAps) {
                    this.entries.add(new ApEntry(
                            TimeGraphFragment.this.appHost, ap, null,
                            TimeGraphFragment.this.secondaryTextColor));
                }
            }

            Collections.sort(this.entries, AP_COMPARATOR);
        }

        public ArrayList<ApEntry> getEntries() {
            return this.entries;
        }

        public int getCount() {
            return this.entries.size();
        }

        public Object getItem(int index) {
            // Always null; the dialog reads entries through getEntries by position instead.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            CheckedTextView itemView;

            // Reuses only CheckedTextView rows. Otherwise it inflates the platform multi-choice
            // row and sets large, single-line text with marquee ellipsis.
            if (convertView != null && convertView instanceof CheckedTextView) {
                itemView = (CheckedTextView) convertView;
            } else {

                itemView = (CheckedTextView) View.inflate(
                        TimeGraphFragment.this.appHost.getHostApplication(),
                        android.R.layout.select_dialog_multichoice, null);

                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources
                        .getDimension(R.dimen.text_size_large));
                itemView.setSingleLine();
                itemView.setHorizontallyScrolling(true);
                itemView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }

            ApEntry entry = this.entries.get(position);

            itemView.setTextColor(entry.color);
            // The row text is the formatSSID_BSSID resource filled with the cached label and the
            // BSSID.
            itemView.setText(TimeGraphFragment.this.getString(
                    R.string.formatSSID_BSSID, entry.label, entry.ap.getBssid()));

            return itemView;
        }

    }

    /**
     * Builds the filter dialog: a multi-choice list over ApListAdapter's entries, prechecked from
     * the current filter. The positive button turns the checked rows into the new filter. It
     * relies on getActivity being non-null, which onOptionsItemSelected checks before calling it.
     */
    private Dialog createFilterDialog() {
        final Activity activity = getActivity();

        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setCacheColorHint(Color.TRANSPARENT);

        // Below Gingerbread the list gets an explicit dialog content background colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            listView.setBackgroundColor(ContextCompat.getColor(activity,
                    R.color.dialogContentBackground));
        }

        final ApListAdapter adapter = new ApListAdapter();
        final List<ApEntry> list = adapter.getEntries();

        listView.setAdapter(adapter);

        // With no filter, nothing is prechecked. Matching uses ==, so a row is checked only when
        // it holds the very object stored in filteredAps.
        if (this.filteredAps != null) {

            int count = list.size();

            for (int i = 0; i < count; i++) {

                ApEntry entry = list.get(i);
                boolean checked = false;

                for (WifiAccessPoint ap : this.filteredAps) {
                    if (ap == entry.ap) {
                        checked = true;
                        break;
                    }
                }

                listView.setItemChecked(i, checked);
            }
        }

        listView
                .setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {

                        // A long press opens the timeGraphFilterContext items. The first item
                        // checks every row, and any other item unchecks every row.
                        new AlertDialog.Builder(activity)
                                .setItems(
                                        R.array.timeGraphFilterContext,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                boolean checked = which == 0;
                                                int count = listView
                                                        .getCount();

                                                for (int i = 0; i < count; ++i) {
                                                    listView.setItemChecked(i,
                                                            checked);
                                                }

                                            }
                                        }).show();

                        return false;
                    }
                });

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.titleTimeGraphFilter)
                .setView(listView)
                .setPositiveButton(R.string.buttonFilter,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                // If the fragment was detached meanwhile, only the dialog
                                // reference is dropped and the filter is left as it was.
                                if (!TimeGraphFragment.this.isAdded()) {
                                    TimeGraphFragment.this.filterDialog = null;
                                    return;
                                }

                                // Rebuilds the filter from the checked positions. Example: with
                                // rows 0 and 2 checked, the filter becomes those two entries'
                                // access points. With nothing checked, filteredAps stays null,
                                // which means no filter, the same as Show all.
                                TimeGraphFragment.this.filteredAps = null;
                                SparseBooleanArray checkedPositions = listView
                                        .getCheckedItemPositions();

                                if (checkedPositions != null) {

                                    int count = listView.getCount();

                                    for (int i = 0; i < count; i++) {
                                        if (checkedPositions.get(i)) {

                                            if (TimeGraphFragment.this.filteredAps == null) {
                                                TimeGraphFragment.this.filteredAps = new ArrayList<WifiAccessPoint>();
                                            }

                                            TimeGraphFragment.this.filteredAps
                                                    .add(list.get(i).ap);
                                        }
                                    }
                                }

                                TimeGraphFragment.this.refresh();
                                TimeGraphFragment.this.filterDialog = null;
                            }

                        })
                .setNeutralButton(R.string.buttonShowAll,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Show all removes the filter, but only while the fragment is
                                // attached.
                                if (TimeGraphFragment.this.isAdded()) {
                                    TimeGraphFragment.this.filteredAps = null;
                                    TimeGraphFragment.this.refresh();
                                    TimeGraphFragment.this.filterDialog = null;
                                }
                            }

                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clears the reference so dismissFilterDialog does not act on a
                                // dialog that is already closed.
                                TimeGraphFragment.this.filterDialog = null;
                            }

                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key or a tap outside also counts as closing, so the reference
                        // is cleared here too.
                        TimeGraphFragment.this.filterDialog = null;
                    }

                }).create();
    }

    /**
     * Cancels the open filter dialog, which runs its cancel listener and clears filterDialog. Any
     * RuntimeException from cancel is caught and ignored, so onPause still completes.
     */
    private void dismissFilterDialog() {
        if (this.filterDialog == null)
            return;

        try {
            this.filterDialog.cancel();
        } catch (RuntimeException e) {
        }
    }

    /**
     * Rebuilds the entries from the scan history. A result is kept when there is no filter or the
     * filter contains it, and it gets the level history at the same index and its assigned colour.
     * Filtered access points not found among the results are left in otherAps, so they appear as
     * labels without curves.
     */
    @Override
    public void refresh() {
        ScanHistory history = this.appHost.getScanHistory();
        List<WifiAccessPoint> accessPoints = history.getResults();
        // Levels are paired with results by index, so both lists must be the same length and in
        // the same order.
        List<int[]> levels = history.getLevelHistories();

        int count = accessPoints.size();
        TreeSet<WifiAccessPoint> otherAps = null;

        if (this.filteredAps != null) {
            otherAps = new TreeSet<WifiAccessPoint>(WifiAccessPoint.BY_BSSID);
            otherAps.addAll(this.filteredAps);
        }

        ArrayList<ApEntry> currentAps = new ArrayList<ApEntry>();

        for (int i = 0; i < count; ++i) {

            WifiAccessPoint ap = accessPoints.get(i);

            // contains and remove use the BY_BSSID comparator, not equals.
            if (otherAps == null || otherAps.contains(ap)) {

                currentAps.add(new ApEntry(this.appHost, ap, levels.get(i),
                        this.appHost.getColorAssigner().getColor(ap, true)));

                if (otherAps != null) {
                    otherAps.remove(ap);
                }
            }
        }

        // Lists.transform gives a view mapping entries to their access points. indexOf returns -1
        // when no shown access point equals selectedAp, and GraphView then highlights nothing.
        List<WifiAccessPoint> currentApList = Lists.transform(currentAps, new Function<ApEntry, WifiAccessPoint>() {
            public WifiAccessPoint apply(ApEntry entry) {
                return entry.ap;
            }
        });

        int selectedIndex = currentApList.indexOf(this.selectedAp);
        // The graph receives the entries in scan order; updateApViews sorts its own copy
        // afterwards.
        this.graphView.setData(currentAps, selectedIndex);
        updateApViews(otherAps, currentAps);
    }

    @Override
    public void onScanUpdated() {
        refresh();
    }

    /**
     * The activity must implement AppHost.HostProvider, or the cast throws ClassCastException. The
     * colour, minimum label width and text size are resolved here in pixels, before any view is
     * built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.appHost = ((AppHost.HostProvider) activity).getHost();

        Resources resources = getResources();
        this.secondaryTextColor = ContextCompat.getColor(activity,
                android.R.color.secondary_text_dark);
        this.apLabelMinWidth = resources
                .getDimensionPixelSize(R.dimen.time_graph_ap_label_min_width);

        this.labelTextSize = resources.getDimension(R.dimen.text_size_medium);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides menu items that do not apply to this view.
        menu.findItem(R.id.opt_sort_rating).setVisible(false);
        menu.findItem(R.id.opt_sort_list).setVisible(false);
        menu.findItem(R.id.opt_set_my_AP).setVisible(false);

        // The filter item is shown only when the scan history has results.
        menu.findItem(R.id.opt_filter).setVisible(
                !this.appHost.getScanHistory().getResults().isEmpty());

        menu.findItem(R.id.opt_select_AP).setVisible(false);
    }

    /**
     * Ignores the passed list; refresh reads the scan history itself.
     */
    @Override
    public void setResults(ArrayList<WifiAccessPoint> results) {
        refresh();
    }

    /**
     * Accepts every touch when the layout contains a view with id vertical_divider. Otherwise it
     * accepts only touches outside the AP panel's rectangle, so touches on the labels are
     * excluded.
     */
    @Override
    public boolean acceptTouch(float x, float y) {

        if (this.timeGraphLayout
                .findViewById(R.id.vertical_divider) != null) {
            return true;
        }

        computeAbsoluteRect(this.apPanel, this.touchRect);

        // Right and bottom edges are exclusive, so a point exactly on them counts as outside.
        if (x < this.touchRect.left || x >= this.touchRect.right
                || y < this.touchRect.top || y >= this.touchRect.bottom) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result from super is ignored. This method returns true only for the filter item
        // while the fragment is attached.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

        case R.id.opt_filter:
            if (getActivity() != null) {
                this.filterDialog = createFilterDialog();
                this.filterDialog.show();
                return true;
            }

            break;

        }

        return false;
    }

    /**
     * Renders the graph and the label bar into one bitmap. A measuring pass with a null canvas
     * gives the bar height, the bitmap is graph height plus bar height tall, the graph is drawn at
     * the top and the bar below it. Example: a 400x300 graph and a 44-pixel bar give a 400x344
     * bitmap with the bar starting at y 300. Returns null before createView.
     */
    @Override
    public Bitmap takeSnapshot() {

        Bitmap bitmap = null;

        if (this.graphView != null) {

            int width = this.graphView.getWidth();
            int barHeight = drawApBar(null, width, 0);
            int height = barHeight + this.graphView.getHeight();

            bitmap = createBitmap(width, height);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(ContextCompat.getColor(this.appHost.getHostApplication(),
                    android.R.color.background_dark));
            this.graphView.requestLayout();
            this.graphView.draw(canvas);

            drawApBar(canvas, width, height - barHeight);
        }

        return bitmap;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup contentView,
            Bundle savedInstanceState) {

        // Inflating with contentView as root attaches the layout there. The time_graph layout is
        // then removed, so it can be returned unattached.
        View view = inflater.inflate(R.layout.time_graph, contentView);
        this.timeGraphLayout = (LinearLayout) view
                .findViewById(R.id.time_graph);
        contentView.removeView(this.timeGraphLayout);

        this.graphView = new GraphView(inflater.getContext());

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        // The graph is added as the layout's last child, with weight 1 so it takes the space left
        // over.
        p.weight = 1;

        this.graphView.setLayoutParams(p);
        this.timeGraphLayout.addView(this.graphView);

        this.headerView = this.timeGraphLayout.findViewById(R.id.TimeGraph_Header);
        this.apPanel = this.timeGraphLayout.findViewById(R.id.TimeGraph_APPanel);

        this.apPanelLayout = (LinearLayout) this.timeGraphLayout
                .findViewById(R.id.TimeGraph_APLayout);

        this.noItemView = this.timeGraphLayout.findViewById(R.id.no_item);

        // Registering the panel lets a long press on it open the Show all item.
        registerForContextMenu(this.apPanel);

        return this.timeGraphLayout;
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // Null values are stored as they are, and restore back to null, meaning no selection or no
        // filter.
        savedInstanceState.putParcelable(CURRENT_AP_KEY, this.selectedAp);
        savedInstanceState.putParcelableArrayList(FILTER_KEY, this.filteredAps);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        this.selectedAp = savedInstanceState.getParcelable(CURRENT_AP_KEY);
        this.filteredAps = savedInstanceState
                .getParcelableArrayList(FILTER_KEY);
    }

    /**
     * Builds one of two context menus, chosen by the view. The AP panel gets Show all, and a label
     * gets Show this only for its access point.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == this.apPanel) {

            MenuItem item = menu.add(Menu.NONE, 302, Menu.NONE,
                    R.string.contextMenuShowAll);

            // Show all is disabled when no filter is set.
            if (this.filteredAps == null) {
                item.setEnabled(false);
            }

            item
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            TimeGraphFragment.this.filteredAps = null;
                            TimeGraphFragment.this.refresh();
                            return true;
                        }

                    });

        } else if (v.getParent() == this.apPanelLayout) {

            // The entry comes from the label's tag, set in updateApViews.
            final ApEntry entry = (ApEntry) v.getTag();

            MenuItem item = menu.add(Menu.NONE, 303,
                    Menu.NONE,
                    getString(R.string.formatCxtMenuShowThisOnly, entry.label));

            item
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {

                            // Show this only replaces the filter with a single access point,
                            // reusing the existing list when there is one.
                            if (TimeGraphFragment.this.filteredAps == null) {
                                TimeGraphFragment.this.filteredAps = new ArrayList<WifiAccessPoint>();
                            } else {
                                TimeGraphFragment.this.filteredAps.clear();
                            }

                            TimeGraphFragment.this.filteredAps.add(entry.ap);
                            TimeGraphFragment.this.refresh();
                            return true;
                        }
                    });

            // Disabled when the filter already holds exactly this access point, matched by
            // reference.
            if (TimeGraphFragment.this.filteredAps != null) {
                if (TimeGraphFragment.this.filteredAps.size() == 1
                        && TimeGraphFragment.this.filteredAps.get(0) == entry.ap) {
                    item.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to scan updates before redrawing; onPause undoes the subscription.
        this.appHost.getScanHistory().addListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.appHost.getScanHistory().removeListener(this);
        // Stops listening, drops the graph's data and closes any open filter dialog. clearData
        // does not redraw, so the cleared state shows on the next draw.
        this.graphView.clearData();
        dismissFilterDialog();
    }

    /**
     * Custom view that draws a vertical axis title, a column of level values and a dashed grid,
     * with one curve per entry given to setData. The selected curve is drawn last, with a filled
     * area beneath it. Levels run from -100 at the plot bottom to -20 at the top.
     */
    private static class GraphView extends View {

        /**
         * curveDashEffect is used for curves and gridDashEffect for grid lines.
         */
        private static final DashPathEffect curveDashEffect = new DashPathEffect(
                new float[] { 2.f, 1.f }, 1f);
        private static final DashPathEffect gridDashEffect = new DashPathEffect(
                new float[] { 1.f, 2.f }, 1f);

        private final int backgroundColor;

        private final String axisLabel;
        private final float padding;

        private final Rect plotRect;
        private final Rect plotRectTmp;
        /**
         * Filled from the default display in the constructor and used to convert dp sizes to
         * pixels.
         */
        private final DisplayMetrics metrics = new DisplayMetrics();

        private final float strokeWidth;

        /**
         * The list from the last setData call, kept by reference. An empty list means only the
         * grid is drawn.
         */
        private List<ApEntry> apEntries = Collections.emptyList();
        /**
         * Index into apEntries of the highlighted curve, or -1 for none.
         */
        private int selectedIndex = -1;

        private final Paint fillPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private final Paint textPaint = new TextPaint();
        private final Paint gridPaint = new Paint();
        private final Paint curvePaint = new Paint();

        /**
         * Bounds of the text "-90", used to reserve the value column width and to offset value
         * text.
         */
        private final int axisLabelWidth;
        private final int axisLabelHeight;
        /**
         * Bounds of the axis title, used to place it once rotated.
         */
        private final int axisTextHeight;
        private final int axisTextWidth;

        private final Path gridPath;

        /**
         * backgroundColor must be set before initPaints, which copies it into fillPaint.
         * initPaints must run before the text measurements, because it sets textPaint's size. The
         * stroke is 2dp and the padding 3dp.
         */
        public GraphView(Context context) {
            super(context);

            this.plotRectTmp = new Rect();
            this.plotRect = new Rect();
            this.gridPath = new Path();

            Resources resources = getResources();
            WindowManager windowMgr = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            windowMgr.getDefaultDisplay().getMetrics(this.metrics);

            this.strokeWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, this.metrics);

            this.backgroundColor = ContextCompat.getColor(context,
                    R.color.timeGraphBackground);
            this.axisLabel = resources
                    .getString(R.string.graphSignalStrength);

            initPaints(resources);

            Rect textBounds = new Rect();

            this.textPaint.getTextBounds("-90", 0, "-90".length(), textBounds);
            this.axisLabelWidth = textBounds.width();
            this.axisLabelHeight = textBounds.height();

            this.textPaint.getTextBounds(this.axisLabel, 0, this.axisLabel
                    .length(), textBounds);

            this.axisTextHeight = textBounds.height();
            this.axisTextWidth = textBounds.width();

            this.padding = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 3, this.metrics);
        }

        private void initPaints(Resources resources) {

            this.fillPaint.setColor(this.backgroundColor);
            this.fillPaint.setStyle(Style.FILL);

            this.borderPaint.setColor(Color.WHITE);
            this.borderPaint.setStyle(Style.STROKE);
            this.borderPaint.setStrokeWidth(0);
            this.borderPaint.setAntiAlias(false);

            this.gridPaint.setColor(Color.WHITE);
            this.gridPaint.setStyle(Style.STROKE);
            this.gridPaint.setStrokeWidth(0);
            this.gridPaint.setPathEffect(gridDashEffect);

            this.textPaint.setColor(Color.GRAY);
            this.textPaint.setStyle(Style.FILL);
            this.textPaint.setStrokeWidth(0);
            this.textPaint.setAntiAlias(true);
            this.textPaint.setTextSize(resources
                    .getDimension(R.dimen.text_size_tiny));

            this.curvePaint.setAntiAlias(true);
            this.curvePaint.setStrokeCap(Paint.Cap.ROUND);
            this.curvePaint.setStrokeJoin(Paint.Join.ROUND);

        }

        /**
         * Maps the 30 samples from left to right: x is left + inset + i × scaleX, and y is bottom
         * − (signal + 100) × scaleY. Example: with scaleY 2, a level of -60 sits 80 pixels above
         * the plot bottom.
         */
        private void drawSignalCurve(Canvas canvas, Rect plotRect,
                float scaleY, float scaleX, ApEntry apEntry, boolean selected) {

            Path path = new Path();

            float beginX = -1;
            float endX = -1;
            float bottomY = plotRect.bottom - 1;

            // The inset is half the stroke width in use (the selected curve is drawn twice as
            // wide), which keeps the line inside the plot edges.
            float lineInset = selected ? this.strokeWidth
                    : this.strokeWidth / 2;

            for (int i = 0; i < 30; ++i) {

                int signal = apEntry.signalLevels[i];
                float x = plotRect.left + lineInset + i * scaleX;

                // 255 marks a missing sample: the curve skips it
                if (signal == 255) {
                    // A missing sample keeps the previous x, so endX stays at the last drawn
                    // point. Leading missing samples leave endX at -1, and the path starts at the
                    // first real sample.
                    x = endX;
                } else {

                    // Levels above -20 are drawn on the top edge.
                    if (signal > -20)
                        signal = -20;

                    float y = plotRect.bottom - (signal + 100) * scaleY;

                    // Levels at the bottom or top are pulled inward by the inset, so the whole
                    // stroke stays inside the plot.
                    if (signal <= -99)
                        y -= selected ? this.strokeWidth : this.strokeWidth / 2;

                    if (signal >= -21)
                        y += selected ? this.strokeWidth : this.strokeWidth / 2;

                    if (beginX == -1) {
                        path.moveTo(x, y);
                        beginX = x;
                    } else {
                        path.lineTo(x, y);
                    }
                }

                endX = x;
            }

            int color = apEntry.color;

            if (selected) {

                // For the selected curve, the area under it down to bottomY, between the first and
                // last drawn x, is filled at alpha 70 before the double-width stroke is drawn over
                // it.
                Path fillPath = new Path(path);

                fillPath.lineTo(endX, bottomY);
                fillPath.lineTo(beginX, bottomY);
                fillPath.close();

                this.curvePaint.setStyle(Style.FILL);
                this.curvePaint.setColor(Color.argb(70, Color.red(color), Color
                        .green(color), Color.blue(color)));

                canvas.drawPath(fillPath, this.curvePaint);
                this.curvePaint.setStrokeWidth(this.strokeWidth * 2);
            } else {
                this.curvePaint.setStrokeWidth(this.strokeWidth);
            }

            // IBSS access points are drawn with the dashed curve effect, and all others with solid
            // lines.
            if (apEntry.ap.getSecurity().isIbss()) {
                this.curvePaint.setPathEffect(curveDashEffect);
            } else {
                this.curvePaint.setPathEffect(null);
            }

            this.curvePaint.setStyle(Style.STROKE);
            this.curvePaint.setColor(color);

            canvas.drawPath(path, this.curvePaint);
        }

        public void clearData() {
            // Does not invalidate the view; the empty state appears on the next draw.
            this.apEntries = Collections.emptyList();
            this.selectedIndex = -1;
        }

        public void setData(List<ApEntry> apEntries, int selectedIndex) {
            // Keeps the caller's list by reference and requests a redraw.
            this.apEntries = apEntries;
            this.selectedIndex = selectedIndex;
            invalidate();
        }

        /**
         * Draws in order: the plot fill, the rotated axis title, the grid with its values, the
         * unselected curves, the selected curve and finally the border.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();

            // The working area is inset by the padding at left and top, and by twice the padding
            // at right and bottom.
            this.plotRectTmp.set(Math.round(this.padding), Math
                    .round(this.padding),
                    Math.round(width - this.padding * 2), Math.round(height
                            - this.padding * 2));

            this.plotRect.set(this.plotRectTmp);

            // Moves the plot's left edge past the rotated title (1.5 times its height), the "-90"
            // value column and three paddings.
            this.plotRect.left += this.padding + this.axisTextHeight * 1.5f
                    + this.padding + this.axisLabelWidth + this.padding;

            canvas.drawRect(this.plotRect, this.fillPaint);
            canvas.save();

            int labelX = this.plotRectTmp.left + Math.round(this.padding)
                    + this.axisTextHeight;

            // After the -90 degree rotation the title runs upward from labelY. Placing it half the
            // title width below the middle centres it vertically.
            int labelY = height / 2 + this.axisTextWidth / 2;

            canvas.rotate(-90, labelX, labelY);

            canvas.drawText(this.axisLabel, labelX, labelY, this.textPaint);
            canvas.restore();

            // Grid spacing is one eighth of the plot height, one band per 10 units. Example: for a
            // height of 160, the lines sit at top+20 labelled -30, top+40 labelled -40, and so on.
            float scaleY = this.plotRect.height() / 8f;

            this.gridPath.reset();

            int signal = -30;
            // Shifts the value text down by a quarter of the "-90" height (integer division),
            // toward the grid line.
            int textYOffset = this.axisLabelHeight / 2 / 2;

            float valueX = this.plotRect.left - this.padding - this.axisLabelWidth;

            for (float y = this.plotRect.top + scaleY; y < this.plotRect
                    .height(); y += scaleY) {

                this.gridPath.moveTo(this.plotRect.left, y);
                this.gridPath.lineTo(this.plotRect.right, y);

                canvas.drawPath(this.gridPath, this.gridPaint);
                canvas.drawText(String.valueOf(signal), valueX, y + textYOffset,
                        this.textPaint);

                signal -= 10;
            }

            // Rescales to pixels per unit: height / 80, so 10 units make one grid band. For a
            // height of 160 that is 2, which places -30 at bottom − 140 = top + 20, on the -30
            // line.
            scaleY = this.plotRect.height() / 80f;

            float scaleX;

            int count = this.apEntries.size();

            if (count > 0) {

                // Thirty samples leave 29 gaps across the width minus one stroke. Example: a width
                // of 292 with stroke 2 gives scaleX 10, so x runs from left+1 to left+291.
                scaleX = (this.plotRect.width() - this.strokeWidth) / 29f;

                for (int i = 0; i < count; ++i) {
                    if (i != this.selectedIndex) {
                        ApEntry entry = this.apEntries.get(i);
                        drawSignalCurve(canvas, this.plotRect, scaleY, scaleX, entry,
                                false);
                    }
                }

                // The selected curve uses a full stroke inset on each side, so two strokes are
                // subtracted. It is drawn after the others, so it sits on top.
                scaleX = (this.plotRect.width() - this.strokeWidth * 2) / 29f;

                if (this.selectedIndex != -1) {
                    drawSignalCurve(canvas, this.plotRect, scaleY, scaleX,
                            this.apEntries.get(this.selectedIndex), true);
                }
            }

            // The border is drawn last, over the curve ends and the fill's edge.
            canvas.drawRect(this.plotRect, this.borderPaint);
        }
    }
}
