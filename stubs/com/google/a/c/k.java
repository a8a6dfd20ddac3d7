// Stand-in for Guava's Iterables.filter under the obfuscated names the code calls.
package com.google.a.c;

import com.google.common.collect.Iterables;

public final class k {
    private k() {
    }

    /** filter */
    public static <T> Iterable<T> a(Iterable<T> unfiltered, final com.google.a.a.m<? super T> predicate) {
        return Iterables.filter(unfiltered, predicate::a);
    }
}
