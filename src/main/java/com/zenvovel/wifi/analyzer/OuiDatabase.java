/*
 * Maps the first three octets of a MAC address to a vendor name read from a binary hash table in a
 * raw resource, caching results per MAC string. The constructor checks an eight-byte signature,
 * reads a timestamp and bucket count, then marks the stream at the bucket table. Every lookup
 * resets to that mark and skips forward, so all lookups share one stream position, byte buffer and
 * decoder and must not overlap. lookupVendor parses and caches, lookupEntry clears two flag bits,
 * and readRecord walks the bucket.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.io.ByteStreams;
import com.zenvovel.wifi.analyzer.pro.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;

public class OuiDatabase implements Closeable {
  public static final class VendorInfo {
    /**
     * Null when the OUI has no record; any line break of the stored record is already replaced by
     * a space.
     */
    public final String vendorName;
    /** Index of the line break in the stored record, or -1 if there is none */
    public final int separatorIndex;
    public final boolean isUniversal;
    public final boolean isUnicast;

    private VendorInfo(String vendorName, int separatorIndex, boolean isUniversal, boolean isUnicast) {
      this.vendorName = vendorName;
      this.separatorIndex = separatorIndex;
      this.isUniversal = isUniversal;
      this.isUnicast = isUnicast;
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "(%s)", vendorName);
    }
  }

  final long timestamp;
  private final int bucketCount;
  private final InputStream stream;
  private final byte[] buffer = new byte[255];
  /**
   * Little-endian view of the shared 255-byte buffer; each read helper fills the buffer from
   * offset 0, then sets position and limit to just the bytes read.
   */
  private final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
  private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

  private boolean statsEnabled = false;
  /**
   * Must stay below statsEnabled, because field initializers run in textual order and this one
   * reads it.
   */
  private Cache<String, VendorInfo> cache =
      createCache(statsEnabled, null);

  /**
   * A built Guava cache cannot switch stats recording, so toggling builds a new cache of at most
   * 255 entries and copies the old entries in; its counters start at zero.
   */
  private static Cache<String, VendorInfo> createCache(boolean statsEnabled, Cache<String, VendorInfo> oldCache) {
    CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder().maximumSize(255L);
    if (statsEnabled) {
      cacheBuilder.recordStats();
    }
    Cache<String, VendorInfo> newCache = cacheBuilder.build();
    if (oldCache != null) {
      newCache.putAll(oldCache.asMap());
    }
    return newCache;
  }

  OuiDatabase(Context context) throws IOException {
    stream = context.getResources().openRawResource(R.raw.ieee_oui);
    if (!readString(8).equals("ieee_oui"))
      throw new RuntimeException("Bad file signature");
    // Stored in seconds, kept in milliseconds.
    timestamp = 1000L * readLong();
    bucketCount = readUInt16();
    // The read limit is the byte count reported available here, so reset() can return after
    // skipping through the rest.
    stream.mark(stream.available());
  }

  private String readLengthPrefixedString() throws IOException {
    return readString(readByte());
  }

  private String readString(int length) throws IOException {
    ByteStreams.readFully(stream, buffer, 0, length);
    byteBuffer.position(0);
    byteBuffer.limit(length);
    return decoder.decode(byteBuffer).toString();
  }

  private int readUInt24() throws IOException {
    ByteStreams.readFully(stream, buffer, 0, 3);
    // Zeroing the fourth byte makes the little-endian int hold exactly the three stored bytes,
    // e.g. 10 20 30 gives 0x302010.
    buffer[3] = 0;
    byteBuffer.position(0);
    byteBuffer.limit(4);
    return byteBuffer.asIntBuffer().get();
  }

  private String readRecord(int oui) throws IOException {
    String record = null;

    // Example with 512 buckets: OUI 0x001A2B (6699) lands in bucket 43, whose 3-byte offset entry
    // starts 129 bytes past the mark.
    int bucket = oui % bucketCount;

    // seek stream back to the mark, the start of the bucket table
    stream.reset();

    // seek stream forward to the bucket's offset entry
    ByteStreams.skipFully(stream, bucket * 3);

    // find specified OUI in the bucket
    int recordOffset = readUInt24();
    // Offset 0 marks an empty bucket; otherwise it counts from just past the entry and leads to a
    // count byte and that many 6-byte pairs of OUI and name offset, each name offset counting from
    // just past its pair.
    if (recordOffset != 0) {
      ByteStreams.skipFully(stream, recordOffset);
      int count = readByte();
      for (int i = 0; i < count; ++i) {
        int entryOui = readUInt24();
        int nameOffset = readUInt24();
        if (entryOui == oui) {
          ByteStreams.skipFully(stream, nameOffset);
          record = readLengthPrefixedString();
          break;
        }
      }
    }
    return record;
  }

  private int readUInt16() throws IOException {
    ByteStreams.readFully(stream, buffer, 0, 2);
    byteBuffer.position(0);
    byteBuffer.limit(2);
    return byteBuffer.asCharBuffer().get();
  }

  private long readLong() throws IOException {
    ByteStreams.readFully(stream, buffer, 0, 8);
    byteBuffer.position(0);
    byteBuffer.limit(8);
    return byteBuffer.asLongBuffer().get();
  }

  private int readByte() throws IOException {
    ByteStreams.readFully(stream, buffer, 0, 1);
    // Unsigned: stored values 0..255, so a name of up to 255 bytes fits the buffer.
    return buffer[0] & 0xFF;
  }


  CacheStats getStats() {
    return cache.stats();
  }

  VendorInfo lookupEntry(int oui) throws IOException {
    // 0x020000 and 0x010000 are the two low bits of the first octet, the IEEE universal/local and
    // unicast/multicast flags; they are reported apart and cleared before lookup, so 0x021A2B is
    // looked up as 0x001A2B.
    boolean universal = (oui & 0x20000) == 0;
    boolean unicast = (oui & 0x10000) == 0;
    String record = readRecord(oui & ~0x30000);
    int separatorIndex = -1;
    if (record != null) {
      separatorIndex = record.indexOf('\n');
      if (separatorIndex >= 0) {
        record = record.substring(0, separatorIndex) + " " + record.substring(separatorIndex + 1);
      }
    }
    return new VendorInfo(record, separatorIndex, universal, unicast);
  }

  VendorInfo lookupVendor(String mac) throws IOException {
    VendorInfo info = cache.getIfPresent(mac);
    if (info == null) {
      if (mac.length() == 17 && mac.charAt(2) == ':' &&
          mac.charAt(5) == ':' && mac.charAt(8) == ':' &&
          mac.charAt(11) == ':' && mac.charAt(14) == ':') {
        // Example: "00:1a:2b:3c:4d:5e" gives "001a2b", parsed as 6699. Strings of another shape,
        // or with non-hex digits (NumberFormatException), yield null and are not cached.
        char[] oui = new char[] {
            mac.charAt(0), mac.charAt(1),
            mac.charAt(3), mac.charAt(4),
            mac.charAt(6), mac.charAt(7)
        };
        try {
          info = lookupEntry(Integer.valueOf(String.valueOf(oui), 16));
          cache.put(mac, info);
        } catch (NumberFormatException e) {
        }
      }
    }
    return info;
  }

  public void setCacheStatsEnabled(boolean statsEnabled) {
    if (this.statsEnabled != statsEnabled) {
      this.statsEnabled = statsEnabled;
      cache = createCache(this.statsEnabled, cache);
    }
  }

  @Override
  public void close() throws IOException {
    stream.close();
  }
}
