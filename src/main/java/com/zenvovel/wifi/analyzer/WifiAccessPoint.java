package com.zenvovel.wifi.analyzer;

import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a scanned access point. Alternative to the {@link ScanResult} class.
 *
 * @see android.net.wifi.ScanResult
 */
public class WifiAccessPoint implements Parcelable {

    /**
     * Cache for WifiAccessPoint
     */
    private static LoadingCache<String, WifiAccessPoint> cache = createCache(false);
    /**
     * Holds the flag the current cache was built with; setCacheStatsEnabled compares against it,
     * so the cache is rebuilt only when the flag actually changes.
     */
    private static boolean statsEnabled = false;

    // distance to the access point in centimeters (hidden ScanResult field)
    private static final Field distanceCmField;
    // standard deviation of distance to the access point in centimeters (hidden ScanResult field)
    private static final Field distanceSdCmField;

    /**
     * Unparcelling goes through fromParcel and the Builder, so the builder's argument checks also
     * apply to parcelled data.
     */
    public static final Parcelable.Creator<WifiAccessPoint> CREATOR = new Parcelable.Creator<WifiAccessPoint>() {
        @Override
        public WifiAccessPoint createFromParcel(Parcel source) {
            return WifiAccessPoint.fromParcel(source);
        }

        @Override
        public WifiAccessPoint[] newArray(int size) {
            return new WifiAccessPoint[size];
        }
    };

    /**
     * Comparator for sort access points based on bssid names. BSSID value is unique identifier for
     * access point.
     */
    public static final Comparator<WifiAccessPoint> BY_BSSID = new Comparator<WifiAccessPoint>() {
        @Override
        public int compare(WifiAccessPoint s1, WifiAccessPoint s2) {
            return s1.getBssid().compareTo(s2.getBssid());
        }
    };

    /**
     * Comparator for sort access points based on SSID names.
     */
    public static final Comparator<WifiAccessPoint> BY_SSID = new Comparator<WifiAccessPoint>() {
        // Builder turns a null SSID into an empty string, so built instances do not return null
        // from getSsid().
        @Override
        public int compare(WifiAccessPoint s1, WifiAccessPoint s2) {
            return s1.getSsid().compareTo(s2.getSsid());
        }
    };

    /**
     * APs MAC address
     */
    private String bssid = "";

    /**
     * APs SSID
     */
    private String ssid = "";

    /**
     * APs capabilities
     */
    private String capabilities = "";

    /**
     * Access point frequency
     */
    private int frequency;

    /**
     * Access point signal level
     */
    private int level;

    /**
     * Access point center frequency
     */
    private int centerFreq0;

    /**
     * Access point center frequency
     */
    private int centerFreq1;

    /**
     * Access point channel width
     */
    private int channelWidth;

    /**
     * The <i>Operator Friendly Name</i> field from a Hotspot 2.0 AP beacon or probe response or 802
     * .11u GAS Operator Friendly Name frame
     */
    private CharSequence operatorFriendlyName = "";

    /**
     * The <i>Venue Name</i> field from a Hotspot 2.0 AP beacon or probe response or 802.11u GAS
     * Venue Name frame
     */
    private CharSequence venueName = "";

    /**
     * Indicates that AP is an 802.11mc responder
     */
    private boolean mcResponder;

    /**
     * Equals true if AP is advertised via Hotspot 2.0 Indication element in beacons or probe
     * responses
     */
    private boolean passpointNetwork;

    /**
     * Distance to the access point in centimeters
     */
    private int distanceCm = -1;

    /**
     * Standard deviation of distanceCm in centimeters
     */
    private int distanceSdCm = -1;

    /**
     * Band of the frequency (WifiChannels.bandForFrequency)
     */
    private int band = 0;

    /**
     * Filled from the AP capabilities
     */
    private final WifiSecurity security = new WifiSecurity();

    /**
     * Result of the OUI lookup. vendorLookupDone stays false after an IOException, so the next
     * resolveVendor call tries again; a null result with the flag set is not looked up again.
     */
    private OuiDatabase.VendorInfo vendorInfo;
    private boolean vendorLookupDone;

