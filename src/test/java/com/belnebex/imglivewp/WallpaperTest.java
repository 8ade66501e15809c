/*
 * End-to-end checks of ImgLiveWallpaper through WallpaperHost, plus the helpers WallpaperRulesTest
 * imports. store puts an image into a category via SettingsCategoryFragment.updateSingleImage with
 * a green border, so content can find the drawn image's bounds; px and showsError read the host's
 * surface and raw names the file the wallpaper decodes. The tests cover scaling and placement,
 * error bitmaps, orientation and lock changes, cropping with excluded bars, live settings changes
 * and the one-time migration of older settings and cache files.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.Categorized;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.ResizeMethod;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;
import com.belnebex.imglivewp.util.DeviceUtils;
import com.belnebex.imglivewp.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN;

    @Before
    public void setUp() {
        TestSupport.resetImageCache();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static ImageLiveWallpaperSettings settings() {
        // Each call reads the stored settings again rather than keeping an instance between steps.
        return ImageLiveWallpaperSettings.read(ctx());
    }

    /** Stores a w x h image (left half left, right half right) to cat as the settings screen does. */
    static Categorized store(SettingsCategory cat, int w, int h, int left, int right, ResizeMethod m)
            throws IOException {
        // writeImage takes the fill colour before the left-half colour, hence right then left; the
        // file is named after the category, so storing the same category again overwrites it.
        File f = TestSupport.writeImage(new File(ctx().getCacheDir(), cat + ".png"), w, h, right, left, false);
        Categorized c = Categorized.read(ctx(), cat);
        assertTrue(SettingsCategoryFragment.updateSingleImage(ctx(), c, Uri.fromFile(f)));
        c.setResizeMethod(ctx(), m);
        // Every stored image gets a green border, which is what content(..., GREEN) measures
        // against.
        c.setBorderColor(ctx(), GREEN);
        return c;
    }

    static void send(String action) {
        ctx().sendBroadcast(new Intent(action));
        // Idling the main looper runs the broadcast receivers before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static int px(WallpaperHost h, int x, int y) {
        return h.bitmap().getPixel(x, y);
    }

    /** Bounds of the pixels that are not the border colour. */
    static Rect content(Bitmap b, int border) {
        int w = b.getWidth();
        int[] p = new int[w * b.getHeight()];
        b.getPixels(p, 0, w, 0, 0, w, b.getHeight());
        // The start rect is inverted and so empty, and Rect.union replaces an empty rect with the
        // first pixel's; if every pixel is border, the result stays inverted, e.g. Rect(300, 400,
        // 0, 0) for a 300x400 surface.
        Rect r = new Rect(w, b.getHeight(), 0, 0);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                if (p[y * w + x] != border) {
                    r.union(x, y, x + 1, y + 1);
                }
            }
        }
        return r;
    }

    /** True when the surface is exactly the given error bitmap of its whole size. */
    static boolean showsError(WallpaperHost h, ImageUtils.ErrorStatus status) {
        Bitmap want = Bitmap.createBitmap(h.bitmap().getWidth(), h.bitmap().getHeight(), Bitmap.Config.ARGB_8888);
        // The error bitmap is drawn onto an ARGB_8888 copy first because Bitmap.sameAs also
        // compares configs, which could differ from the surface's.
        new Canvas(want).drawBitmap(ImageUtils.createErrorBitmap(ctx(), want.getWidth(), want.getHeight(), status, null), 0, 0, null);
        return want.sameAs(h.bitmap());
    }

    static File raw(SettingsCategory cat) {
        return ctx().getFileStreamPath(cat.getRawCacheFileName(ctx()));
    }

    /** The chosen portrait image is drawn scaled by its resize method, centred, border around it. */
    @Test
    public void drawsChosenImage() throws IOException {
        store(SettingsCategory.PORTRAIT, 400, 200, RED, BLUE, ResizeMethod.WIDTH);
        WallpaperHost h = WallpaperHost.start(300, 400);
        // 400x200 under WIDTH scales to 300x150 and is centred at (400-150)/2=125.
        assertEquals(new Rect(0, 125, 300, 275), content(h.bitmap(), GREEN));
        assertEquals(RED, px(h, 10, 200));
        assertEquals(BLUE, px(h, 290, 200));
        assertEquals(GREEN, px(h, 150, 10));
    }

    /** No image gives the "not selected" error bitmap, a non-image raw file the illegal-image one. */
    @Test
    public void errorBitmaps() throws IOException {
        WallpaperHost h = WallpaperHost.start(300, 400);
        // No image has been stored yet, so the surface is the not-selected bitmap.
        assertTrue(showsError(h, ImageUtils.ErrorStatus.NOT_SELECTED));
        h.stop();
        store(SettingsCategory.PORTRAIT, 300, 400, RED, RED, ResizeMethod.HEIGHT);
        try (FileOutputStream out = new FileOutputStream(raw(SettingsCategory.PORTRAIT))) {
            out.write("not an image".getBytes());
        }
        h = WallpaperHost.start(300, 400);
        assertTrue(showsError(h, ImageUtils.ErrorStatus.ILLEGAL_IMAGE));
        // The two error bitmaps differ, so the previous check really tells them apart.
        assertFalse(showsError(h, ImageUtils.ErrorStatus.NOT_SELECTED));
    }

    /** Landscape surface shows LANDSCAPE, SCREEN_OFF the lock category, USER_PRESENT goes back. */
    @Test
    public void followsOrientationAndLock() throws IOException {
        store(SettingsCategory.PORTRAIT, 300, 400, RED, RED, ResizeMethod.HEIGHT);
        store(SettingsCategory.LANDSCAPE, 400, 300, BLUE, BLUE, ResizeMethod.HEIGHT);
        store(SettingsCategory.LOCK_LANDSCAPE, 400, 300, Color.CYAN, Color.CYAN, ResizeMethod.HEIGHT);
        settings().setCategoryEnabled(ctx(), SettingsCategory.LANDSCAPE, true);
        settings().setCategoryEnabled(ctx(), SettingsCategory.LOCK_LANDSCAPE, true);
        WallpaperHost h = WallpaperHost.start(300, 400);
        assertEquals(RED, px(h, 150, 200));
        // The same engine switches to LANDSCAPE on a size change, without a restart.
        h.resize(400, 300);
        assertEquals(BLUE, px(h, 200, 150));
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(Color.CYAN, px(h, 200, 150));
        send(Intent.ACTION_USER_PRESENT);
        assertEquals(BLUE, px(h, 200, 150));
    }

    /** Crop values cut the image; excluded status and navigation bars shrink the area. */
    @Test
    public void cropsAndExcludesBars() throws IOException {
        Categorized c = store(SettingsCategory.PORTRAIT, 400, 200, RED, BLUE, ResizeMethod.HEIGHT);
        c.setEnableCropping(ctx(), true);
        // The crop leaves a 200x200 square of the blue right half, as the BLUE pixel near its
        // top-left shows; HEIGHT scales it to the height left between the bars.
        c.setCroppingValues(ctx(), new int[] {0, 200, 0, 0});
        settings().setExcludeStatusBar(ctx(), true);
        settings().setExcludeNavigationBar(ctx(), true);
        int sb = DeviceUtils.getStatusBarHeight(ctx());
        int nb = DeviceUtils.getNavigationBarHeight(ctx(), true);
        // Both bars must have a height, or excluding them would change nothing.
        assertTrue(sb > 0 && nb > 0);
        WallpaperHost h = WallpaperHost.start(460, 500);
        // With bars of, say, 50 and 100 pixels, side is 350 and x is (460-350)/2=55, so the square
        // spans 55..405 across and 50..400 down.
        int side = 500 - sb - nb;
        int x = (460 - side) / 2;
        assertEquals(new Rect(x, sb, x + side, sb + side), content(h.bitmap(), GREEN));
        assertEquals(BLUE, px(h, x + 2, sb + 2));
    }

    /** A change sent by CommandNotify.Sender redraws the running wallpaper while visible. */
    @Test
    public void settingsChangeReachesEngine() throws IOException {
        Categorized c = store(SettingsCategory.PORTRAIT, 300, 200, RED, RED, ResizeMethod.WIDTH);
        WallpaperHost h = WallpaperHost.start(300, 400);
        // 300x200 under WIDTH is drawn at rows 100..300, so y 10 is border.
        assertEquals(GREEN, px(h, 150, 10));
        c.setBorderColor(ctx(), BLUE);
        h.setVisible(false);
        CommandNotify.Sender.notifyCommand(ctx());
        // A notification while hidden leaves the frame unchanged; the new border appears only once
        // shown again.
        assertEquals(GREEN, px(h, 150, 10));
        h.setVisible(true);
        assertEquals(BLUE, px(h, 150, 10));
        store(SettingsCategory.PORTRAIT, 300, 200, Color.YELLOW, Color.YELLOW, ResizeMethod.WIDTH);
        CommandNotify.Sender.notifyCommand(ctx());
        assertEquals(Color.YELLOW, px(h, 150, 200));
        // store sets the border back to GREEN, so the new image and the green border both arrive
        // with this notification.
        assertEquals(GREEN, px(h, 150, 10));
    }

    static SharedPreferences.Editor oldPrefs() {
        return ctx().getSharedPreferences("com.belnebex.imglivewp.prefs", 0).edit();
    }

    /**
     * Old cache files live in the app's files directory; colours go to writeImage in the same
     * right-then-left order as store.
     */
    static File oldCache(String name, int w, int h, int left, int right) throws IOException {
        return TestSupport.writeImage(ctx().getFileStreamPath(name), w, h, right, left, false);
    }

    /** The older version's settings and cache files become the new settings once, at service start. */
    @Test
    public void migratesOlderVersion() throws IOException {
        File p = oldCache("portrait.cache", 200, 100, RED, BLUE);
        File l = oldCache("landscape.cache", 40, 20, BLUE, BLUE);
        File k = oldCache("lock.cache", 20, 40, RED, RED);
        oldPrefs().putString("key_image_file", "p.png").putInt("key_border_color", GREEN)
                .putString("key_land_image_file", "l.png").putInt("key_border_color_landscape", BLUE)
                .putBoolean("resize_to_width_land", true)
                .putString("key_lock_image_file", "k.png").putInt("key_border_color_lock", Color.YELLOW)
                .putBoolean("exclude_status_bar", true).putBoolean("low_reso", true)
                .putBoolean("use_16bit", true).commit();
        ctx().getSharedPreferences("com.belnebex.imglivewp.private_prefs", 0).edit()
                .putInt("PORTRAIT_orientation", 90).commit();
        WallpaperHost h = WallpaperHost.start(300, 400);
        ImageLiveWallpaperSettings s = settings();
        Categorized c = s.getCategorizedSetting(SettingsCategory.PORTRAIT);
        assertEquals("p.png", c.imageUri);
        // The orientation comes from the older private preferences key, and the size from the old
        // portrait.cache.
        assertEquals(90, c.imageOrientation);
        assertEquals(new Point(200, 100), c.imageSize);
        // Portrait had no resize-to-width flag and so becomes HEIGHT; landscape had it and becomes
        // WIDTH.
        assertEquals(ResizeMethod.HEIGHT, c.resizeMethod);
        c = s.getCategorizedSetting(SettingsCategory.LANDSCAPE);
        assertEquals("l.png", c.imageUri);
        assertEquals(BLUE, c.borderColor);
        assertEquals(ResizeMethod.WIDTH, c.resizeMethod);
        assertEquals(Color.YELLOW, s.getCategorizedSetting(SettingsCategory.LOCK_PORTRAIT).borderColor);
        assertTrue(s.hasCategorizedSetting(SettingsCategory.LANDSCAPE));
        assertTrue(s.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT));
        assertTrue(s.excludeStatusBar && s.useLowReso && s.use16BitColor);
        assertFalse(p.exists() || l.exists() || k.exists());
        // The old lock settings and lock.cache become LOCK_PORTRAIT, whose raw file now exists
        // while every old cache file is gone.
        assertTrue(raw(SettingsCategory.LOCK_PORTRAIT).exists());
        // Turned 90 degrees the 200x100 picture stands 100x200 with its red half on top; HEIGHT
        // scales it to 200x400 centred at x 50..250, so y 100 is red, y 350 blue and x 10 border.
        assertEquals(RED, px(h, 150, 100));
        assertEquals(BLUE, px(h, 150, 350));
        assertEquals(GREEN, px(h, 10, 200));
        h.stop();
        oldCache("portrait.cache", 20, 20, RED, RED);
        oldPrefs().putInt("key_border_color", BLUE).commit();
        WallpaperHost.start(300, 400);
        // Migration runs once: a new old-style cache file and border value are left alone, and
        // PORTRAIT keeps its green border.
        assertTrue(p.exists());
        assertEquals(GREEN, settings().getCategorizedSetting(SettingsCategory.PORTRAIT).borderColor);
    }
}
