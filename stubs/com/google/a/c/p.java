// Stand-in for Guava's Range under the obfuscated name the code uses; hands on to the real Guava.
package com.google.a.c;

import com.google.common.collect.Range;

public final class p<C extends Comparable<?>> {
    private final Range<C> range;

    private p(Range<C> range) {
        this.range = range;
    }

    /** closed */
    public static <C extends Comparable<?>> p<C> a(C lower, C upper) {
        return new p<>(Range.closed(lower, upper));
    }

    /** encloses */
    public boolean a(p<C> other) {
        return range.encloses(other.range);
    }

    /** isConnected */
    public boolean b(p<C> other) {
        return range.isConnected(other.range);
    }

    /** span */
    public p<C> c(p<C> other) {
        return new p<>(range.span(other.range));
    }

    @Override
    public String toString() {
        return range.toString();
    }
}
