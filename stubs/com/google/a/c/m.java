// Stand-in for Guava's Lists.transform under the obfuscated names the code calls.
package com.google.a.c;

import com.google.common.collect.Lists;

import java.util.List;

public final class m {
    private m() {
    }

    /** transform */
    public static <F, T> List<T> a(List<F> fromList, final com.google.a.a.f<? super F, ? extends T> function) {
        return Lists.transform(fromList, function::a);
    }
}
