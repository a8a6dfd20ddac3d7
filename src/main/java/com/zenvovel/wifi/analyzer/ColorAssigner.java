package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Assigns colors to networks.
 * Networks are kept in the color records for a minute after not being seen.
 */
public class ColorAssigner implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bundle key for the saved records; prefixed with the class name so other state in the same
     * bundle does not collide with it.
     */
    private static final String colorRecordsKey =
            ColorAssigner.class.getSimpleName() + "-color_records";
    private static final String candidateColorsKey =
            ColorAssigner.class.getSimpleName() + "-candidate_colors";

    private final SharedPreferences preferences;

    /**
     * Semi-stable list of currently known colors.
     */
    private final ArrayList<ColorRecord> records = new ArrayList<>();

    /**
     * Candidate colors to use when making records.
     */
    private int[] candidateColors = new int[]{Color.RED};

    /**
     * Color record with memoized lastSeen time.
     */
    private static class ColorRecord implements Parcelable {
        private String key;
        private ScanChannel channel;
        private int color;
        /**
         * Last time the key was seen when the records were updated.
         */
        private long lastSeen;

        /**
         * Used by addRecord, which fills every field itself; only the Parcel constructor reads
         * them from a stream.
         */
        private ColorRecord() {
            super();
        }

        /**
         * Fields are read in the same order writeToParcel writes them: key, channel, color,
         * lastSeen. The two methods must change together.
         */
        private ColorRecord(Parcel source) {
            super();
            key = source.readString();
            channel = source.readParcelable(getClass().getClassLoader());
            color = source.readInt();
            lastSeen = source.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeParcelable(channel, 0);
            dest.writeInt(color);
            dest.writeLong(lastSeen);
        }

        public static final Parcelable.Creator<ColorRecord> CREATOR =
                new Parcelable.Creator<ColorRecord>() {
                    @Override
                    public ColorRecord createFromParcel(Parcel source) {
                        return new ColorRecord(source);
                    }

                    @Override
                    public ColorRecord[] newArray(int size) {
                        return new ColorRecord[size];
                    }
                };

    }

    private static class RecordAdapter extends BaseAdapter {

        private final Context context;
        private final SharedPreferences preferences;
        private final List<ColorRecord> records;

        RecordAdapter(Context context,
                      SharedPreferences preferences,
                      List<ColorRecord> records) {
            this.context = context;
            this.preferences = preferences;
            this.records = records;
        }

        @Override
        public int getCount() {
            return records.size();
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
            ColorRecord record = records.get(position);
            TextView view;
            // A recycled view is reused only if it is a TextView, since it is cast below.
            if (convertView == null ||
                    !(convertView instanceof TextView)) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = (TextView)inflater.inflate(android.R.layout.test_list_item, parent, false);
            } else {
                view = (TextView)convertView;
            }
            view.setTextColor(record.color);
            // Same condition as in addRecord, so the label matches the way record.channel was
            // built.
            boolean useChannelWidth = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    && preferences.getBoolean("use_channel_width", false);
            if (useChannelWidth) {
                view.setText(record.key + " CH. " + record.channel.getChannelLabel());
            } else {
                view.setText(record.key + " CH. " + record.channel.getChannel());
            }
            return view;
        }
    }

    ColorAssigner(SharedPreferences preferences) {
        this.preferences = preferences;
        // Listener for "use_channel_width". Records built under one setting are discarded when it
        // flips.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Pick an unused color or -1 if none are unused.
     */
    private int pickUnusedColor() {
        // Candidates are tried in array order, so the first unused color wins.
        for (int candidate : candidateColors) {
            boolean isUsed = false;
            for (ColorRecord record : records) {
                if (record.color == candidate) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Add a record by picking a currently free or best color.
     * @param timestamp Timestamp to set as the record's lastSeen.
     * @param key Identifier of the record.
     */
    private ColorRecord addRecord(long timestamp, WifiAccessPoint ap, String key) {
        int color = pickUnusedColor();
        ScanChannel channel;
        // The full channel with its segments is used only above API level M and with the
        // preference on. Otherwise the segments are dropped before comparing channels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
            preferences.getBoolean("use_channel_width", false)) {
            channel = ap.getApDetails();
        } else {
            channel = ap.getApDetails().withoutSegments();
        }

        // Order of fallbacks: an unused color; then, only if the channel overlaps an existing
        // record, a color no overlapping record uses; then the least used color. A free channel
        // with no unused color goes straight to the least used one.
        if (!isChannelFree(channel) && color == -1) {
            color = pickColorWithoutOverlap(channel);
        }
        if (color == -1) {
            color = pickLeastUsedColor();
        }
        ColorRecord record = new ColorRecord();
        record.channel = channel;
        record.key = key;
        record.color = color;
        record.lastSeen = timestamp;
        records.add(record);
        return record;
    }

    /**
     * Check that the channel does not currently have an assigned color already.
     */
    private boolean isChannelFree(ScanChannel channel) {
        // False as soon as any segment of any record overlaps any segment of the given channel.
        // With no records it is always true.
        for (ColorRecord record : records) {
            for (int s0 = 0; s0 < channel.getSegmentCount(); ++s0) {
                int rl0 = channel.getCenterFreq(s0) - channel.getSegmentWidth(s0)/2;
                int rr0 = channel.getCenterFreq(s0) + channel.getSegmentWidth(s0)/2;
                for (int s1 = 0; s1 < record.channel.getSegmentCount(); ++s1) {
                    int rl1 = record.channel.getCenterFreq(s1) - record.channel.getSegmentWidth(s1)/2;
                    int rr1 = record.channel.getCenterFreq(s1) + record.channel.getSegmentWidth(s1)/2;
                    if (rl1 < rr0 && rr1 > rl0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Pick the least used candidate color.
     */
    private int pickLeastUsedColor() {
        // useCounts[i] counts the records holding candidateColors[i].
        int[] useCounts = new int[candidateColors.length];
        for (int i = 0; i < candidateColors.length; ++i) {
            int candidate = candidateColors[i];
            for (ColorRecord record : records) {
                if (record.color == candidate) {
                    ++useCounts[i];
                }
            }
        }

        // Needs at least one candidate, since useCounts[0] is read. Ties go to the earliest
        // candidate because only a strictly smaller count replaces it.
        int minUse = useCounts[0];
        int minIndex = 0;
        for (int i = 1; i < useCounts.length; ++i) {
            if (useCounts[i] < minUse) {
                minUse = useCounts[i];
                minIndex = i;
            }
        }

        return candidateColors[minIndex];
    }

    /**
     * Pick an unused color for a channel which doesn't overlap.
     * @return -1 if no candidate satisfies.
     */
    private int pickColorWithoutOverlap(ScanChannel channel) {
        // A candidate is rejected only if a record with that color overlaps the channel. Records
        // with other colors never disqualify it.
        for (int candidate : candidateColors) {
            boolean hasOverlap = false;
            for (ColorRecord record : records) {
                for (int s0 = 0; s0 < channel.getSegmentCount(); ++s0) {
                    int cl0 = channel.getCenterFreq(s0) - channel.getSegmentWidth(s0)/2;
                    int cr0 = channel.getCenterFreq(s0) + channel.getSegmentWidth(s0)/2;
                    for (int s1 = 0; s1 < record.channel.getSegmentCount(); ++s1) {
                        int cl1 = record.channel.getCenterFreq(s1) - record.channel.getSegmentWidth(s1) / 2;
                        int cr1 = record.channel.getCenterFreq(s1) + record.channel.getSegmentWidth(s1) / 2;
                        if (cl0 < cr1 && cr0 > cl1 && record.color == candidate) {
                            hasOverlap = true;
                            break;
                        }
                    }
                }
                if (hasOverlap) {
                    break;
                }
            }
            if (!hasOverlap) {
                return candidate;
            }
        }
        return -1;
    }

    private static String networkKey(WifiAccessPoint result) {
        // Records are matched on SSID plus BSSID, so the same BSSID under another SSID gets its
        // own record.
        return result.getSsid() + " " + result.getBssid();
    }

    /**
     * Create a color record considering color spacing.
     * @return Created record.
     */
    private ColorRecord createRecord(WifiAccessPoint result) {
        return addRecord(System.currentTimeMillis(), result, networkKey(result));
    }

    /**
     * Get a color without updating the color record timestamp.
     */
    public int getColor(WifiAccessPoint result) {
        return getColor(result, false);
    }

    /**
     * Get a color for the result.
     * @param updateRecord Whether to update the color record's lastSeen record if it already exists
     *                     or may be created for the result.
     */
    public int getColor(WifiAccessPoint result, boolean updateRecord) {
        // Linear search. When the key is absent, a record is always created and stamped, whatever
        // updateRecord says.
        String key = networkKey(result);
        for (int i = 0; i < records.size(); ++i) {
            ColorRecord record = records.get(i);
            if (key.equals(record.key)) {
                if (updateRecord) {
                    record.lastSeen = System.currentTimeMillis();
                }
                return record.color;
            }
        }
        ColorRecord record = createRecord(result);
        record.lastSeen = System.currentTimeMillis();
        return record.color;
    }

    /**
     * Create an adapter for displaying color records.
     */
    BaseAdapter createAdapter(Context context, SharedPreferences preferences) {
        // The adapter gets a copy of the list, so later updates do not change what an open list
        // shows.
        return new RecordAdapter(context, preferences, new LinkedList<>(records));
    }

    public void saveState(Bundle bundle) {
        // The live list is stored. restoreState copies it back into the final field rather than
        // replacing it.
        bundle.putParcelableArrayList(colorRecordsKey, records);
        bundle.putIntArray(candidateColorsKey, candidateColors);
    }

    /**
     * Update records with the latest scan results and discard records which haven't been seen
     * recently.
     * @param results Latest scan results.
     */
    void updateRecords(List<WifiAccessPoint> results) {
        long now = System.currentTimeMillis();
        // One minute. A record exactly 60000 ms old is kept, because the test is strictly greater.
        final long maxHistory = 60000;

        // Discard records which are old. Iterate in reverse so removing doesn't affect
        // iteration.
        for (int i = records.size() - 1; i >= 0; --i) {
            if (now - records.get(i).lastSeen > maxHistory) {
                records.remove(i);
            }
        }

        // A key repeated within results finds the record added for its first occurrence, so each
        // key gets one record.
        for (int i = 0; i < results.size(); ++i) {
            WifiAccessPoint result = results.get(i);
            String key = networkKey(result);
            boolean exists = false;
            // Look for existing record.
            for (int j = 0; j < records.size(); ++j) {
                ColorRecord record = records.get(j);
                if (record.key.equals(key)) {
                    exists = true;
                    record.lastSeen = now;
                    break;
                }
            }
            if (!exists) {
                addRecord(now, result, key);
            }
        }
    }

    /**
     * Provide the color assigner a list of colors to create records with.
     * @param colors Colors to use when assigning network colors.
     * @param results Recent scan results to create initial records with.
     */
    void setCandidateColors(int[] colors, List<WifiAccessPoint> results) {
        // The caller's array is kept, not copied. All records are rebuilt so every color comes
        // from the new set. The set must not be empty.
        candidateColors = colors;
        resetRecords(results);
    }

    public void restoreState(Bundle bundle) {
        ArrayList<ColorRecord> savedRecords = bundle.getParcelableArrayList(colorRecordsKey);
        // A missing key leaves the current records and colors as they were.
        if (savedRecords != null) {
            records.clear();
            records.addAll(savedRecords);
        }
        int[] savedColors = bundle.getIntArray(candidateColorsKey);
        if (savedColors != null) {
            candidateColors = savedColors;
        }
    }

    /**
     * Reset the color records and assign initial colors to the scan results.
     * @param results Latest scan results.
     */
    void resetRecords(List<WifiAccessPoint> results) {
        records.clear();
        updateRecords(results);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("use_channel_width".equals(key)) {
            // Records are cleared but not refilled here. They are recreated on the next
            // updateRecords or getColor.
            resetRecords(Collections.emptyList());
        }
    }
}
