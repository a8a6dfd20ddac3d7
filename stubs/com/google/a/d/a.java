// Stand-in for Guava's ByteStreams under the obfuscated names the code calls; hands on to the real Guava.
package com.google.a.d;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

public final class a {
    private a() {
    }

    /** readFully */
    public static void a(InputStream in, byte[] b, int off, int len) throws IOException {
        ByteStreams.readFully(in, b, off, len);
    }

    /** skipFully */
    public static void a(InputStream in, long n) throws IOException {
        ByteStreams.skipFully(in, n);
    }
}
