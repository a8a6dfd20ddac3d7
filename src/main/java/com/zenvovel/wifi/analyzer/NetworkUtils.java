package com.zenvovel.wifi.analyzer;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class NetworkUtils {

    /**
     * Runs "ip -f inet addr", finds "<ip>/<prefix>" and returns the mask in DhcpInfo byte order.
     * Returns 0 when the address is absent or on IOException.
     */
    private static int readNetmaskFromIp(final String ip) {
        try {
            final Process proc = new ProcessBuilder("ip", "-f", "inet", "addr").redirectErrorStream(true).start();
            try {
                final Reader reader = new InputStreamReader(proc.getInputStream(), Charsets.US_ASCII.newDecoder());
                final char[] buffer = new char[1024];
                final StringBuilder sb = new StringBuilder();
                int count;
                while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                    sb.append(buffer, 0, count);
                }
                final String output = sb.toString();
                final String marker = ip + "/";
                final int start = output.indexOf(marker);
                if (start != -1) {
                    int stop = start + marker.length();
                    // Find the end of the masks "word" in the output.
                    for (; stop < output.length(); stop++) {
                        char c = output.charAt(stop);
                        // The prefix ends at the first non-digit character.
                        if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5' && c != '6' && c != '7' && c != '8' && c != '9') {
                            break;
                        }
                    }
                    final String netmaskStr = output.substring(start + marker.length(), stop);
                    final int netmaskPrefix = Integer.parseInt(netmaskStr);
                    // Example: prefix 24 gives 0xFFFFFF00, swapped to 0x00FFFFFF, the
                    // lowest-byte-first layout DhcpInfo uses.
                    return swapEndian(0xFFFFFFFF << (32 - netmaskPrefix));
                }
            } finally { // Clean up the child process
                // Always destroys the child process, even when the read fails.
                proc.destroy();
            }
        } catch (final IOException ex) {
            Log.e(NetworkUtils.class.getSimpleName(), "Reading output of \"ip -f inet addr\"", ex);
        }
        return 0;
    }

    public static DhcpInfo fillNetmask(final WifiManager wifiManager) {
        final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Fills the mask only when DhcpInfo reports 0 but has an address.
        if (dhcpInfo != null && dhcpInfo.netmask == 0 && dhcpInfo.ipAddress != 0) {
            // Netmask missing, read it from the ip tool output
            dhcpInfo.netmask = readNetmaskFromIp(intToIp(dhcpInfo.ipAddress));
        }
        return dhcpInfo;
    }

    /**
     * Convert a IPv4 address from an integer to a byte array.
     *
     * @param v integer to use as the IP address
     * @return byte array version of the input
     */
    static byte[] intToBytes(final int v) {
        // Lowest byte first. Example: 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is
        // 192.168.0.1.
        return new byte[]{(byte) (v & 0xff), (byte) ((v & 0xff00) >> 8), (byte) ((v & 0xff0000) >> 16), (byte) ((v & 0xff000000) >> 24)};
    }

    /**
     * Convert a IPv4 address from an integer to a String.
     *
     * @param addr integer representing an IP address
     * @return Dotted-quad representation of the address
     */
    public static String intToIp(int addr) {
        final StringBuilder sb = new StringBuilder();

        final byte[] bytes = intToBytes(addr);
        for (int i = 0; i < 4; i++) {
            // Java bytes are signed, so 256 + b turns, for example, -64 back into 192.
            sb.append(bytes[i] >= 0 ? bytes[i] : 256 + bytes[i]).append(i < 3 ? '.' : "");
        }

        return sb.toString();
    }

    static int swapEndian(int v) {
        // Reverses byte order. Example: 0x11223344 becomes 0x44332211.
        return (v << 24 & 0xFF000000) | (v << 8 & 0x00FF0000) | (v >> 8 & 0x0000FF00) | (v >> 24 & 0x000000FF);
    }
}
