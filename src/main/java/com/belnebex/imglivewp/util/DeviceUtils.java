/*
 * Static helpers that read system bar heights from the platform's own dimension resources and
 * fetch this app's PackageInfo. Both bar heights go through one lookup by resource name in the
 * "android" package, which yields 0 where that name is absent.
 */
package com.belnebex.imglivewp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public final class DeviceUtils {

    /**
     * Not instantiable; every member is static.
     */
    private DeviceUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimensionPixelSize(context, "status_bar_height");
    }

    /**
     * The portrait flag chooses which of the two system dimension names is read.
     */
    public static int getNavigationBarHeight(Context context, boolean portrait) {
        return getSystemDimensionPixelSize(context,
                portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    /**
     * The system's own dimension of that name, or 0 when it has none.
     */
    private static int getSystemDimensionPixelSize(Context context, String name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and the check below turns that
        // into a height of 0.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * This app's package info, or null when it can't be had.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 requests only the basic package info; NameNotFoundException becomes null, so
            // callers must handle null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
