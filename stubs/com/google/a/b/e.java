// Stand-in for Guava's CacheStats under the obfuscated name; the code only prints it.
package com.google.a.b;

import com.google.common.cache.CacheStats;

public final class e {
    private final CacheStats stats;

    e(CacheStats stats) {
        this.stats = stats;
    }

    @Override
    public String toString() {
        return stats.toString();
    }
}
