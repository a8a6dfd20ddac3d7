// Stand-in for Google Mobile Ads' AdSize (an ad service, not rebuilt).
package com.google.android.gms.ads;

public final class d_2 {
    /** SMART_BANNER */
    public static final d_2 g = new d_2();

    private d_2() {
    }
}
