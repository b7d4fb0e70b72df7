/*
 * Stand-in for com.bsoft.core.d, the native ad of the maker's ad and promotion library
 * (com.bsoft.core), which is not served here. Only the members the app calls; no ad ever loads, so
 * the listener gets the failure call and the holder stays empty.
 */
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

public class d {
    /**
     * The error code passed to the listener: no ad to show.
     */
    private static final int ERROR_NO_FILL = 3;

    private b listener;

    private d() {
    }

    /**
     * Sets the listener told of the load result.
     */
    public void a(b listener) {
        this.listener = listener;
    }

    /**
     * Loads the ad. None ever loads, so the listener gets the failure call.
     */
    public void a() {
        if (listener != null) {
            listener.a(ERROR_NO_FILL);
        }
    }

    /**
     * Load result of a native ad.
     */
    public interface b {
        /**
         * The ad loaded.
         */
        void a();

        /**
         * The ad failed to load.
         */
        void a(int errorCode);
    }

    /**
     * Builder of the native ad: the holder, the ad layout and the ad unit id.
     */
    public static class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(FrameLayout holder) {
            return this;
        }

        public a_2 a(int layoutId) {
            return this;
        }

        public a_2 a(String adUnitId) {
            return this;
        }

        public d a() {
            return new d();
        }
    }
}
