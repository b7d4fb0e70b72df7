/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (AdMob), which is not
 * served here. Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * Error code of a request that got no ad.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // The builder sets nothing, so requests stay bare.
            return new AdRequest();
        }
    }
}
