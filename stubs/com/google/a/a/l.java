// Stand-in for Guava's Preconditions under the obfuscated name the code calls; hands on to the real Guava.
package com.google.a.a;

import com.google.common.base.Preconditions;

public final class l {
    private l() {
    }

    /** checkArgument */
    public static void a(boolean expression, Object errorMessage) {
        Preconditions.checkArgument(expression, errorMessage);
    }

    /** checkElementIndex */
    public static int a(int index, int size) {
        return Preconditions.checkElementIndex(index, size);
    }

    /** checkState */
    public static void b(boolean expression) {
        Preconditions.checkState(expression);
    }

    /** checkState */
    public static void b(boolean expression, Object errorMessage) {
        Preconditions.checkState(expression, errorMessage);
    }
}
