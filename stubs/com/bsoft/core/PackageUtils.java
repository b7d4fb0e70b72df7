/*
 * Stand-in for com.bsoft.core.PackageUtils of the maker's ad and promotion library (com.bsoft.core),
 * which is not served here. Asks the real PackageManager.
 */
package com.bsoft.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    private PackageUtils() {
    }

    /**
     * True when the package is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
