// Stand-in for Guava's Cache under the obfuscated names the code calls; hands on to the real Guava.
package com.google.a.b;

import com.google.common.cache.Cache;

import java.util.Map;

public class b<K, V> {
    final Cache<K, V> cache;

    b(Cache<K, V> cache) {
        this.cache = cache;
    }

    /** stats */
    public e a() {
        return new e(cache.stats());
    }

    /** put */
    public void a(K key, V value) {
        cache.put(key, value);
    }

    /** putAll */
    public void a(Map<? extends K, ? extends V> map) {
        cache.putAll(map);
    }

    /** getIfPresent */
    public V b(Object key) {
        return cache.getIfPresent(key);
    }

    /** asMap */
    public Map<K, V> b() {
        return cache.asMap();
    }
}
