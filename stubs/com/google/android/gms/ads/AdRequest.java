// Stand-in for Google Mobile Ads' AdRequest (an ad service, not rebuilt): no ad is requested.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code an ad load reports when no ad is served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
