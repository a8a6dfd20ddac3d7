// Stand-in for Guava's Predicate under the obfuscated name the code implements.
package com.google.a.a;

public interface m<T> {
    /** apply */
    boolean a(T input);
}
