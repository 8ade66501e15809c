/*
 * Pins down the wallpaper's drawing and caching rules by storing images and settings through
 * WallpaperTest's helpers, starting a WallpaperHost and reading back surface pixels, cache
 * preferences and cache files. The @Before step gives each test a new ImageCache instance. Covered
 * here: resize-method geometry, category choice by orientation and lock, settings-change
 * notifications including a counter restart, low-resolution and 16-bit decoding with bitmap
 * release, the disk cache with its slots and key, and migration when an old cache file is missing.
 */
package com.belnebex.imglivewp;

import static com.belnebex.imglivewp.WallpaperTest.BLUE;
import static com.belnebex.imglivewp.WallpaperTest.GREEN;
import static com.belnebex.imglivewp.WallpaperTest.RED;
import static com.belnebex.imglivewp.WallpaperTest.content;
import static com.belnebex.imglivewp.WallpaperTest.ctx;
import static com.belnebex.imglivewp.WallpaperTest.px;
import static com.belnebex.imglivewp.WallpaperTest.raw;
import static com.belnebex.imglivewp.WallpaperTest.send;
import static com.belnebex.imglivewp.WallpaperTest.settings;
import static com.belnebex.imglivewp.WallpaperTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.ResizeMethod;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRulesTest {

    @Before
    public void setUp() {
        TestSupport.resetImageCache();
    }

    /**
     * Stores a w x h red/blue image with a green border under method m, draws it on a 300x400
     * surface and returns the bounds of the non-green pixels; stopping the host lets the next call
     * start a new engine.
     */
    private static Rect drawn(int w, int h, ResizeMethod m) throws IOException {
        store(SettingsCategory.PORTRAIT, w, h, RED, BLUE, m);
        WallpaperHost host = WallpaperHost.start(300, 400);
        Rect r = content(host.bitmap(), GREEN);
        host.stop();
        return r;
    }

    /** Rule: each resize method's size and placement on a 300x400 surface, never past the screen. */
    @Test
    public void resizeMethods() throws IOException {
        // For a 400x200 image on 300x400: HEIGHT scales to 800x400, held to the full surface;
        // WIDTH scales to 300x150 centred at y=(400-150)/2=125, the band 125..275; ENTIRE fits the
        // whole image, here the same band; NO_BORDERS covers the surface.
        Rect full = new Rect(0, 0, 300, 400);
        Rect band = new Rect(0, 125, 300, 275);
        Rect column = new Rect(100, 0, 200, 400);
        assertEquals(full, drawn(400, 200, ResizeMethod.HEIGHT));
        assertEquals(band, drawn(400, 200, ResizeMethod.WIDTH));
        assertEquals(band, drawn(400, 200, ResizeMethod.ENTIRE));
        assertEquals(full, drawn(400, 200, ResizeMethod.NO_BORDERS));
        // For a 100x400 image: HEIGHT keeps 100x400 centred at x=(300-100)/2=100, the column
        // 100..200; WIDTH scales to 300x1200, full; ENTIRE fits to the same column; NO_BORDERS is
        // full.
        assertEquals(column, drawn(100, 400, ResizeMethod.HEIGHT));
        assertEquals(full, drawn(100, 400, ResizeMethod.WIDTH));
        assertEquals(column, drawn(100, 400, ResizeMethod.ENTIRE));
        assertEquals(full, drawn(100, 400, ResizeMethod.NO_BORDERS));
        store(SettingsCategory.PORTRAIT, 400, 200, RED, BLUE, ResizeMethod.HEIGHT);
        WallpaperHost host = WallpaperHost.start(300, 400);
        // The 800-wide scaled image starts at x=(300-800)/2=-250, so surface x 140 maps to image x
        // (140+250)/2=195, in the red left half, and x 160 to 205, in the blue half: the crop is
        // centred.
        assertEquals(RED, px(host, 140, 200));
        assertEquals(BLUE, px(host, 160, 200));
        host.stop();

        // 701 wide is decoded at sample size 2, then shrunk: full width, its 35-pixel left stripe shown
        store(SettingsCategory.PORTRAIT, 701, 300, BLUE, BLUE, ResizeMethod.WIDTH);
        Bitmap stripe = Bitmap.createBitmap(701, 300, Bitmap.Config.ARGB_8888);
        stripe.eraseColor(BLUE);
        Canvas canvas = new Canvas(stripe);
        canvas.clipRect(0, 0, 35, 300);
        canvas.drawColor(RED);
        // The raw file is overwritten after store, so the wallpaper decodes this striped picture
        // and not the plain blue one store wrote.
        try (FileOutputStream out = new FileOutputStream(raw(SettingsCategory.PORTRAIT))) {
            stripe.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host = WallpaperHost.start(300, 400);
        // Width 300 gives 300*300/701, about 128.4, rows, taken as 128 and centred at
        // (400-128)/2=136; the 35-pixel stripe becomes about 15 pixels wide, so x 5 is red and x
        // 25 blue.
        assertEquals(new Rect(0, 136, 300, 264), content(host.bitmap(), GREEN));
        assertEquals(RED, px(host, 5, 200));
        assertEquals(BLUE, px(host, 25, 200));
    }

    /**
     * Starts a w x h wallpaper, optionally broadcasts SCREEN_OFF to put it in the lock state, and
     * returns the centre pixel; with NO_BORDERS and one-colour images that pixel names the
     * category drawn.
     */
    private static int shown(int w, int h, boolean locked) {
        WallpaperHost host = WallpaperHost.start(w, h);
        if (locked) {
            send(Intent.ACTION_SCREEN_OFF);
        }
        int c = px(host, w / 2, h / 2);
        host.stop();
        return c;
    }

    private static void enable(SettingsCategory cat, boolean on) {
        settings().setCategoryEnabled(ctx(), cat, on);
    }

    /** Rule: determineCurrentCategory's fallbacks for orientation and lock. */
    @Test
    public void categoryFallbacks() throws IOException {
        // Colours are indexed by ordinal; the assertions below read them as PORTRAIT red,
        // LANDSCAPE blue, LOCK_PORTRAIT yellow and LOCK_LANDSCAPE cyan.
        int[] colors = {RED, BLUE, Color.YELLOW, Color.CYAN};
        for (SettingsCategory cat : SettingsCategory.VALUES) {
            int c = colors[cat.ordinal()];
            store(cat, 40, 40, c, c, ResizeMethod.NO_BORDERS);
            enable(cat, true);
        }
        assertEquals(RED, shown(300, 400, false));
        assertEquals(Color.YELLOW, shown(300, 400, true));
        assertEquals(BLUE, shown(400, 300, false));
        assertEquals(Color.CYAN, shown(400, 300, true));
        // The steps that follow trace the fallbacks: locked landscape without LOCK_LANDSCAPE uses
        // LOCK_PORTRAIT, and without that too LANDSCAPE; unlocked landscape without LANDSCAPE uses
        // PORTRAIT; a locked portrait screen with LOCK_PORTRAIT off shows PORTRAIT although
        // LOCK_LANDSCAPE is on.
        enable(SettingsCategory.LOCK_LANDSCAPE, false);
        assertEquals(Color.YELLOW, shown(400, 300, true));
        enable(SettingsCategory.LOCK_PORTRAIT, false);
        assertEquals(BLUE, shown(400, 300, true));
        enable(SettingsCategory.LANDSCAPE, false);
        assertEquals(RED, shown(400, 300, false));
        enable(SettingsCategory.LOCK_LANDSCAPE, true);
        assertEquals(RED, shown(300, 400, true));
        ShadowKeyguardManager keyguard = shadowOf(ctx().getSystemService(KeyguardManager.class));
        // With the keyguard in restricted input mode the screen counts as locked without any
        // SCREEN_OFF, so an unlocked-looking landscape start shows LOCK_LANDSCAPE.
        keyguard.setinRestrictedInputMode(true);
        assertEquals(Color.CYAN, shown(400, 300, false));
        WallpaperHost host = WallpaperHost.start(400, 300);
        send(Intent.ACTION_SCREEN_OFF);
        // While the keyguard still reports locked, a hide and show keeps the lock category.
        host.setVisible(false);
        host.setVisible(true);
        assertEquals(Color.CYAN, px(host, 200, 150));
        // No USER_PRESENT is sent; after the keyguard clears, a hide and show is enough to leave
        // the lock category, and with LANDSCAPE still off the landscape surface shows PORTRAIT.
        keyguard.setinRestrictedInputMode(false);
        host.setVisible(false);
        host.setVisible(true);
        assertEquals(RED, px(host, 200, 150));
    }

    /** Rule: a settings change re-picks the category of the running wallpaper, also after a restart. */
    @Test
    public void settingsChangeRepicksCategory() throws IOException {
        store(SettingsCategory.PORTRAIT, 40, 40, RED, RED, ResizeMethod.NO_BORDERS);
        store(SettingsCategory.LANDSCAPE, 40, 40, BLUE, BLUE, ResizeMethod.NO_BORDERS);
        WallpaperHost host = WallpaperHost.start(400, 300);
        // The surface is landscape, but LANDSCAPE is not enabled yet, so PORTRAIT is drawn.
        assertEquals(RED, px(host, 200, 150));
        enable(SettingsCategory.LANDSCAPE, true);
        CommandNotify.Sender.notifyCommand(ctx());
        assertEquals(BLUE, px(host, 200, 150));
        enable(SettingsCategory.LANDSCAPE, false);
        CommandNotify.Sender.notifyCommand(ctx());
        assertEquals(RED, px(host, 200, 150));
        // a new process counts from 0 again while the stored sequence is kept
        ReflectionHelpers.setStaticField(CommandNotify.Sender.class, "commandSeq", 0);
        // A stored sequence of 1 ahead of the reset counter 0 stands for a restarted process; the
        // BLUE check below shows the next notifyCommand is still acted on.
        ctx().getSharedPreferences("command_notification", 0).edit().putInt("command_seq", 1).commit();
        enable(SettingsCategory.LANDSCAPE, true);
        CommandNotify.Sender.notifyCommand(ctx());
        assertEquals(BLUE, px(host, 200, 150));
    }

    /**
     * The image_cache preferences hold key strings as values (cache_key_0 and on), so finding the
     * string means some slot holds that entry.
     */
    private static boolean cacheHas(String key) {
        return ctx().getSharedPreferences("image_cache", 0).getAll().containsValue(key);
    }

    /**
     * Builds the string of an uncropped key for the current portrait image with the given target
     * size and flags, for comparing with what the engine stored.
     */
    private static String key(int w, int h, boolean use16, boolean lowReso) {
        String uri = settings().getCategorizedSetting(SettingsCategory.PORTRAIT).imageUri;
        return new ImageCache.CacheKey(uri, false, null, w, h, use16, lowReso).toString();
    }

    /**
     * Follows private fields from the engine to its controller's DrawingInfo; a null drawingBitmap
     * means the engine kept no bitmap after drawing.
     */
    private static Bitmap heldBitmap(WallpaperHost host) {
        Object controller = ReflectionHelpers.getField(host.engine, "mController");
        WallpaperController.DrawingInfo info = ReflectionHelpers.getField(controller, "mDrawingInfo");
        return info.drawingBitmap;
    }

    /** Rule: low resolution and 16-bit colour change the cached bitmap and its key; release bitmap frees it. */
    @Test
    public void lowResoSixteenBitAndRelease() throws IOException {
        store(SettingsCategory.PORTRAIT, 400, 200, RED, BLUE, ResizeMethod.WIDTH);
        settings().setUseLowReso(ctx(), true);
        WallpaperHost host = WallpaperHost.start(300, 400);
        // Full resolution would scale 400x200 to 300x150 for WIDTH; the key and the cached file
        // hold 240x120, four fifths of that, while the surface is still filled to its width.
        assertTrue(cacheHas(key(240, 120, false, true)));
        // The cache was empty before this start, so the entry sits in the first slot file.
        Bitmap cached = BitmapFactory.decodeFile(new File(ctx().getCacheDir(), "image_cache_0").getPath());
        assertEquals(240, cached.getWidth());
        assertEquals(120, cached.getHeight());
        assertEquals(RED, px(host, 10, 200));
        assertEquals(BLUE, px(host, 290, 200));
        // y 100 lies above the band 125..275 the image covers, so it shows the border.
        assertEquals(GREEN, px(host, 150, 100));
        assertNotNull(heldBitmap(host));
        host.stop();

        // These channels have no exact RGB 565 value: red and blue keep their top 5 bits (0x0a
        // becomes 0x08), green its top 6 (0x05 becomes 0x04), so 0xff080408 on screen shows 16-bit
        // decoding.
        int odd = 0xff0a050a;
        store(SettingsCategory.PORTRAIT, 300, 400, odd, odd, ResizeMethod.WIDTH);
        settings().setUseLowReso(ctx(), false);
        settings().setUse16BitColor(ctx(), true);
        settings().setReleaseBitmap(ctx(), true);
        host = WallpaperHost.start(300, 400);
        assertTrue(cacheHas(key(300, 400, true, false)));
        assertEquals(0xff080408, px(host, 150, 200));
        assertNull(heldBitmap(host));
        host.setVisible(false);
        // The surface is blanked while hidden; the colour returning on show means the engine draws
        // again without holding a bitmap.
        host.bitmap().eraseColor(Color.BLACK);
        host.setVisible(true);
        assertEquals(0xff080408, px(host, 150, 200));
        assertNull(heldBitmap(host));
    }

    /**
     * Resets ImageCache before each start so the in-memory instance is rebuilt from the current
     * preferences; returns true when the centre is red.
     */
    private static boolean showsImage() {
        TestSupport.resetImageCache();
        WallpaperHost host = WallpaperHost.start(300, 400);
        boolean image = px(host, 150, 200) == RED;
        host.stop();
        return image;
    }

    /** Rule: the scaled bitmap is cached on disk and read back on the next start, unless the cache is disabled. */
    @Test
    public void diskCache() throws IOException {
        store(SettingsCategory.PORTRAIT, 200, 200, RED, RED, ResizeMethod.HEIGHT);
        settings().setDisableCache(ctx(), true);
        assertTrue(showsImage());
        assertFalse(new File(ctx().getCacheDir(), "image_cache_0").exists());
        settings().setDisableCache(ctx(), false);
        assertTrue(showsImage());
        assertTrue(cacheHas(key(300, 400, false, false)));
        // With the raw file gone the image can come only from the disk cache, so red on the next
        // start shows the cached copy is read; disabling the cache afterwards leaves nothing to
        // draw.
        assertTrue(raw(SettingsCategory.PORTRAIT).delete());
        assertTrue(showsImage());
        settings().setDisableCache(ctx(), true);
        assertFalse(showsImage());
    }

    /**
     * Width is fixed at 4, and the crop flag is set exactly when crop values are given.
     */
    private static ImageCache.CacheKey ck(String uri, int[] crop, int h, boolean use16, boolean lowReso) {
        return new ImageCache.CacheKey(uri, crop != null, crop, 4, h, use16, lowReso);
    }

    /** ImageCache rule: every key part counts, eight slots with the oldest reused, entries kept across instances. */
    @Test
    public void cacheSlotsAndKey() {
        ImageCache cache = ImageCache.getInstance(ctx());
        cache.setEnabled(true);
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        int[] crop = {1, 2, 3, 4};
        ImageCache.CacheKey k = ck("u", crop, 4, false, false);
        // The string form puts the Uri, the crop values and then width, height and both flags,
        // tab-separated; it is what the preferences store.
        assertEquals("u\t1,2,,3,4\t4,4,false,false", k.toString());
        assertTrue(cache.addToCache(ctx(), k, b));
        assertEquals(k.toString(), ctx().getSharedPreferences("image_cache", 0).getString("cache_key_0", null));
        // An equal but distinct crop array still hits, so crop values are matched by content; each
        // lookup below changes one key part and misses.
        assertNotNull(cache.getCacheBitmap(ctx(), ck("u", crop.clone(), 4, false, false)));
        assertNull(cache.getCacheBitmap(ctx(), ck("u", null, 4, false, false)));
        assertNull(cache.getCacheBitmap(ctx(), ck("u", new int[] {1, 2, 3, 5}, 4, false, false)));
        assertNull(cache.getCacheBitmap(ctx(), ck("u", crop, 5, false, false)));
        assertNull(cache.getCacheBitmap(ctx(), ck("u", crop, 4, true, false)));
        assertNull(cache.getCacheBitmap(ctx(), ck("u", crop, 4, false, true)));
        assertNull(cache.getCacheBitmap(ctx(), ck("v", crop, 4, false, false)));
        // Eight more entries after k make nine in all; the file count stays at 8 and k, the
        // oldest, no longer hits because its slot was reused.
        for (int i = 1; i <= 8; i++) {
            assertTrue(cache.addToCache(ctx(), ck("u" + i, null, 4, false, false), b));
        }
        assertEquals(8, ctx().getCacheDir().list((d, n) -> n.startsWith("image_cache_")).length);
        assertNull(cache.getCacheBitmap(ctx(), k));
        // A new instance finds entries through the stored slot keys and files, so u1 and u8 still
        // hit; it must be enabled again, and disabling it makes even a stored entry miss.
        TestSupport.resetImageCache();
        cache = ImageCache.getInstance(ctx());
        cache.setEnabled(true);
        assertNotNull(cache.getCacheBitmap(ctx(), ck("u1", null, 4, false, false)));
        assertNotNull(cache.getCacheBitmap(ctx(), ck("u8", null, 4, false, false)));
        cache.setEnabled(false);
        assertNull(cache.getCacheBitmap(ctx(), ck("u8", null, 4, false, false)));
    }

    /** Rule: a category whose old cache file is missing stays disabled and is not retried; the others migrate. */
    @Test
    public void migrationPartialFailure() throws IOException {
        // Only portrait.cache exists, although the old settings name both a portrait and a
        // landscape image.
        File p = WallpaperTest.oldCache("portrait.cache", 40, 20, RED, RED);
        WallpaperTest.oldPrefs().putString("key_image_file", "p.png")
                .putString("key_land_image_file", "l.png").putInt("key_border_color_landscape", BLUE).commit();
        WallpaperHost.start(300, 400).stop();
        ImageLiveWallpaperSettings s = settings();
        assertEquals("p.png", s.getCategorizedSetting(SettingsCategory.PORTRAIT).imageUri);
        assertFalse(p.exists());
        assertFalse(s.hasCategorizedSetting(SettingsCategory.LANDSCAPE));
        assertFalse(s.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT));
        // LANDSCAPE ends with no setting: no Uri and the default black border rather than the old
        // BLUE.
        assertNull(s.getCategorizedSetting(SettingsCategory.LANDSCAPE).imageUri);
        assertEquals(Color.BLACK, s.getCategorizedSetting(SettingsCategory.LANDSCAPE).borderColor);
        // Migration is attempted once; a landscape cache file that appears later stays in place
        // and LANDSCAPE stays unset.
        File l = WallpaperTest.oldCache("landscape.cache", 40, 20, BLUE, BLUE);
        WallpaperHost.start(300, 400);
        assertTrue(l.exists());
        assertFalse(settings().hasCategorizedSetting(SettingsCategory.LANDSCAPE));
    }
}
