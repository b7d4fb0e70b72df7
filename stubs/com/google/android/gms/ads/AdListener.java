/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (AdMob), which is not
 * served here. Only the members the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The ad failed to load.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * The ad loaded.
     */
    public void onAdLoaded() {
    }
}
