/*
 * Lets the user pick a set of channel numbers from 1 to 14 in a checkbox dialog and stores the
 * choice as one comma-separated string under the preference key. Opening the dialog runs
 * showDialog, whose super call builds the grid through onCreateDialogView and fills channelBoxes;
 * only after that are the stored channels parsed and checked. Pressing OK reads the checkboxes
 * back in ascending order and writes the string. An empty choice is replaced by the default list
 * joined from ChannelRatingFragment.CHANNELS_2G.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.ChannelRatingFragment;

public class AvailableChannels_2_4G_DialogPreference extends DialogPreference {

    /**
     * Number of checkboxes: channels 1 through 14 map to array indices 0 through 13, and
     * selectChannels ignores any number outside that range.
     */
    private static final int CHANNEL_COUNT = 14;

    private final Context context;
    /**
     * Filled by onCreateDialogView; selectChannels, setAllChecked and getSelectedChannels all
     * assume it has run, which showDialog ensures by calling super first.
     */
    private final CheckBox[] channelBoxes = new CheckBox[CHANNEL_COUNT];
    /**
     * Built once when the class loads and used in two cases: when nothing is stored yet, and when
     * the user confirms with no box checked.
     */
    private static final String defaultChannels = joinChannels();

    public AvailableChannels_2_4G_DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AvailableChannels_2_4G_DialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Joins with commas and leaves no trailing separator, so the values 1, 2 and 3 give "1,2,3".
     */
    private static String joinChannels() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ChannelRatingFragment.CHANNELS_2G.length; i++) {
            builder.append(ChannelRatingFragment.CHANNELS_2G[i]);
            if (i < ChannelRatingFragment.CHANNELS_2G.length - 1) {
                builder.append(',');
            }
        }
        return builder.toString();
    }

    /**
     * Clears every box first so that only the listed channels end up checked. Entries are handled
     * one at a time: "3,x,20,6" checks 3 and 6, skips "x" because it is not a number, and skips 20
     * because it is out of range. Integer.valueOf does not trim spaces, so " 6" is skipped as
     * well.
     */
    private void selectChannels(final String channelsString) {
        setAllChecked(false);
        final String[] channels = channelsString.split(",");
        for (String channelValue : channels) {
            try {
                Integer channel = Integer.valueOf(channelValue);
                if (channel >= 1 && channel <= CHANNEL_COUNT) {
                    channelBoxes[channel - 1].setChecked(true);
                }
            } catch (NumberFormatException exception) {
                // skip entries that are not numbers
            }
        }
    }

    private void setAllChecked(boolean checked) {
        for (CheckBox checkBox : channelBoxes) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * Walks the boxes in index order, so the result is always ascending. With boxes 1 and 6
     * checked, the loop builds "1,6," and the trailing comma is then cut off to give "1,6".
     */
    private String getSelectedChannels() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < channelBoxes.length; i++) {
            if (channelBoxes[i].isChecked()) {
                builder.append(String.valueOf(i + 1));
                builder.append(",");
            }
        }
        String selected = builder.toString();
        if (selected.endsWith(",")) {
            selected = selected.substring(0, selected.length() - 1);
        }
        // An empty selection would store nothing usable, so the user sees a toast and the default
        // list is returned in its place.
        if (selected.length() == 0) {
            Toast.makeText(getContext(), R.string.toastAllChannelsByDefault, Toast.LENGTH_SHORT).show();
            selected = defaultChannels;
        }
        return selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the OK button writes a value. Cancelling leaves the stored string as it was, and
        // the next showDialog reloads it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getPreferenceManager().getSharedPreferences().edit()
                    .putString(getKey(), getSelectedChannels())
                    .apply();
        }
    }

    @Override
    protected View onCreateDialogView() {
        // The outer vertical scroll wraps a layout whose first child scrolls horizontally, so the
        // checkbox grid can be scrolled in both directions on a small screen.
        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        ViewGroup.LayoutParams horizontalScrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalScrollView.setLayoutParams(horizontalScrollParams);
        final LinearLayout horizontalLayout = new LinearLayout(context);
        layout.addView(horizontalScrollView);
        scrollView.addView(layout);
        horizontalScrollView.addView(horizontalLayout);

        @SuppressWarnings("UnnecessaryLocalVariable")
        final int groupCount = 5;
        final LinearLayout[] groups = new LinearLayout[groupCount];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new LinearLayout(context);
            groups[i].setOrientation(LinearLayout.VERTICAL);
            horizontalLayout.addView(groups[i]);
        }

        // Channels are dealt round-robin into the five columns: channel 1 goes to column 0,
        // channel 6 to column 0 because 5 % 5 is 0, and channel 14 to column 3. The grid therefore
        // reads 1–5, 6–10 and 11–14 across its rows.
        for (int ch = 1; ch <= CHANNEL_COUNT; ch++) {
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setText(String.valueOf(ch));
            channelBoxes[ch - 1] = checkBox;
            groups[(ch - 1) % groupCount].addView(checkBox);
        }

        final LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Button selectAllButton = new Button(context);
        selectAllButton.setText(R.string.buttonAllChannels);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons only change the checkboxes; nothing is stored until OK.
                setAllChecked(true);
            }
        });
        selectAllButton.setMinimumWidth(100);
        bottomLayout.addView(selectAllButton);
        final Button deselectAllButton = new Button(context);
        deselectAllButton.setText(R.string.buttonNoChannel);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(false);
            }
        });
        deselectAllButton.setMinimumWidth(100);
        bottomLayout.addView(deselectAllButton);
        layout.addView(bottomLayout);
        return scrollView;
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog creates the dialog view through onCreateDialogView, so channelBoxes is
        // filled before selectChannels runs. Calling selectChannels first would meet empty array
        // slots.
        super.showDialog(state);

        final String channelsValues = getPreferenceManager().getSharedPreferences()
                .getString(getKey(), defaultChannels);
        selectChannels(channelsValues);
    }
}
