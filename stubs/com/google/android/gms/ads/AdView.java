/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (AdMob), which is not served
 * here. Only the members the app calls; no ad ever loads, so loading reports a failure to the
 * listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad network is reachable, so the listener is told the request got no ad.
     */
    public void loadAd(AdRequest adRequest) {
        // Unlike AdMob, no ad size or unit id is required, and the failure comes synchronously.
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