    /**
     * Channel number of the frequency
     */
    private int channel = 0;

    /**
     * AP channel information
     */
    private ScanChannel apDetails;

    /**
     * Get APs details
     *
     * @return APs details
     */
    public ScanChannel getApDetails() {
        // build() always sets apDetails through setChannel, because it requires a nonzero
        // frequency and a new instance starts at 0. An instance that was never built throws
        // NullPointerException here.
        Preconditions.checkNotNull(apDetails);
        return apDetails;
    }

    /**
     * Get the data parsed from the APs capabilities
     *
     * @return data parsed from the capabilities
     */
    public WifiSecurity getSecurity() {
        return security;
    }

    /**
     * Instances are created through the cache
     */
    private WifiAccessPoint(final String bssid) {
        this.bssid = bssid;
    }

    static CacheStats cacheStats() {
        return cache.stats();
    }

    /**
     * Creates WifiAccessPoint from ScanResult
     *
     * @param scanResult source scanResult
     * @return Access point
     * @throws NullPointerException if scanResult is null
     */
    private static WifiAccessPoint fromScanResult(final ScanResult scanResult) {
        // Null string fields of the ScanResult become empty strings in the builder. A frequency of
        // 0 or less makes setFrequency throw IllegalArgumentException.
        Preconditions.checkNotNull(scanResult);
        final Builder builder = new Builder().setBssid(scanResult.BSSID)
                .setSsid(scanResult.SSID)
                .setCapabilities(scanResult.capabilities)
                .setFrequency(scanResult.frequency)
                .setLevel(scanResult.level);
        // Distances are read only in test-distance mode and only for fields the static block
        // found. An IllegalAccessException is logged and leaves the builder default of -1.
        if (AnalyzerApp.isTestDistance()) {
            try {
                if (distanceCmField != null) {
                    builder.setDistanceCm(distanceCmField.getInt(scanResult));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            try {
                if (distanceSdCmField != null) {
                    builder.setDistanceSdCm(distanceSdCmField.getInt(scanResult));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // channelWidth, the center frequencies and the Hotspot 2.0 fields exist on ScanResult only
        // from API 23. Below that the builder defaults of 0 and empty text stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Maps out-of-range widths to 0 here, because setChannelWidth throws for anything
            // outside 0..4.
            final int channelWidth = scanResult.channelWidth >= 0 && scanResult.channelWidth <= 4 ? scanResult.channelWidth : 0;
            builder.setCenterFreq0(scanResult.centerFreq0)
                    .setCenterFreq1(scanResult.centerFreq1)
                    .setChannelWidth(channelWidth)
                    .setOperatorFriendlyName(scanResult.operatorFriendlyName)
                    .setVenueName(scanResult.venueName)
                    .set80211mcResponder(scanResult.is80211mcResponder())
                    .setPasspointNetwork(scanResult.isPasspointNetwork());
        }
        return builder.build();
    }

    /**
     * Returns the first entry whose BSSID matches exactly, or null when bssid is null or nothing
     * matches. The list itself must not be null.
     */
    public static WifiAccessPoint findByBssid(final List<WifiAccessPoint> list, final String bssid) {
        if (bssid != null) {
            for (WifiAccessPoint ap : list) {
                if (ap.bssid.equals(bssid)) {
                    return ap;
                }
            }
        }
        return null;
    }

    /**
     * Creates WifiAccessPoint list from ScanResult list
     *
     * @param scanResults source scanResults list
     * @return ArrayList object that contains access points
     */
    static ArrayList<WifiAccessPoint> fromScanResults(final List<ScanResult> scanResults) {
        // A null input list gives an empty result rather than null.
        ArrayList<WifiAccessPoint> wifiAccessPoints = new ArrayList<>();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                wifiAccessPoints.add(fromScanResult(scanResult));
            }
        }
        return wifiAccessPoints;
    }

    /**
     * Sets frequency and channel
     *
     * @param frequency new frequency value
     */
    private void setChannel(final int frequency, final int centerFreq0, final int centerFreq1,
            int channelWidth) {
        // Band, center frequencies, width and channel details are recomputed only when the
        // frequency, a center frequency or the width changes.
        if (this.frequency != frequency || this.centerFreq0 != centerFreq0 || this.centerFreq1 != centerFreq1
                || this.channelWidth != channelWidth) {
            this.band = WifiChannels.bandForFrequency(frequency);
            this.frequency = frequency;
            this.centerFreq0 = centerFreq0;
            this.centerFreq1 = centerFreq1;
            this.channelWidth = channelWidth;
            this.channel = WifiChannels.channelForFrequency(this.frequency);
            // ScanChannel.fromAccessPoint reads this instance, so it must run after the fields
            // above are assigned.
            this.apDetails = ScanChannel.fromAccessPoint(this);
        }
    }

    /**
     * Sets AP capabilities
     *
     * @param capabilities AP capabilities
     */
    private void setCapabilities(final String capabilities) {
        // Parses into security only when the string changes, so repeated builds with the same
        // capabilities keep the earlier result.
        if (!this.capabilities.equals(capabilities)) {
            this.capabilities = capabilities;
            WifiSecurity.parseSecurityFlags(this.capabilities, this.security);
        }
    }

    /**
     * Rebuilds the cache when the flag changes, carrying over the existing entries.
     *
     * @param enabled new flag value
     */
    static void setCacheStatsEnabled(final boolean enabled) {
        // createCache reads the old cache field to carry entries over. The field must therefore be
        // reassigned only after createCache returns.
        if (enabled != statsEnabled) {
            cache = createCache(enabled);
            statsEnabled = enabled;
        }
    }

    /**
     * Tells whether two WifiAccessPoints share frequency, channel width and center frequencies
     *
     * @param s1 WifiAccessPoint (not null)
     * @param s2 WifiAccessPoint (not null)
     * @return true if both access points use the same channel settings
     * @throws NullPointerException if one of the parameter is null
     */
    public static boolean isSameNetwork(final WifiAccessPoint s1, final WifiAccessPoint s2) {
        // Compares channel settings only. BSSID and SSID are ignored, so two different access
        // points on the same channel count as the same network.
        return s1 == s2 ||
                (s1.getFrequency() == s2.getFrequency() &&
                        s1.getChannelWidth() == s2.getChannelWidth() &&
                        s1.getCenterFreq0() == s2.getCenterFreq0() &&
                        s1.getCenterFreq1() == s2.getCenterFreq1());
    }

    private static LoadingCache<String, WifiAccessPoint> createCache(final boolean enabled) {
        final CacheBuilder builder = CacheBuilder.newBuilder().weakValues();
        if (enabled) {
            builder.recordStats();
        }
        final LoadingCache newCache = builder.build(new CacheLoader<String, WifiAccessPoint>() {
            @Override
            public WifiAccessPoint load(final String key) {
                // Loader that creates a fresh instance for a BSSID key. Its other fields keep
                // their declared defaults until the Builder assigns them.
                return new WifiAccessPoint(key);
            }
        });
        // On the first call, from the static field initializer, the field is still null, so there
        // is nothing to carry over.
        if (WifiAccessPoint.cache != null) {
            newCache.putAll(WifiAccessPoint.cache.asMap());
        }
        return newCache;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. Builder checks apply here: frequency must be > 0, distances >= -1 and
     * width 0..4.
     */
    private static WifiAccessPoint fromParcel(final Parcel source) {
        return new Builder().setBssid(source.readString())
                .setSsid(source.readString())
                .setCapabilities(source.readString())
                .setFrequency(source.readInt())
                .setLevel(source.readInt())
                .setDistanceCm(source.readInt())
                .setDistanceSdCm(source.readInt())
                .setCenterFreq0(source.readInt())
                .setCenterFreq1(source.readInt())
                .setChannelWidth(source.readInt())
                .setOperatorFriendlyName(source.readString())
                .setVenueName(source.readString())
                .set80211mcResponder(source.readByte() == 1)
                .setPasspointNetwork(source.readByte() == 1)
                .build();
    }

    /**
     * Labels the 0..4 width codes that setChannelWidth accepts; any other value shows as "?".
     */
    private static String channelWidthName(final int channelWidth) {
        switch (channelWidth) {
            case 0:
                return "20 MHz";
            case 1:
                return "40 MHz";
            case 2:
                return "80 MHz";
            case 3:
                return "160 MHz";
            case 4:
                return "80+80 MHz";
            default:
                return "?";
        }
    }

    /* Retrieve the vendor associated with the MAC address. */
    public OuiDatabase.VendorInfo resolveVendor(final OuiDatabase ouiDatabase) {
        // Lookup happens at most once per instance after a success; the result, even null, is
        // reused.
        if (!vendorLookupDone) {
            try {
                vendorInfo = ouiDatabase.lookupVendor(bssid);
                vendorLookupDone = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return vendorInfo;
    }

    /**
     * Sets signal level, clamped to the range -100..0
     *
     * @param level signal level
     */
    public void setLevel(int level) {
        // Example: -120 becomes -100, 5 becomes 0, and -67 stays -67.
        level = Math.max(Math.min(level, 0), -100);

        this.level = level;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLevel() {
        return level;
    }

    int getCenterFreq0() {
        return centerFreq0;
    }

    int getCenterFreq1() {
        return centerFreq1;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    CharSequence getOperatorFriendlyName() {
        return operatorFriendlyName;
    }

    CharSequence getVenueName() {
        return venueName;
    }

    boolean is80211mcResponder() {
        return mcResponder;
    }

    boolean isPasspointNetwork() {
        return passpointNetwork;
    }

    public int getDistanceCm() {
        return distanceCm;
    }

    public int getDistanceSdCm() {
        return distanceSdCm;
    }

    public int getBand() {
        return band;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mBSSID", bssid)
                .add("mSSID", ssid)
                .add("mCapabilities", capabilities)
                .add("mFrequency", frequency)
                .add("mCenterFreq0", centerFreq0)
                .add("mCenterFreq1", centerFreq1)
                .add("mChannelWidth", channelWidthName(channelWidth))
                .add("mLevel", level)
                .add("mOperatorFriendlyName", operatorFriendlyName)
                .add("mVenueName", venueName)
                .add("80211mcResponder", mcResponder)
                .add("mPasspointNetwork", passpointNetwork)
                .add("mDistanceCm", distanceCm)
                .add("mDistanceSdCm", distanceSdCm)
                .toString();
    }

    /**
     * Field order must match fromParcel. CharSequences are written as plain strings, so any text
     * styling is dropped; booleans go out as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bssid);
        dest.writeString(ssid);
        dest.writeString(capabilities);
        dest.writeInt(frequency);
        dest.writeInt(level);
        dest.writeInt(distanceCm);
        dest.writeInt(distanceSdCm);
        dest.writeInt(centerFreq0);
        dest.writeInt(centerFreq1);
        dest.writeInt(channelWidth);
        dest.writeString(operatorFriendlyName.toString());
        dest.writeString(venueName.toString());
        dest.writeByte(mcResponder ? (byte) 1 : 0);
        dest.writeByte(passpointNetwork ? (byte) 1 : 0);
    }

    /**
     * Builder class for {@link WifiAccessPoint}.
     */
    public static class Builder {
        /**
         * APs MAC address
         */
        private String bssid;

        /**
         * APs SSID
         */
        private String ssid = "";

        /**
         * APs capabilities
         */
        private String capabilities = "";

        /**
         * Access point frequency
         */
        private int frequency = 0;

        /**
         * Access point signal level
         */
        private int level = -100;

        /**
         * Access point center frequency
         */
        private int centerFreq0 = 0;

        /**
         * Access point center frequency
         */
        private int centerFreq1 = 0;

        /**
         * Access point channel width
         */
        private int channelWidth = 0;

        /**
         * The <i>Operator Friendly Name</i> field from a Hotspot 2.0 AP beacon or probe response or
         * 802.11u GAS Operator Friendly Name frame
         */
        private CharSequence operatorFriendlyName = "";

        /**
         * The <i>Venue Name</i> field from a Hotspot 2.0 AP beacon or probe response or 802.11u GAS
         * Venue Name frame
         */
        private CharSequence venueName = "";

        /**
         * Indicates that AP is an 802.11mc responder
         */
        private boolean mcResponder;

        /**
         * Equals true if AP is advertised via Hotspot 2.0 Indication element in beacons or probe
         * responses
         */
        private boolean passpointNetwork;

        /**
         * Distance to the access point in centimeters
         */
        private int distanceCm = -1;

        /**
         * Standard deviation of distanceCm in centimeters
         */
        private int distanceSdCm = -1;

        /**
         * Sets frequency
         *
         * @param frequency new frequency value
         */
        public Builder setFrequency(final int frequency) {
            // A value of 0 or less is rejected here, so the frequency check in build() only
            // catches a builder where this was never called.
            Preconditions.checkArgument(frequency > 0, "frequency must > 0. frequency=%s", frequency);
            this.frequency = frequency;
            return this;
        }

        /**
         * Sets Operator Friendly Name
         *
         * @param operatorFriendlyName new Operator Friendly Name
         */
        Builder setOperatorFriendlyName(final CharSequence operatorFriendlyName) {
            // Null becomes an empty string, so the instance never holds a null name.
            this.operatorFriendlyName = operatorFriendlyName == null ? "" : operatorFriendlyName;
            return this;
        }

        /**
         * Sets BSSID
         *
         * @param bssid new BSSID value
         */
        public Builder setBssid(final String bssid) {
            // Null becomes an empty string, so build() fails on the BSSID only when this setter
            // was never called.
            this.bssid = bssid == null ? "" : bssid;
            return this;
        }

        /**
         * Sets 80211mcResponder flag
         *
         * @param mcResponder true if AP is 11-mc responder
         */
        Builder set80211mcResponder(final boolean mcResponder) {
            this.mcResponder = mcResponder;
            return this;
        }

        /**
         * setCapabilities and setChannel recompute only when a value differs from what the
         * instance already holds; every other field is assigned outright from the builder.
         */
        public WifiAccessPoint build() {
            Preconditions.checkState(bssid != null, "BSSID is not set");
            Preconditions.checkState(frequency != 0, "frequency is not set");
            final WifiAccessPoint ap = cache.getUnchecked(bssid);
            ap.ssid = ssid;
            ap.setCapabilities(capabilities);
            ap.setChannel(frequency, centerFreq0, centerFreq1, channelWidth);
            ap.level = level;
            ap.operatorFriendlyName = operatorFriendlyName;
            ap.venueName = venueName;
            ap.mcResponder = mcResponder;
            ap.passpointNetwork = passpointNetwork;
            ap.distanceCm = distanceCm;
            ap.distanceSdCm = distanceSdCm;
            return ap;
        }

        /**
         * Sets centerFreq0
         *
         * @param centerFreq0 New centerFreq0 value
         */
        Builder setCenterFreq0(final int centerFreq0) {
            // 0 is allowed and is the default; only negative values throw.
            Preconditions.checkArgument(centerFreq0 >= 0, "centerFreq0 must >= 0. centerFreq0=%s", centerFreq0);
            this.centerFreq0 = centerFreq0;
            return this;
        }

        /**
         * Sets Venue Name
         *
         * @param venueName new Venue Name
         */
        Builder setVenueName(final CharSequence venueName) {
            // Null becomes an empty string, so the instance never holds a null venue name.
            this.venueName = venueName == null ? "" : venueName;
            return this;
        }

        /**
         * Sets SSID
         *
         * @param ssid new SSID value
         */
        public Builder setSsid(final String ssid) {
            // Null becomes an empty string.
            this.ssid = ssid == null ? "" : ssid;
            return this;
        }

        /**
         * Sets PasspointNetwork flag
         *
         * @param passpointNetwork true if AP advertises via Hotspot 2.0 Indication
         */
        Builder setPasspointNetwork(final boolean passpointNetwork) {
            this.passpointNetwork = passpointNetwork;
            return this;
        }

        /**
         * Sets centerFreq1
         *
         * @param centerFreq1 New centerFreq1 value
         */
        Builder setCenterFreq1(final int centerFreq1) {
            // 0 is allowed and is the default; only negative values throw.
            Preconditions.checkArgument(centerFreq1 >= 0, "centerFreq1 must >= 0. centerFreq1=%s", centerFreq1);
            this.centerFreq1 = centerFreq1;
            return this;
        }

        /**
         * Sets capabilities
         *
         * @param capabilities new capabilities value
         */
        Builder setCapabilities(final String capabilities) {
            // Null becomes an empty string, so setCapabilities on the instance can call equals
            // without a null check.
            this.capabilities = capabilities == null ? "" : capabilities;
            return this;
        }

        /**
         * Sets channelWidth
         *
         * @param channelWidth New channelWidth value
         */
        Builder setChannelWidth(final int channelWidth) {
            // Accepted codes are 0..4, the same set that channelWidthName labels.
            Preconditions.checkArgument(channelWidth >= 0 && channelWidth <= 4, "Invalid channelWidth %s", channelWidth);
            this.channelWidth = channelWidth;
            return this;
        }

        /**
         * Sets signal level, clamped to the range -100..0
         *
         * @param level signal level
         */
        public Builder setLevel(int level) {
            // Example: -120 becomes -100 and 5 becomes 0.
            level = Math.max(Math.min(level, 0), -100);
            this.level = level;
            return this;
        }

        /**
         * Sets distance
         *
         * @param distanceCm New distance value
         */
        Builder setDistanceCm(final int distanceCm) {
            // -1 is the default and means no value; anything below -1 throws
            // IllegalArgumentException.
            Preconditions.checkArgument(distanceCm >= -1, "Invalid distanceCm %s", distanceCm);
            this.distanceCm = distanceCm;
            return this;
        }

        /**
         * Sets distanceSd
         *
         * @param distanceSdCm New distanceSd value
         */
        Builder setDistanceSdCm(final int distanceSdCm) {
            // -1 is the default and means no value; anything below -1 throws
            // IllegalArgumentException.
            Preconditions.checkArgument(distanceSdCm >= -1, "Invalid distanceSdCm %s", distanceSdCm);
            this.distanceSdCm = distanceSdCm;
            return this;
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                    .add("mBSSID", bssid)
                    .add("mSSID", ssid)
                    .add("mCapabilities", capabilities)
                    .add("mFrequency", frequency)
                    .add("mCenterFreq0", centerFreq0)
                    .add("mCenterFreq1", centerFreq1);
            helper.add("mChannelWidth", channelWidthName(channelWidth));
            helper.add("mLevel", level)
                    .add("mOperatorFriendlyName", operatorFriendlyName)
                    .add("mVenueName", venueName)
                    .add("80211mcResponder", mcResponder)
                    .add("mPasspointNetwork", passpointNetwork)
                    .add("mDistanceCm", distanceCm)
                    .add("mDistanceSdCm", distanceSdCm);
            return helper.toString();
        }
    }

    static {
        // Looks up the hidden ScanResult fields once by reflection. A missing field leaves null,
        // and fromScanResult then skips that value.
        Field cmField = null;
        Field sdCmField = null;
        try {
            cmField = ScanResult.class.getDeclaredField("mDistanceCm");
        } catch (NoSuchFieldException ignored) {
        }
        try {
            sdCmField = ScanResult.class.getDeclaredField("mDistanceSdCm");
        } catch (NoSuchFieldException ignored) {
        }
        distanceCmField = cmField;
        distanceSdCmField = sdCmField;
    }
}
