// Stand-in for Guava's Ints under the obfuscated names the code calls; hands on to the real Guava.
package com.google.a.e;

import com.google.common.primitives.Ints;

public final class b {
    private b() {
    }

    /** indexOf */
    public static int a(int[] array, int target) {
        return Ints.indexOf(array, target);
    }
}
