// Stand-in for Guava's Function under the obfuscated name the code implements.
package com.google.a.a;

public interface f<F, T> {
    /** apply */
    T a(F input);
}
