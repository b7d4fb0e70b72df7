/*
 * Stand-in for com.bsoft.core.c, the full-screen ad of the maker's ad and promotion library
 * (com.bsoft.core), which is not served here. Only the members the app calls; no ad ever loads, so
 * showing does nothing.
 */
package com.bsoft.core;

import android.app.Activity;

public class c {
    private c() {
    }

    /**
     * Starts a full-screen ad for the activity.
     */
    public static c a(Activity activity) {
        return new c();
    }

    /**
     * Sets the ad unit id.
     */
    public c a(String adUnitId) {
        return this;
    }

    /**
     * A display option of the real library; it changes nothing here.
     */
    public c b(boolean option) {
        return this;
    }

    /**
     * Loads the ad; none ever loads.
     */
    public void a() {
    }

    /**
     * Shows the ad if one has loaded, which never happens.
     */
    public void b() {
    }
}
