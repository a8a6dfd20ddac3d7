// Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt): callbacks with no-op
// bodies under the obfuscated names the code overrides.
package com.google.android.gms.ads;

public abstract class a_2 {
    /** onAdLoaded */
    public void a() {
    }

    /** onAdFailedToLoad */
    public void a(int errorCode) {
    }

    /** onAdOpened */
    public void b() {
    }

    /** onAdLeftApplication */
    public void c() {
    }
}
