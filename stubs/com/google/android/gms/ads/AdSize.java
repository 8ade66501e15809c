/*
 * Stand-in for the ad service's AdSize (stubs/): the app builds against it in place of the real
 * ad library, which is not rebuilt here. Holds the banner size in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
