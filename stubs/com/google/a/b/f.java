// Stand-in for Guava's LoadingCache under the obfuscated names the code calls.
package com.google.a.b;

import com.google.common.cache.LoadingCache;

public class f<K, V> extends b<K, V> {
    f(LoadingCache<K, V> cache) {
        super(cache);
    }

    /** getUnchecked */
    public V c(K key) {
        return ((LoadingCache<K, V>) cache).getUnchecked(key);
    }
}
