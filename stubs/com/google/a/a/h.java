// Stand-in for Guava's Objects under the obfuscated name the code calls; hands on to the real Guava.
package com.google.a.a;

import com.google.common.base.Objects;

public final class h {
    private h() {
    }

    /** hashCode */
    public static int a(Object... objects) {
        return Objects.hashCode(objects);
    }
}
