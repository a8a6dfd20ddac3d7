// Stand-in for Guava's ComparisonChain under the obfuscated names the code calls; hands on to the real Guava.
package com.google.a.c;

import com.google.common.collect.ComparisonChain;

public final class d {
    private final ComparisonChain chain;

    private d(ComparisonChain chain) {
        this.chain = chain;
    }

    /** start */
    public static d a() {
        return new d(ComparisonChain.start());
    }

    /** compare */
    public d a(int left, int right) {
        return new d(chain.compare(left, right));
    }

    /** result */
    public int b() {
        return chain.result();
    }
}
