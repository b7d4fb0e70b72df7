/*
 * Stand-in for com.bsoft.core.f, the exit ad of the maker's ad and promotion library
 * (com.bsoft.core), which is not served here. Only the members the app calls; no ad ever loads, so
 * leaving runs the exit callback at once.
 */
package com.bsoft.core;

import android.app.Activity;

public class f {
    private final Runnable onExit;

    private f(Runnable onExit) {
        this.onExit = onExit;
    }

    /**
     * Called when the user leaves. With no exit ad to show, the exit callback runs now and false
     * tells the caller no ad is shown.
     */
    public boolean a() {
        onExit.run();
        return false;
    }

    /**
     * Builder of the exit ad: the activity, the ad unit id and the callback run on exit.
     */
    public static class a_2 {
        private final Runnable onExit;

        public a_2(Activity activity, String adUnitId, Runnable onExit) {
            this.onExit = onExit;
        }

        /**
         * A display option of the real library; it changes nothing here.
         */
        public a_2 a(boolean option) {
            return this;
        }

        /**
         * A display option of the real library; it changes nothing here.
         */
        public a_2 b(boolean option) {
            return this;
        }

        public f a() {
            return new f(onExit);
        }
    }
}
