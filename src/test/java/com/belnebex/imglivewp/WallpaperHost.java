/*
 * Drives one wallpaper engine through the lifecycle calls a test needs and keeps each frame it
 * draws in a single Bitmap that tests read pixels from. The constructor attaches the holder,
 * creates the engine and its surface, marks it visible and only then sizes the surface, so the
 * surface has the requested size by the time start returns. resize swaps in a new Bitmap before
 * telling the engine, setVisible writes the engine's own visibility fields before the callback,
 * and stop destroys the engine before the service.
 */
package com.belnebex.imglivewp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android wallpaper system's part, which Robolectric lacks: creates ImgLiveWallpaper and
 * its engine, hands the engine a surface backed by a Bitmap and reports it visible.
 */
final class WallpaperHost {

    final ImgLiveWallpaper service;
    final WallpaperService.Engine engine;
    final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    private WallpaperHost(int width, int height) {
        service = Robolectric.setupService(ImgLiveWallpaper.class);
        engine = service.onCreateEngine();
        // Set before onCreate so that the engine, whenever it reads its own holder field, gets
        // this Bitmap-backed holder.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mSurfaceHolder", holder);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        setVisible(true);
        resize(width, height);
    }

    static WallpaperHost start(int width, int height) {
        return new WallpaperHost(width, height);
    }

    Bitmap bitmap() {
        return holder.bitmap;
    }

    void resize(int width, int height) {
        // Each resize allocates a new Bitmap, so a Bitmap taken from bitmap() earlier keeps the
        // old size and the old frame.
        holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    void setVisible(boolean visible) {
        // Engine.isVisible reads mVisible; both flags are written before onVisibilityChanged so
        // the engine sees a matching state during the callback.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mVisible", visible);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    void stop() {
        engine.onDestroy();
        service.onDestroy();
    }

    static final class BitmapSurfaceHolder extends BaseSurfaceHolder {
        Bitmap bitmap;
        /**
         * isValid returning true lets drawing code that checks the surface carry on although no
         * native surface stands behind it.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock draws straight into the current bitmap, which is why unlockCanvasAndPost
            // below has nothing to do.
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
