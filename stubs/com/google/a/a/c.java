// Stand-in for Guava's Charsets under the obfuscated name the code calls.
package com.google.a.a;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class c {
    /** US_ASCII */
    public static final Charset a = StandardCharsets.US_ASCII;

    private c() {
    }
}
