/*
 * Stand-in for com.bsoft.core.g, the promotion helper of the maker's ad and promotion library
 * (com.bsoft.core), which is not served here. Only the members the app calls: each opens a store
 * page.
 */
package com.bsoft.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class g {
    private g() {
    }

    /**
     * Our apps: opens the store page of this app, where the store lists the maker's other apps.
     * The context is taken from a fragment the manager holds.
     */
    public static void a(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            Context context = fragment.getContext();
            if (context != null) {
                openStore(context, context.getPackageName());
                return;
            }
        }
    }

    /**
     * Remove ads: opens the store page of the given package (the pro version).
     */
    public static void a(Activity activity, String packageName) {
        openStore(activity, packageName);
    }

    /**
     * Buy pro: opens the store page of the given package (the pro version).
     */
    public static void a(Activity activity, String packageName, int style) {
        openStore(activity, packageName);
    }

    /**
     * Opens the store app on the package, or its web page when no store app is installed.
     */
    private static void openStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
