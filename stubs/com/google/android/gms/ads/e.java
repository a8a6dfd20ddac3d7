// Stand-in for Google Mobile Ads' banner AdView (an ad service, not rebuilt): an empty view that
// serves no ad. Each load answers "no fill" through the listener's failure callback, posted to the
// main thread as a real load would be.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class e extends FrameLayout {
    private a_2 listener;

    public e(Context context) {
        super(context);
    }

    public void setAdSize(d_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(a_2 listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void a(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** resume */
    public void a() {
    }

    /** pause */
    public void b() {
    }

    /** destroy */
    public void c() {
        listener = null;
    }
}
