// Stand-in for Guava's CacheBuilder under the obfuscated names the code calls; hands on to the real Guava.
package com.google.a.b;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

public final class c<K, V> {
    private final CacheBuilder<Object, Object> builder;

    private c(CacheBuilder<Object, Object> builder) {
        this.builder = builder;
    }

    /** newBuilder */
    public static c<Object, Object> a() {
        return new c<>(CacheBuilder.newBuilder());
    }

    /** maximumSize */
    public c<K, V> a(long size) {
        builder.maximumSize(size);
        return this;
    }

    /** weakValues */
    public c<K, V> i() {
        builder.weakValues();
        return this;
    }

    /** recordStats */
    public c<K, V> o() {
        builder.recordStats();
        return this;
    }

    /** build */
    public <K1 extends K, V1 extends V> b<K1, V1> q() {
        return new b<>(builder.<K1, V1>build());
    }

    /** build(CacheLoader) */
    public <K1 extends K, V1 extends V> f<K1, V1> a(final d<? super K1, V1> loader) {
        return new f<>(builder.build(new CacheLoader<K1, V1>() {
            @Override
            public V1 load(K1 key) {
                return loader.a(key);
            }
        }));
    }
}
