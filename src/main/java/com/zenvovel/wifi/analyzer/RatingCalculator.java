package com.zenvovel.wifi.analyzer;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Rates channels from 0 to 100 by how much the scanned networks overlap them: 100 means no other
 * network overlaps the channel. The user's own access point does not count against a channel.
 */
public class RatingCalculator {

    /**
     * The 20 MHz channels of the 5 GHz band from channel 36 up, ascending.
     */
    public static final List<ScanChannel> defaultChannels5Ghz;

    static {
        List<ScanChannel> channels = new ArrayList<>();
        for (WifiChannels.ChannelInfo info : WifiChannels.channels5Ghz) {
            if (info.channel >= 36 && info.width == 20) {
                channels.add(new ScanChannel(info.frequency, 0, 0, 0));
            }
        }
        defaultChannels5Ghz = Collections.unmodifiableList(channels);
    }

    /**
     * A network at this level or stronger weighs fully; the weight falls to 0 at -100 dBm.
     */
    private static final int FULL_WEIGHT_LEVEL = -40;

    /**
     * Rating lost to one full-weight network that covers the whole channel.
     */
    private static final int PENALTY = 40;

    public static class Rating {
        private final ScanChannel channel;
        private final int rating;

        Rating(ScanChannel channel, int rating) {
            this.channel = channel;
            this.rating = rating;
        }

        public ScanChannel getChannel() {
            return channel;
        }

        public int getRating() {
            return rating;
        }
    }

    /**
     * @return the frequency span of each selected channel found in the table
     */
    public static List<Range<Integer>> computeIntervals(List<WifiChannels.ChannelInfo> table,
            int[] selectedChannels) {
        List<Range<Integer>> intervals = new ArrayList<>();
        for (int channel : selectedChannels) {
            WifiChannels.ChannelInfo info = WifiChannels.findByChannel(table, channel);
            if (info != null) {
                intervals.add(Range.closed(info.frequency - info.width / 2, info.frequency + info.width / 2));
            }
        }
        return intervals;
    }

    /**
     * Keeps, in order, the candidates whose segments lie inside the selected channels. Adjoining
     * channels join, so a wide channel over several selected ones is kept.
     */
    public static List<ScanChannel> filterOverlap(List<ScanChannel> candidates,
            List<Range<Integer>> intervals) {
        List<Range<Integer>> merged = new ArrayList<>();
        for (Range<Integer> interval : intervals) {
            for (Iterator<Range<Integer>> it = merged.iterator(); it.hasNext(); ) {
                Range<Integer> other = it.next();
                if (other.isConnected(interval)) {
                    interval = interval.span(other);
                    it.remove();
                }
            }
            merged.add(interval);
        }
        List<ScanChannel> kept = new ArrayList<>();
        for (ScanChannel candidate : candidates) {
            boolean inside = true;
            for (int s = 0; s < candidate.getSegmentCount() && inside; s++) {
                int half = candidate.getSegmentWidth(s) / 2;
                Range<Integer> span = Range.closed(candidate.getCenterFreq(s) - half, candidate.getCenterFreq(s) + half);
                inside = false;
                for (Range<Integer> interval : merged) {
                    inside |= interval.encloses(span);
                }
            }
            if (inside) {
                kept.add(candidate);
            }
        }
        return kept;
    }

    /**
     * Each network but myBssid takes from a channel's 100 in proportion to its share of the
     * channel's width and to its level. With useChannelWidth a network occupies all its
     * segments, else only its primary channel.
     *
     * @return one rating per channel, in the channels' order
     */
    public static List<Rating> computeRatings(Iterable<ScanChannel> channels,
            List<WifiAccessPoint> results, String myBssid, boolean useChannelWidth) {
        List<Rating> ratings = new ArrayList<>();
        for (ScanChannel channel : channels) {
            double penalty = 0;
            boolean overlapped = false;
            for (WifiAccessPoint ap : results) {
                if (ap.getBssid().equals(myBssid)) {
                    continue;
                }
                ScanChannel occupied = useChannelWidth ? ap.getApDetails() : ap.getApDetails().withoutSegments();
                double weight = Math.min(1, Math.max(0, (ap.getLevel() + 100) / (double) (FULL_WEIGHT_LEVEL + 100)));
                int mhz = overlap(channel, occupied);
                overlapped |= mhz > 0;
                penalty += weight * mhz / totalWidth(channel);
            }
            int rating = (int) Math.max(0, Math.round(100 - PENALTY * penalty));
            // Only a channel that nothing overlaps rates 100, however faint the others are.
            ratings.add(new Rating(channel, overlapped ? Math.min(99, rating) : 100));
        }
        return ratings;
    }

    private static int totalWidth(ScanChannel channel) {
        return channel.getSegmentCount() * channel.getSegmentWidth(0);
    }

    /**
     * @return the MHz that the segments of a and b have in common
     */
    private static int overlap(ScanChannel a, ScanChannel b) {
        int mhz = 0;
        for (int i = 0; i < a.getSegmentCount(); i++) {
            int left = a.getCenterFreq(i) - a.getSegmentWidth(i) / 2;
            int right = a.getCenterFreq(i) + a.getSegmentWidth(i) / 2;
            for (int j = 0; j < b.getSegmentCount(); j++) {
                int otherLeft = b.getCenterFreq(j) - b.getSegmentWidth(j) / 2;
                int otherRight = b.getCenterFreq(j) + b.getSegmentWidth(j) / 2;
                mhz += Math.max(0, Math.min(right, otherRight) - Math.max(left, otherLeft));
            }
        }
        return mhz;
    }
}
