// Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not rebuilt): serves no ad. Each
// load answers "no fill" through the listener's failure callback, posted to the main thread, and
// show() does nothing because nothing was loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private a_2 listener;

    public h(Context context) {
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
    }

    /** loadAd */
    public void a(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** setAdListener */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** show */
    public void a() {
    }
}
