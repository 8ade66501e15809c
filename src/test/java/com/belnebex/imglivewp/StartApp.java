package com.belnebex.imglivewp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start, outside the default test run (mvn test -Dtest=StartApp): launches
 * ImgLiveWpLaunchActivity as the launcher does and writes its window to a PNG, then starts
 * ImgLiveWallpaper as the wallpaper system would and writes what its engine drew to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ImgLiveWpLaunchActivity.class);
        ImgLiveWpLaunchActivity activity =
                Robolectric.buildActivity(ImgLiveWpLaunchActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File settingsPng = writePng(screen, "start-settings.png");

        WallpaperHost host = WallpaperHost.start(1080, 1920);
        File wallpaperPng = writePng(host.bitmap(), "start-wallpaper.png");

        System.out.println("settings screen: " + settingsPng.getAbsolutePath());
        System.out.println("wallpaper: " + wallpaperPng.getAbsolutePath());
    }

    private static File writePng(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
