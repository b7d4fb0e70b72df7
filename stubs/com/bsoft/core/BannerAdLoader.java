/*
 * Stand-in for com.bsoft.core.BannerAdLoader of the maker's ad and promotion library (com.bsoft.core),
 * which is not served here. Only the members the app calls; no ad ever loads, so the container stays
 * empty.
 */
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAdLoader {
    private BannerAdLoader() {
    }

    /**
     * Starts a banner for the given container.
     */
    public static BannerAdLoader create(Context context, FrameLayout container) {
        return new BannerAdLoader();
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /**
     * No ad network is reachable, so nothing is added to the container.
     */
    public void load() {
    }
}
