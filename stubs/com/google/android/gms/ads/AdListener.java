// Stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt): callbacks with no-op
// bodies that the code overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
