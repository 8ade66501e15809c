package com.belnebex.imglivewp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Takes the place of Robolectric 4.18.1's own WallpaperManager shadow, whose methods name
 * android.app.wallpaper.WallpaperDescription, a class SDK 35 lacks, so that any use of
 * WallpaperManager there fails. Answers as a device with another wallpaper set would, or with the
 * info a test sets.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    static WallpaperInfo wallpaperInfo;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return wallpaperInfo;
    }

    @Resetter
    public static void reset() {
        wallpaperInfo = null;
    }
}
