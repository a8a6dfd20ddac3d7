/*
 * Holds static tables of Wi-Fi channels and scan frequencies for the 2.4 GHz and 5 GHz bands, plus
 * helpers that classify a frequency by band and map frequencies to channels. Channel tables are
 * ordered by center frequency, so lookups by frequency use a binary search whose comparator
 * matches a list element against an Integer key. Lookups by channel number scan linearly, because
 * channel numbers are not ordered and repeat across bands. Two ScanChannel lists are derived from
 * other lists during class initialization, so declaration order matters.
 */
package com.zenvovel.wifi.analyzer;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class WifiChannels {
  /**
   * Channel number, center frequency and width, the last two in MHz; equality and hashing use all
   * three fields.
   */
  public static class ChannelInfo {
    public final int channel;
    public final int frequency;
    public final int width;

    ChannelInfo(int channel, int frequency, int width) {
      this.channel = channel;
      this.frequency = frequency;
      this.width = width;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ChannelInfo) {
        ChannelInfo other = (ChannelInfo)obj;
        return this.channel == other.channel &&
            this.frequency == other.frequency &&
            this.width == other.width;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(this.channel, this.frequency, this.width);
    }
  }


  // sorted by frequency, searched with a binary search
  public static final List<ChannelInfo> channels2Ghz = Collections.unmodifiableList(Arrays.asList(
      new ChannelInfo(1, 2412, 22),
      new ChannelInfo(2, 2417, 22),
      new ChannelInfo(3, 2422, 22),
      new ChannelInfo(4, 2427, 22),
      new ChannelInfo(5, 2432, 22),
      new ChannelInfo(6, 2437, 22),
      new ChannelInfo(7, 2442, 22),
      new ChannelInfo(8, 2447, 22),
      new ChannelInfo(9, 2452, 22),
      new ChannelInfo(10, 2457, 22),
      new ChannelInfo(11, 2462, 22),
      new ChannelInfo(12, 2467, 22),
      new ChannelInfo(13, 2472, 22),
      new ChannelInfo(14, 2484, 22)
  ));

  // sorted by frequency, searched with a binary search
  public static final List<ChannelInfo> channels5Ghz = Collections.unmodifiableList(Arrays.asList(
      new ChannelInfo(183, 4915, 10),
      new ChannelInfo(184, 4920, 20),
      new ChannelInfo(185, 4925, 10),
      new ChannelInfo(187, 4935, 10),
      new ChannelInfo(188, 4940, 20),
      new ChannelInfo(189, 4945, 10),
      new ChannelInfo(192, 4960, 20),
      new ChannelInfo(196, 4980, 20),
      new ChannelInfo(7, 5035, 10),
      new ChannelInfo(8, 5040, 20),
      new ChannelInfo(9, 5045, 10),
      new ChannelInfo(11, 5055, 10),
      new ChannelInfo(12, 5060, 20),
      new ChannelInfo(16, 5080, 20),
      new ChannelInfo(34, 5170, 20),
      new ChannelInfo(36, 5180, 20),
      new ChannelInfo(38, 5190, 40),
      new ChannelInfo(40, 5200, 20),
      new ChannelInfo(42, 5210, 80),
      new ChannelInfo(44, 5220, 20),
      new ChannelInfo(46, 5230, 40),
      new ChannelInfo(48, 5240, 20),
      new ChannelInfo(50, 5250, 160),
      new ChannelInfo(52, 5260, 20),
      new ChannelInfo(54, 5270, 40),
      new ChannelInfo(56, 5280, 20),
      new ChannelInfo(58, 5290, 80),
      new ChannelInfo(60, 5300, 20),
      new ChannelInfo(62, 5310, 40),
      new ChannelInfo(64, 5320, 20),
      new ChannelInfo(100, 5500, 20),
      new ChannelInfo(102, 5510, 40),
      new ChannelInfo(104, 5520, 20),
      new ChannelInfo(106, 5530, 80),
      new ChannelInfo(108, 5540, 20),
      new ChannelInfo(110, 5550, 40),
      new ChannelInfo(112, 5560, 20),
      new ChannelInfo(114, 5570, 160),
      new ChannelInfo(116, 5580, 20),
      new ChannelInfo(118, 5590, 40),
      new ChannelInfo(120, 5600, 20),
      new ChannelInfo(122, 5610, 80),
      new ChannelInfo(124, 5620, 20),
      new ChannelInfo(126, 5630, 40),
      new ChannelInfo(128, 5640, 20),
      new ChannelInfo(132, 5660, 20),
      new ChannelInfo(134, 5670, 40),
      new ChannelInfo(136, 5680, 20),
      new ChannelInfo(138, 5690, 80),
      new ChannelInfo(140, 5700, 20),
      new ChannelInfo(142, 5710, 40),
      new ChannelInfo(144, 5720, 20),
      new ChannelInfo(149, 5745, 20),
      new ChannelInfo(151, 5755, 40),
      new ChannelInfo(153, 5765, 20),
      new ChannelInfo(155, 5775, 80),
      new ChannelInfo(157, 5785, 20),
      new ChannelInfo(159, 5795, 40),
      new ChannelInfo(161, 5805, 20),
      new ChannelInfo(165, 5825, 20)
  ));


  /**
   * Pairs each 2.4 GHz frequency from 2412 to 2472 with the frequencies 10 MHz (two channels) away
   * that stay in that span: the lowest four only upward, 2457 and above only downward, the middle
   * ones both ways; 2484 has no entry.
   */
  public static final List<ScanChannel> overlaps2Ghz = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(2412, 2422, 0, 1),
      new ScanChannel(2417, 2427, 0, 1),
      new ScanChannel(2422, 2432, 0, 1),
      new ScanChannel(2427, 2437, 0, 1),

      new ScanChannel(2432, 2442, 0, 1),
      new ScanChannel(2432, 2422, 0, 1),
      new ScanChannel(2437, 2447, 0, 1),
      new ScanChannel(2437, 2427, 0, 1),
      new ScanChannel(2442, 2452, 0, 1),
      new ScanChannel(2442, 2432, 0, 1),

      new ScanChannel(2447, 2457, 0, 1),
      new ScanChannel(2447, 2437, 0, 1),
      new ScanChannel(2452, 2462, 0, 1),
      new ScanChannel(2452, 2442, 0, 1),
      new ScanChannel(2457, 2447, 0, 1),
      new ScanChannel(2462, 2452, 0, 1),
      new ScanChannel(2467, 2457, 0, 1),
      new ScanChannel(2472, 2462, 0, 1)
  ));

  /**
   * Every width-20 frequency of channels5Ghz except 5170, ascending, with the other three
   * arguments 0.
   */
  public static final List<ScanChannel> frequencies5Ghz = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(4920, 0, 0, 0),
      new ScanChannel(4940, 0, 0, 0),
      new ScanChannel(4960, 0, 0, 0),
      new ScanChannel(4980, 0, 0, 0),
      new ScanChannel(5040, 0, 0, 0),
      new ScanChannel(5060, 0, 0, 0),
      new ScanChannel(5080, 0, 0, 0),
      new ScanChannel(5180, 0, 0, 0),
      new ScanChannel(5200, 0, 0, 0),
      new ScanChannel(5220, 0, 0, 0),
      new ScanChannel(5240, 0, 0, 0),
      new ScanChannel(5260, 0, 0, 0),
      new ScanChannel(5280, 0, 0, 0),
      new ScanChannel(5300, 0, 0, 0),
      new ScanChannel(5320, 0, 0, 0),
      new ScanChannel(5500, 0, 0, 0),
      new ScanChannel(5520, 0, 0, 0),
      new ScanChannel(5540, 0, 0, 0),
      new ScanChannel(5560, 0, 0, 0),
      new ScanChannel(5580, 0, 0, 0),
      new ScanChannel(5600, 0, 0, 0),
      new ScanChannel(5620, 0, 0, 0),
      new ScanChannel(5640, 0, 0, 0),
      new ScanChannel(5660, 0, 0, 0),
      new ScanChannel(5680, 0, 0, 0),
      new ScanChannel(5700, 0, 0, 0),
      new ScanChannel(5720, 0, 0, 0),
      new ScanChannel(5745, 0, 0, 0),
      new ScanChannel(5765, 0, 0, 0),
      new ScanChannel(5785, 0, 0, 0),
      new ScanChannel(5805, 0, 0, 0),
      new ScanChannel(5825, 0, 0, 0)
  ));


  /**
   * Each 20 MHz frequency from 5180 to 5805 paired with a neighbor 10 MHz away that channels5Ghz
   * lists with width 40, e.g. 5180 and 5200 both with 5190 (channel 38); the last argument is 1.
   */
  public static final List<ScanChannel> overlaps5Ghz20 = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(5180, 5190, 0, 1),
      new ScanChannel(5200, 5190, 0, 1),
      new ScanChannel(5220, 5230, 0, 1),
      new ScanChannel(5240, 5230, 0, 1),
      new ScanChannel(5260, 5270, 0, 1),
      new ScanChannel(5280, 5270, 0, 1),
      new ScanChannel(5300, 5310, 0, 1),
      new ScanChannel(5320, 5310, 0, 1),
      new ScanChannel(5500, 5510, 0, 1),
      new ScanChannel(5520, 5510, 0, 1),
      new ScanChannel(5540, 5550, 0, 1),
      new ScanChannel(5560, 5550, 0, 1),
      new ScanChannel(5580, 5590, 0, 1),
      new ScanChannel(5600, 5590, 0, 1),
      new ScanChannel(5620, 5630, 0, 1),
      new ScanChannel(5640, 5630, 0, 1),
      new ScanChannel(5660, 5670, 0, 1),
      new ScanChannel(5680, 5670, 0, 1),
      new ScanChannel(5700, 5710, 0, 1),
      new ScanChannel(5720, 5710, 0, 1),
      new ScanChannel(5745, 5755, 0, 1),
      new ScanChannel(5765, 5755, 0, 1),
      new ScanChannel(5785, 5795, 0, 1),
      new ScanChannel(5805, 5795, 0, 1)
  ));

  /**
   * The same frequencies, each paired with a center that channels5Ghz lists with width 80, four
   * per center: 5180 to 5240 share 5210 (channel 42); the last argument is 2.
   */
  public static final List<ScanChannel> overlaps5Ghz40 = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(5180, 5210, 0, 2),
      new ScanChannel(5200, 5210, 0, 2),
      new ScanChannel(5220, 5210, 0, 2),
      new ScanChannel(5240, 5210, 0, 2),
      new ScanChannel(5260, 5290, 0, 2),
      new ScanChannel(5280, 5290, 0, 2),
      new ScanChannel(5300, 5290, 0, 2),
      new ScanChannel(5320, 5290, 0, 2),
      new ScanChannel(5500, 5530, 0, 2),
      new ScanChannel(5520, 5530, 0, 2),
      new ScanChannel(5540, 5530, 0, 2),
      new ScanChannel(5560, 5530, 0, 2),
      new ScanChannel(5580, 5610, 0, 2),
      new ScanChannel(5600, 5610, 0, 2),
      new ScanChannel(5620, 5610, 0, 2),
      new ScanChannel(5640, 5610, 0, 2),
      new ScanChannel(5660, 5690, 0, 2),
      new ScanChannel(5680, 5690, 0, 2),
      new ScanChannel(5700, 5690, 0, 2),
      new ScanChannel(5720, 5690, 0, 2),
      new ScanChannel(5745, 5775, 0, 2),
      new ScanChannel(5765, 5775, 0, 2),
      new ScanChannel(5785, 5775, 0, 2),
      new ScanChannel(5805, 5775, 0, 2)
  ));

  /**
   * The 20 MHz frequencies of 5180–5320 and 5500–5640 paired with the width-160 centers 5250 and
   * 5570; 5660 and above have no entry.
   */
  public static final List<ScanChannel> overlaps5Ghz80 = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(5180, 5250, 0, 3),
      new ScanChannel(5200, 5250, 0, 3),
      new ScanChannel(5220, 5250, 0, 3),
      new ScanChannel(5240, 5250, 0, 3),
      new ScanChannel(5260, 5250, 0, 3),
      new ScanChannel(5280, 5250, 0, 3),
      new ScanChannel(5300, 5250, 0, 3),
      new ScanChannel(5320, 5250, 0, 3),
      new ScanChannel(5500, 5570, 0, 3),
      new ScanChannel(5520, 5570, 0, 3),
      new ScanChannel(5540, 5570, 0, 3),
      new ScanChannel(5560, 5570, 0, 3),
      new ScanChannel(5580, 5570, 0, 3),
      new ScanChannel(5600, 5570, 0, 3),
      new ScanChannel(5620, 5570, 0, 3),
      new ScanChannel(5640, 5570, 0, 3)
  ));

  /**
   * Same frequencies as overlaps5Ghz80, but carrying both width-160 centers: the one whose span
   * covers the frequency second, the other third.
   */
  static public final List<ScanChannel> overlaps5Ghz160 = Collections.unmodifiableList(Arrays.asList(
      new ScanChannel(5180, 5250, 5570, 4),
      new ScanChannel(5200, 5250, 5570, 4),
      new ScanChannel(5220, 5250, 5570, 4),
      new ScanChannel(5240, 5250, 5570, 4),
      new ScanChannel(5260, 5250, 5570, 4),
      new ScanChannel(5280, 5250, 5570, 4),
      new ScanChannel(5300, 5250, 5570, 4),
      new ScanChannel(5320, 5250, 5570, 4),

      new ScanChannel(5500, 5570, 5250, 4),
      new ScanChannel(5520, 5570, 5250, 4),
      new ScanChannel(5540, 5570, 5250, 4),
      new ScanChannel(5560, 5570, 5250, 4),

      new ScanChannel(5580, 5570, 5250, 4),
      new ScanChannel(5600, 5570, 5250, 4),
      new ScanChannel(5620, 5570, 5250, 4),
      new ScanChannel(5640, 5570, 5250, 4)
  ));

  /**
   * Concatenates the plain 5 GHz frequencies with the 20, 40 and 80 MHz pair lists, in that order,
   * leaving out the 160 list. The capacity is only a sizing hint, and these lists must be
   * initialized first because static initializers run in textual order.
   */
  private static final List<ScanChannel> allOverlaps = Collections.unmodifiableList(new ArrayList<ScanChannel>(
      channels5Ghz.size()
  ) {{
    addAll(frequencies5Ghz);
    addAll(overlaps5Ghz20);
    addAll(overlaps5Ghz40);
    addAll(overlaps5Ghz80);
  }});

  /**
   * One entry per channels2Ghz frequency, 2412 through 2484, other arguments 0; channels2Ghz must
   * be initialized before this line.
   */
  public static final List<ScanChannel> frequencies2Ghz = Collections.unmodifiableList(new ArrayList<ScanChannel>(channels2Ghz.size()) {{
    for (ChannelInfo info : channels2Ghz)
      add(new ScanChannel(info.frequency, 0, 0, 0));
  }});

  // 1 for the 2.4GHz band, 2 for the 5GHz band, 0 otherwise
  public static int bandForFrequency(int freq) {
    // Bounds are the outermost centers widened by half their width: 2412−11 and 2484+11 give
    // [2401, 2495) for band 1, 4915−5 and 5825+10 give [4910, 5835) for band 2. Example: 2495
    // returns 0, 4910 returns 2.
    if (freq >= channels2Ghz.get(0).frequency - channels2Ghz.get(0).width / 2 && freq < channels2Ghz.get(channels2Ghz.size() - 1).frequency + channels2Ghz.get(channels2Ghz.size() - 1).width / 2)
      return 1;
    if (freq >= channels5Ghz.get(0).frequency - channels5Ghz.get(0).width / 2 && freq < channels5Ghz.get(channels5Ghz.size() - 1).frequency + channels5Ghz.get(channels5Ghz.size() - 1).width / 2)
      return 2;
    return 0;
  }

  /**
   * Exact center frequencies only: 2437 finds channel 6, 2438 returns null. The list must be
   * sorted by frequency, or the binary search result is undefined.
   */
  public static ChannelInfo findByFrequency(List<ChannelInfo> channels, int frequency) {
    int index = indexOfFrequency(channels, frequency);
    return index >= 0 ? channels.get(index) : null;
  }

  /**
   * The 2.4 GHz list is searched first; 0 means neither list has that exact frequency. Channel
   * numbers repeat across bands, e.g. 2442 and 5035 both give 7.
   */
  static int channelForFrequency(int frequency) {
    ChannelInfo info = findByFrequency(channels2Ghz, frequency);
    if (info == null)
      info = findByFrequency(channels5Ghz, frequency);
    return info != null ? (info.channel) : 0;
  }

  /**
   * Linear scan returning the first match, since channels5Ghz is not ordered by channel number;
   * null when absent. The caller picks the band by passing the list, as channel 7 exists in both.
   */
  static ChannelInfo findByChannel(List<ChannelInfo> channels, int channel) {
    Iterator<ChannelInfo> iterator = channels.iterator();
    while (iterator.hasNext()) {
      ChannelInfo channelInfo = iterator.next();
      if (channelInfo.channel == channel) {
        return channelInfo;
      }
    }
    return null;
  }

  private static int indexOfFrequency(List<ChannelInfo> channels, final int freq) {
    // The index on an exact match, else a negative value derived from the insertion point.
    return Collections.binarySearch(channels, freq, frequencyComparator);
  }

  // compares a ChannelInfo's frequency with an Integer frequency key
  private static final Comparator frequencyComparator = new Comparator() {
    // Relies on binarySearch passing the list element first and the Integer key second; any other
    // argument order makes the casts throw ClassCastException.
    public int compare(Object a, Object b) {
      return ComparisonChain.start().compare(((ChannelInfo)a).frequency, ((Integer)b).intValue()).result();
    }
  };
}
