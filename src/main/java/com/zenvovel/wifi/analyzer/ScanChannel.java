/*
 * Describes one scanned Wi-Fi channel as a primary frequency plus one or two segments, each with a
 * center frequency and a shared width in MHz. The constructor turns a 0–4 width flag into a
 * segment count and width. The channel label and the toString output derive their numbers from
 * these fields through WifiChannels. equals, hashCode and the parcel form all use the same five
 * fields.
 */
package com.zenvovel.wifi.analyzer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class ScanChannel implements Parcelable {
	private final int segmentCount;
	private final int frequency;
	private final int centerFreq0;
	private final int centerFreq1;
	private int segmentWidth;
	
	/**
	 * Flags 1–4 require non-negative centers for each segment they use, any flag outside 0–4
	 * throws IllegalArgumentException, and freq must be positive.
	 */
	public ScanChannel(int freq, int freq0, int freq1, int channelWidth) {
		boolean is2GhzBand = (WifiChannels.bandForFrequency(freq) == 1);
		Preconditions.checkArgument(freq > 0, "frequency must > 0");
		frequency = freq;
		centerFreq0 = freq0;
		centerFreq1 = freq1;
		switch (channelWidth) {
			case 0:
				segmentCount = 1;
				// Flag 0 is a single segment whose width depends on the band: 22 in band 1, 20
				// elsewhere.
				segmentWidth = is2GhzBand ? 22 : 20;
				break;
			case 1:
				Preconditions.checkArgument(freq0 >= 0, "centerFreq0 must >= 0");
				segmentCount = 1;
				segmentWidth = 40;
				break;
			case 2:
				Preconditions.checkArgument(freq0 >= 0, "centerFreq0 must >= 0");
				segmentCount = 1;
				segmentWidth = 80;
				break;
			case 3:
				Preconditions.checkArgument(freq0 >= 0, "centerFreq0 must >= 0");
				segmentCount = 1;
				segmentWidth = 160;
				break;
			// Flag 4 is the only one with two segments; both are 80 wide, centered on freq0 and
			// freq1.
			case 4:
				Preconditions.checkArgument(freq0 >= 0, "centerFreq0 must >= 0");
				Preconditions.checkArgument(freq1 >= 0, "centerFreq1 must >= 0");
				segmentCount = 2;
				segmentWidth = 80;
				break;
			default:
				throw new IllegalArgumentException("Invalid channel width flag: " + channelWidth);
		}
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other corrupts every value.
	 */
	private ScanChannel(Parcel in) {
		segmentCount = in.readInt();
		frequency = in.readInt();
		centerFreq0 = in.readInt();
		centerFreq1 = in.readInt();
		this.segmentWidth = in.readInt();
	}
	
	public static ScanChannel fromAccessPoint(final WifiAccessPoint accessPoint) {
		final int freq0 = accessPoint.getCenterFreq0();
		// For a 40-wide channel whose freq0 sits 20 from the primary, freq0 is replaced by their
		// midpoint, e.g. primary 5180 with freq0 5200 becomes 5190.
		final int adjustedFreq0 = ((accessPoint.getChannelWidth() == 1) &&
			(Math.abs(freq0 - accessPoint.getFrequency()) == 20)) ?
				(freq0 + accessPoint.getFrequency()) / 2 : freq0;
		return new ScanChannel(accessPoint.getFrequency(), adjustedFreq0, accessPoint.getCenterFreq1(), accessPoint.getChannelWidth());
	}
	
	public int getSegmentCount() {
		return segmentCount;
	}
	
	public int getCenterFreq(int segment) {
		// A negative segment passes this test but matches no case, so it also reaches the
		// exception below.
		if (segment < segmentCount) {
			switch(segment) {
				case 0:
					// A zero freq0 falls back to the primary frequency, so segment 0 always has a
					// center.
					return centerFreq0 != 0 ? centerFreq0 : frequency;
				case 1:
					return centerFreq1;
			}
		}
		
		throw new IndexOutOfBoundsException(String.format(Locale.US, "index=%d count=%d", segment, segmentCount));
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	/**
	 * Every valid segment has the same width; checkElementIndex throws IndexOutOfBoundsException
	 * for a negative index or one at or past the count.
	 */
	public int getSegmentWidth(int segment) {
		Preconditions.checkElementIndex(segment, segmentCount);
		return segmentWidth;
	}
	
	public int getChannel() {
		return WifiChannels.channelForFrequency(frequency);
	}
	
	public ScanChannel withoutSegments() {
		// Flag 0 with zero centers gives one segment at the primary frequency, 22 or 20 wide by
		// band.
		return new ScanChannel(frequency, 0, 0, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns "?" when the primary frequency maps to channel 0; otherwise the primary channel
	 * number, with extra parts for 40-wide band-1 channels and for a second segment.
	 */
	public CharSequence getChannelLabel() {
		CharSequence channelLabel;
		StringBuilder sb = new StringBuilder();
		channelLabel = sb;
		int ch = WifiChannels.channelForFrequency(frequency);
		if (ch == 0) {
			channelLabel = "?";
		} else {
			sb.append(ch);
			
			// Show both channel numbers for a single 40 MHz segment in band 1
			if (WifiChannels.bandForFrequency(frequency) == 1
					&& getSegmentCount() == 1 && getSegmentWidth(0) == 40) {
				// Mirrors the primary frequency across the segment center, e.g. primary 2412 and
				// center 2422 give 2432.
				int otherFreq = getCenterFreq(0) * 2 - getFrequency();
				ch = WifiChannels.channelForFrequency(otherFreq);
				if (ch != 0) {
					sb.append("+").append(ch);
				}
			}
			
			// A second segment adds ",n" from centerFreq1, or ",?" when that frequency maps to
			// channel 0.
			if (segmentCount > 1) {
				sb.append(",");
				ch = WifiChannels.channelForFrequency(centerFreq1);
				if (ch != 0) {
					sb.append(ch);
				} else {
					sb.append("?");
				}
			}
		}
		return channelLabel;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScanChannel)) return false;
		ScanChannel s = (ScanChannel) o;
		return (this == s) || (
			(segmentCount == s.segmentCount)
			&& (frequency == s.frequency)
			&& (centerFreq0 == s.centerFreq0)
			&& (centerFreq1 == s.centerFreq1)
			&& (segmentWidth == s.segmentWidth)
		);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(segmentCount, frequency, centerFreq0, centerFreq1, segmentWidth);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.add("ChannelNumber", getChannelLabel())
		.add("mSegmentCount", segmentCount)
		.add("mFrequency", frequency)
		.add("mFreq0", centerFreq0)
		.add("mFreq1", centerFreq1)
		.add("mSegmentWidth", segmentWidth)
		.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(segmentCount);
		dest.writeInt(frequency);
		dest.writeInt(centerFreq0);
		dest.writeInt(centerFreq1);
		dest.writeInt(this.segmentWidth);
	}
	
	public static final Parcelable.Creator<ScanChannel> CREATOR = new Creator<ScanChannel>() {
		public ScanChannel createFromParcel(Parcel in) {
			return new ScanChannel(in);
		}

		public ScanChannel[] newArray(int size) {
			return new ScanChannel[size];
		}
	};
}
