// Stand-in for Guava's CacheLoader under the obfuscated name the code extends.
package com.google.a.b;

public abstract class d<K, V> {
    /** load */
    public abstract V a(K key);
}
