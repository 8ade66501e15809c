package com.belnebex.imglivewp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric 4.18.1's own WallpaperManager shadow, whose methods name
 * android.app.wallpaper.WallpaperDescription, a class SDK 35 lacks, so that any use of
 * WallpaperManager there fails. Answers as a device with another wallpaper set would, or with the
 * info a test sets (a test that sets it clears it; Robolectric resets no shadow it did not bring).
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    static WallpaperInfo wallpaperInfo;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return wallpaperInfo;
    }
}
