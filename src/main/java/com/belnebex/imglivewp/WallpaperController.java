/*
 * Keeps an Android live-wallpaper surface painted with one image. It picks a settings category
 * (lock or normal, landscape or portrait) from the surface orientation and lock state, works out
 * the target bitmap size and resize mode, gets a scaled bitmap from ImageCache or decodes and
 * scales the raw file, then paints it centred over a border colour. Engine callbacks and two
 * broadcast receivers (screen off, user present) enter through synchronized methods that update
 * state and then call draw(). DrawingInfo holds the derived sizing and the bitmap: it is rebuilt
 * when the category or surface size changes, and the bitmap is reloaded whenever it is null.
 * Nothing is painted until onSurfaceChanged has stored a size, and failed canvas locks are retried
 * through the Handler.
 */
package com.belnebex.imglivewp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belnebex.imglivewp.util.DeviceUtils;
import com.belnebex.imglivewp.util.ImageUtils;

class WallpaperController {

    private static final String TAG = "wpc-controller";

    private static final boolean DEBUG = true;
    /**
     * Delay before a retry of a draw whose canvas could not be locked.
     */
    private static final long REDRAW_MILLIS = 50;
    /**
     * draw gives up once mCurrentRetryCount exceeds this, so one failed draw is followed by at
     * most five rescheduled attempts before the count resets.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Square side used by createErrorBitmap when it is asked for a zero width.
     */
    private static final int ERROR_BITMAP_SIZE_DEFAULT = 320;

    /**
     * Low-resolution bitmaps are built at this fraction of the target size and stretched back by
     * its inverse when painted, e.g. a 1000 px target becomes 800 px and is drawn at 1.25x.
     */
    private static final float LOW_RESO_SCALE = 0.8f; // 1未満じゃないと意味ない


    private final ImgLiveWallpaper.WpChangerEngine mEngine;
    private final Context mContext;
    private ImageLiveWallpaperSettings mSettings;
    private final ImageCache mImageCache;
    /**
     * Read once at construction; it is subtracted from the usable height and added to the top
     * offset when excludeStatusBar is set.
     */
    private final int mStatusBarHeight;

    private final LockedBroadcastReceiver mLockedReceiver;
    private final UnlockedBroadcastReceiver mUnlockedReceiver;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so delayed retries
     * of draw run there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mDrawDelayedCallback = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };

    /**
     * One instance is reused for the controller's lifetime; updateDrawingInfo fills the sizing
     * fields and readCurrentImageBitmap fills the bitmap.
     */
    private final DrawingInfo mDrawingInfo;
    /**
     * Consecutive failed draws; reset to zero after any draw that does not reschedule.
     */
    private int mCurrentRetryCount = 0;

    // engine state
    private int mWidth, mHeight; // surface size
    /**
     * Recomputed for the new orientation on every valid onSurfaceChanged.
     */
    private int mNavBarHeight;
    private boolean mPortrait;

    /**
     * Stays null until determineCurrentCategory first runs, and draw returns early while it is
     * null.
     */
    private ImageLiveWallpaperSettings.SettingsCategory mCurrentCategory;
    /**
     * Set by the screen-off broadcast so lock categories apply even when the keyguard is not yet
     * reported. Cleared on unlock, on a surface change, or on becoming visible with no keyguard.
     */
    private boolean mLockedByBroadcast;

    /**
     * for lazy load
     */
    static class DrawingInfo {
        /**
         * category, width and height record what the info was computed for; draw compares them
         * with the current state, and setting category to null forces a rebuild.
         */
        public ImageLiveWallpaperSettings.SettingsCategory category;
        public int width, height;
        /**
         * Its width and height are the final bitmap size and are also used to position the bitmap
         * on the canvas.
         */
        public ImageCache.CacheKey cacheKey;
        public int borderColor;
        /**
         * Null before the first load, and again after each successful draw when releaseBitmap is
         * set.
         */
        public Bitmap drawingBitmap = null;
        /**
         * Source image size after cropping, or the surface size when neither the cropped nor the
         * full size is positive.
         */
        public Point actualImageSize;
        /**
         * Surface height minus any excluded status and navigation bars.
         */
        public int actualHeight;
        /**
         * ENTIRE and NO_BORDERS are resolved here into WIDTH or HEIGHT.
         */
        public ImageLiveWallpaperSettings.ResizeMethod actualResizeMethod;
    }

    /**
     * ctor
     */
    public WallpaperController(ImgLiveWallpaper.WpChangerEngine engine, Context context) {
        mEngine = engine;
        mContext = context;

        mSettings = ImageLiveWallpaperSettings.read(mContext);
        // Shared cache, enabled unless the settings disable it; onCommandReceived re-applies this
        // after rereading settings.
        mImageCache = ImageCache.getInstance(context);
        mImageCache.setEnabled(!mSettings.disableCache);
        mStatusBarHeight = DeviceUtils.getStatusBarHeight(mContext);
        mLockedReceiver = new LockedBroadcastReceiver(this);
        mUnlockedReceiver = new UnlockedBroadcastReceiver(this);
        // Both receivers stay registered until onDestroy unregisters them.
        mContext.registerReceiver(mLockedReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        mDrawingInfo = new DrawingInfo();
    }

    boolean is16BitColorUsed() {
        return mSettings.use16BitColor;
    }

    boolean isLowResoUsed() {
        return mSettings.useLowReso;
    }


    /**
     * 再描画するために遅延のカウントダウン開始
     */
    private void postDrawDelayed() {
        // Always posts the same Runnable, so stopDrawDelayed's removeCallbacks cancels every
        // pending retry at once.
        mHandler.postDelayed(mDrawDelayedCallback, REDRAW_MILLIS);
    }

    /**
     * カウントダウン停止
     */
    private void stopDrawDelayed() {
        mHandler.removeCallbacks(mDrawDelayedCallback);
    }


    /**
     * 終了
     */
    public void onDestroy() {
        // Cancels any pending retry so draw does not run after teardown.
        stopDrawDelayed();

        mContext.unregisterReceiver(mLockedReceiver);
        mContext.unregisterReceiver(mUnlockedReceiver);
    }

    /**
     * サーフェスが変化した時
     * @param holder
     * @param format
     * @param width
     * @param height
     */
    public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Invalid or missing surfaces are ignored and the previous size and category are kept.
        if(holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }

        if(width <= 0 || height <= 0) {
            return;
        }

        mWidth = width;
        mHeight = height;
        // A square surface counts as landscape.
        mPortrait = (mHeight > mWidth);
        mNavBarHeight = DeviceUtils.getNavigationBarHeight(mContext, mPortrait);
        // A new surface drops the screen-off flag; lock categories still apply if isKeyGuarded
        // reports the keyguard.
        mLockedByBroadcast = false;

        determineCurrentCategory();

        draw();
    }

    /**
     * 可視状態が変化したとき
     * @param visible
     */
    public synchronized void onVisibilityChanged(boolean visible) {
        if(visible) {
            // Becoming visible after a screen-off with the keyguard gone switches back to a
            // non-lock category before painting. If the keyguard is still up, the flag stays set.
            if(mLockedByBroadcast && !isKeyGuarded()) {
                mLockedByBroadcast = false;
                determineCurrentCategory();
            }
            draw();
        } else {
            // While hidden, only pending retries are cancelled; nothing is drawn.
            stopDrawDelayed();
        }
    }

    /**
     * ロック状態になったときのintent
     */
    public synchronized void onLocked() {
        if(DEBUG) { Log.d(TAG, "onLocked"); }

        // Marks the wallpaper locked at screen off, without waiting for the keyguard.
        mLockedByBroadcast = true;
        determineCurrentCategory();

        draw();
    }

    /**
     * ロック解除状態になったときのintent
     */
    public synchronized void onUnlocked() {
        if(DEBUG) { Log.d(TAG, "onUnlocked"); }

        mLockedByBroadcast = false;
        determineCurrentCategory();

        draw();
    }

    /**
     * コマンド受信時
     * @param command
     */
    public synchronized void onCommandReceived(int command) {
        if(DEBUG) { Log.d(TAG, "onCommandReceived seq:" + command); }

        // 設定を読み直して表示情報を作り直させる
        mSettings = ImageLiveWallpaperSettings.read(mContext);
        mImageCache.setEnabled(!mSettings.disableCache);
        determineCurrentCategory();
        mDrawingInfo.category = null;
        // A hidden wallpaper is not drawn now; the next onVisibilityChanged(true) draws with the
        // new settings.
        if(mEngine.isVisible()) {
            draw();
        }
    }

    /**
     * 再描画が必要なとき
     * @param holder
     */
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        // Not synchronized itself, but draw is synchronized on the same controller.
        draw();
    }

    //----------------------------------------------------------------------------------------------
    //
    // Drawing
    //
    //----------------------------------------------------------------------------------------------

    /**
     * 現在の状態から表示するカテゴリを決定する
     * @return
     */
    private ImageLiveWallpaperSettings.SettingsCategory determineCurrentCategory() {
        // Precedence is LOCK_LANDSCAPE (locked and landscape), then LOCK_PORTRAIT (locked, any
        // orientation), then LANDSCAPE (landscape), then PORTRAIT as the fallback. Example: locked
        // in landscape with only LOCK_PORTRAIT and LANDSCAPE configured gives LOCK_PORTRAIT.
        ImageLiveWallpaperSettings.SettingsCategory current = null;
        if(isLocked()) {
            if(!mPortrait && mSettings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LOCK_LANDSCAPE)) {
                current = ImageLiveWallpaperSettings.SettingsCategory.LOCK_LANDSCAPE;
            }
            if(current == null && mSettings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LOCK_PORTRAIT)) {
                current = ImageLiveWallpaperSettings.SettingsCategory.LOCK_PORTRAIT;
            }
        }

        if(current == null && !mPortrait && mSettings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LANDSCAPE)) {
            current = ImageLiveWallpaperSettings.SettingsCategory.LANDSCAPE;
        }
        if(current == null) {
            // portrait mode
            current = ImageLiveWallpaperSettings.SettingsCategory.PORTRAIT;
        }

        mCurrentCategory = current;

        return current;
    }

    /**
     * ロック状態か否か
     * @return
     */
    private boolean isLocked() {
        // Locked if either the screen-off flag is set or the keyguard is showing.
        return (mLockedByBroadcast || isKeyGuarded());
    }

    /**
     * キーガード状態か否か
     * @return
     */
    private boolean isKeyGuarded() {
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * 指定カテゴリの設定複合体返す
     * @return
     */
    private ImageLiveWallpaperSettings.Categorized getCurrentCategorizedSetting() {
        // Depends on mCurrentCategory, so callers run it only after determineCurrentCategory.
        return mSettings.getCategorizedSetting(mCurrentCategory);
    }

    /**
     * 表示
     */
    private synchronized void draw() {
        if(DEBUG) { Log.d(TAG, "draw " + mCurrentCategory); }

        // Zero size means onSurfaceChanged has not yet accepted a surface.
        if(mWidth == 0 || mHeight == 0) {
            // サーフェスサイズ未確定なので何もしない
            return;
        }

        if(mCurrentCategory == null) {
            // カテゴリ未確定なので何もしない
            return;
        }

        // Stale info is rebuilt only when the category or surface size changed since the last
        // updateDrawingInfo.
        ImageLiveWallpaperSettings.Categorized categorized = getCurrentCategorizedSetting();

        // 表示情報を作る
        if(mDrawingInfo.category != mCurrentCategory ||
                mDrawingInfo.width != mWidth ||
                mDrawingInfo.height != mHeight) {
            updateDrawingInfo(categorized);
        }

        // Bitmapは独自の理由で消されたかもしれないので再読み込みも兼ねて
        if(mDrawingInfo.drawingBitmap == null) {
            // Covers the first draw, a rebuild that recycled the old bitmap, and the releaseBitmap
            // mode.
            readCurrentImageBitmap(categorized);
        }

        int retryStatus = 0; // 0:ok , 1:retry
        Canvas canvas = null;
        SurfaceHolder holder = mEngine.getSurfaceHolder();
        try {
            // lockCanvas can return null when the surface is not ready; that case and an
            // IllegalArgumentException both count as a retry.
            canvas = holder.lockCanvas();
            if(canvas != null) {
                // OR-ing 0xff000000 forces the border colour opaque; it fills whatever the image
                // does not cover.
                canvas.drawColor(0xff000000 | mDrawingInfo.borderColor);

                // The on-screen size is the cache-key size, divided by LOW_RESO_SCALE in
                // low-resolution mode, e.g. 800 / 0.8 = 1000.
                float width = mDrawingInfo.cacheKey.width;
                float height = mDrawingInfo.cacheKey.height;
                if(isLowResoUsed()) {
                    width = width / LOW_RESO_SCALE;
                    height = height / LOW_RESO_SCALE;
                }

                // Centred horizontally in the surface and vertically within the usable height,
                // shifted below the status bar when it is excluded. Example: surface 1080 wide,
                // image 1000 gives X = 40.
                float X = (mWidth - width) / 2;
                float Y = (mSettings.excludeStatusBar ? mStatusBarHeight : 0) + (mDrawingInfo.actualHeight - height) / 2;
                if(isLowResoUsed()) {
                    drawBitmapWithResize(canvas, mDrawingInfo.drawingBitmap, 1 / LOW_RESO_SCALE, X, Y);
                } else {
                    canvas.drawBitmap(mDrawingInfo.drawingBitmap, X, Y, null);
                }
            } else {
                retryStatus = 1;
            }
        } catch(IllegalArgumentException e) {
            retryStatus = 1;
        } finally {
            if(canvas != null) {
                try {
                    // Runs in finally so a locked canvas is always posted; surface-loss exceptions
                    // here are swallowed.
                    holder.unlockCanvasAndPost(canvas);
                } catch (IllegalStateException e) {
                    // surface lost; ignored
                } catch (IllegalArgumentException e) {
                    // surface not valid; ignored
                }
            }
        }

        // On the sixth consecutive failure, retryStatus is cleared so the loop stops and the count
        // resets.
        if(retryStatus == 1) {
            mCurrentRetryCount++;
            if(mCurrentRetryCount > MAX_RETRY_COUNT) {
                retryStatus = 0;
            }
        }

        if(retryStatus == 1) {
            postDrawDelayed();
        } else {
            mCurrentRetryCount = 0;

            // Releasing after a successful draw saves memory; the next draw reloads from the cache
            // or the raw file.
            if(mSettings.releaseBitmap) {
                // 可視状態が変化した時に再読み込みする
                mDrawingInfo.drawingBitmap.recycle();
                mDrawingInfo.drawingBitmap = null;
            }
        }

        System.gc();
    }

    /**
     * 表示に関する諸情報を一度だけ設定してキャッシュする
     *
     * @param categorized
     */
    private void updateDrawingInfo(ImageLiveWallpaperSettings.Categorized categorized) {
        if(mDrawingInfo.drawingBitmap != null) {
            // The old bitmap was sized for the previous category or surface, so it is recycled and
            // reloaded later at the new size.
            if(!mDrawingInfo.drawingBitmap.isRecycled()) mDrawingInfo.drawingBitmap.recycle();
            mDrawingInfo.drawingBitmap = null;
        }
        mDrawingInfo.category = mCurrentCategory;
        mDrawingInfo.width = mWidth;
        mDrawingInfo.height = mHeight;
        mDrawingInfo.borderColor = categorized.borderColor;
        // Example: height 1920 with a 63 px status bar excluded gives 1857.
        mDrawingInfo.actualHeight = calcActualHeight();

        // 実際に使用する画像サイズとリサイズ方法を取得
        // あとで表示サイズと比較して小さい方を採用するゆえ。縮小のみ行われる
        boolean enableCropping = categorized.enableCropping;
        // Cropping subtracts both margins on each axis. If that leaves a non-positive size, the
        // uncropped oriented size is used instead.
        Point actualImageSize = categorized.getImageSizeForOrientation();
        if(enableCropping && categorized.croppingValues != null) {
            // クロッピングあり
            actualImageSize = new Point(
                    actualImageSize.x - (categorized.croppingValuesLeft() + categorized.croppingValuesRight()),
                    actualImageSize.y - (categorized.croppingValuesTop() + categorized.croppingValuesBottom()));
            // 元サイズよりはみ出る場合は元サイズを使う
            if(actualImageSize.x <= 0 || actualImageSize.y <= 0) {
                actualImageSize = categorized.getImageSizeForOrientation();
            }
        }

        if(DEBUG) { Log.d(TAG, "actualImageSize:" + actualImageSize); }

        // Last resort when even the full image size is unknown or zero: treat the image as
        // surface-sized.
        if(actualImageSize.x <=0 || actualImageSize.y <=0) {
            // どうしようもないとき
            actualImageSize = new Point(mWidth, mHeight);
        }

        mDrawingInfo.actualImageSize = actualImageSize;
        mDrawingInfo.actualResizeMethod = categorized.resizeMethod;

        // Calc proper size and method
        float displayAR = (float)mWidth / (float)mDrawingInfo.actualHeight;
        float actualImageAR = (float)actualImageSize.x / (float)actualImageSize.y;
        if(mDrawingInfo.actualResizeMethod == ImageLiveWallpaperSettings.ResizeMethod.ENTIRE) {
            mDrawingInfo.actualResizeMethod = (displayAR > actualImageAR ? ImageLiveWallpaperSettings.ResizeMethod.HEIGHT : ImageLiveWallpaperSettings.ResizeMethod.WIDTH);
        } else if(mDrawingInfo.actualResizeMethod == ImageLiveWallpaperSettings.ResizeMethod.NO_BORDERS){
            mDrawingInfo.actualResizeMethod = (displayAR > actualImageAR ? ImageLiveWallpaperSettings.ResizeMethod.WIDTH : ImageLiveWallpaperSettings.ResizeMethod.HEIGHT);
        }

        float scale;
        if(mDrawingInfo.actualResizeMethod == ImageLiveWallpaperSettings.ResizeMethod.WIDTH) {
            // WIDTH example: 1080 / 4000 = 0.27 gives 1080x810. HEIGHT gives 1857 / 3000 = 0.619,
            // so 2476x1857.
            scale = (float)mWidth / (float)actualImageSize.x;
        } else {
            scale = (float)mDrawingInfo.actualHeight / (float)actualImageSize.y;
        }

        // Adding 0.5 before truncation rounds to the nearest pixel.
        int scaledWidth = (int)((float)actualImageSize.x * scale + 0.5f);
        int scaledHeight = (int)((float)actualImageSize.y * scale + 0.5f);

        // small image should not be stretched!!
        scaledWidth = Math.min(scaledWidth, mWidth);
        // The bitmap never exceeds the usable area; in the 2476x1857 example the width becomes
        // 1080 and the overflow is cut off when resizing.
        scaledHeight = Math.min(scaledHeight, mDrawingInfo.actualHeight);

        if(isLowResoUsed()) {
            // 低解像度用に縮小したサイズにする
            scaledWidth = (int)((float)scaledWidth * LOW_RESO_SCALE + 0.5f);
            // Example: 1080 x 0.8 + 0.5 gives 864.
            scaledHeight = (int)((float)scaledHeight * LOW_RESO_SCALE + 0.5f);
        }

        // The key combines every input that affects the pixels, so a change to any of them selects
        // a different cache entry.
        mDrawingInfo.cacheKey = new ImageCache.CacheKey(categorized.imageUri, categorized.enableCropping, categorized.croppingValues, scaledWidth, scaledHeight, is16BitColorUsed(), isLowResoUsed());
    }

    private void readCurrentImageBitmap(ImageLiveWallpaperSettings.Categorized categorized) {
        // With no image chosen, an error bitmap of the target size is shown instead of reading
        // anything.
        if(TextUtils.isEmpty(categorized.imageUri)) {
            Point bmSize = new Point(mDrawingInfo.cacheKey.width, mDrawingInfo.cacheKey.height);
            mDrawingInfo.drawingBitmap = createErrorBitmap(ImageUtils.ErrorStatus.NOT_SELECTED, bmSize, null);
        } else {
            mDrawingInfo.drawingBitmap = readResizedImageFromCache(categorized);
        }
    }


    private Bitmap readResizedImageFromCache(ImageLiveWallpaperSettings.Categorized categorized) {
        Bitmap rawCacheScaledCroppedBitmap = mImageCache.getCacheBitmap(mContext, mDrawingInfo.cacheKey);
        // A cache hit is already scaled and cropped for this key and is returned unchanged.
        if(rawCacheScaledCroppedBitmap != null) {
            return rawCacheScaledCroppedBitmap;
        }

        int sampleSize;
        if(mDrawingInfo.actualResizeMethod == ImageLiveWallpaperSettings.ResizeMethod.WIDTH) {
            // Rounding down keeps the decoded image at least as large as needed, so it is only
            // shrunk afterwards. Example: 4000 / 1080 = 3.7 gives 3.
            sampleSize = (int) Math.floor((double) mDrawingInfo.actualImageSize.x / (double) mDrawingInfo.cacheKey.width);
        } else {
            // "HEIGHT"
            sampleSize = (int) Math.floor((double) mDrawingInfo.actualImageSize.y / (double) mDrawingInfo.cacheKey.height);
        }

        if(DEBUG) { Log.d(TAG, "readResizedImageFromCache Reading sample size:" + sampleSize); }

        // Decodes the raw file stored for this category, subsampled, rotated by the stored
        // orientation and in 16-bit colour if selected.
        ImageUtils.BitmapResult bmResult = ImageUtils.readBitmap(mContext.getFileStreamPath(categorized.category.getRawCacheFileName(mContext)), sampleSize, is16BitColorUsed(), categorized.imageOrientation);

        if(bmResult.errorStatus != null) {
            // Decode failures yield an error bitmap labelled with the category description,
            // returned without being cached.
            Point bmSize = new Point(mDrawingInfo.cacheKey.width, mDrawingInfo.cacheKey.height);
            return createErrorBitmap(bmResult.errorStatus, bmSize, mContext.getString(categorized.category.getDescriptionStrId()));
        }

        Bitmap result = bmResult.bitmap;
        bmResult.bitmap = null;

        // Calc actual scale remained.
        int actualSampleSize = (int) Math.round((double) categorized.getImageSizeForOrientation().x / (double) result.getWidth());
        float scale;
        if(mDrawingInfo.actualResizeMethod == ImageLiveWallpaperSettings.ResizeMethod.WIDTH) {
            scale = ((float)mWidth / (float)mDrawingInfo.actualImageSize.x) * actualSampleSize;
        } else {
            // "HEIGHT"
            scale = ((float)mDrawingInfo.actualHeight / (float)mDrawingInfo.actualImageSize.y) * actualSampleSize;
        }
        if(isLowResoUsed()) {
            scale = scale * LOW_RESO_SCALE;
        }
        Point bmSize = new Point(mDrawingInfo.cacheKey.width, mDrawingInfo.cacheKey.height);

        if(DEBUG) { Log.d(TAG, "readResizedImageFromCache actual ss:" + actualSampleSize + ",scale:" + scale + ",size:" + bmSize); }

        // Cropping margins are converted to decoded pixels before scaling.
        if(categorized.enableCropping && categorized.croppingValues != null) {
            // cropping
            result = resizeToDisplaySizeWithCropping(result, scale, actualSampleSize, bmSize, categorized);
        } else {
            result = resizeToDisplaySize(result, scale, null, bmSize, categorized.category);
        }

        // cache now scaled and cropped bitmap
        mImageCache.addToCache(mContext, mDrawingInfo.cacheKey, result);
        return result;
    }

    /**
     * Usable height the image is fitted into, ignoring bars the settings exclude.
     */
    private int calcActualHeight() {
        int height = mHeight;
        if(mSettings.excludeStatusBar) {
            height -= mStatusBarHeight;
        }
        if(mSettings.excludeNavigationBar) {
            height -= mNavBarHeight;
        }
        return height;
    }

    /**
     * Resizing image
     * @param bitmap Scaled cached bitmap.
     * @param scale scale for Bitmap cache => Display
     * @return scaled bitmap
     */
    private Bitmap resizeToDisplaySizeWithCropping(Bitmap bitmap, float scale, int actualSampleSize, Point bmSize, ImageLiveWallpaperSettings.Categorized categorized) {
        // Margins are in full-size pixels, so they are divided by the sample size. Right and
        // bottom become far edges, e.g. width 1000, right margin 200 at sample 4 gives 950.
        int croppingTop = categorized.croppingValuesTop() / actualSampleSize;
        int croppingLeft = categorized.croppingValuesLeft() / actualSampleSize;
        int croppingRight = bitmap.getWidth() - categorized.croppingValuesRight() / actualSampleSize;
        int croppingBottom = bitmap.getHeight() - categorized.croppingValuesBottom() / actualSampleSize;

        Rect cropRect = new Rect(croppingLeft, croppingTop, croppingRight, croppingBottom);

        return resizeToDisplaySize(bitmap, scale, cropRect, bmSize, categorized.category);
    }


    /**
     * Resizing image
     * @param bitmap Scaled cached bitmap.
     * @param scale scale for Bitmap cache => Display
     * @param cropRect cropping region in the bitmap, or null
     * @return scaled bitmap
     */
    private Bitmap resizeToDisplaySize(Bitmap bitmap, float scale, Rect cropRect, Point bmSize, ImageLiveWallpaperSettings.SettingsCategory category) {
        // Source extent is the crop rectangle when given, otherwise the whole decoded bitmap.
        int originalWidth = (cropRect == null ? bitmap.getWidth()   : cropRect.width());
        int originalHeight = (cropRect == null ? bitmap.getHeight() : cropRect.height());

        float scaledWidth = originalWidth * scale;
        float scaledHeight = originalHeight * scale;

        Bitmap result = null;
        boolean outOfHeap = false;

        try {
            // The output is exactly the cache-key size, in RGB_565 or ARGB_8888 according to the
            // 16-bit setting.
            result = Bitmap.createBitmap(bmSize.x, bmSize.y, (is16BitColorUsed() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888));
            Canvas canvas = new Canvas(result);
            float X = 0;
            float Y = 0;

            // center the image when it is larger than the result bitmap
            if (scaledWidth > bmSize.x) X = 0F - (scaledWidth - bmSize.x) / 2F;
            if (scaledHeight > bmSize.y) Y = 0F - (scaledHeight - bmSize.y) / 2F;

            if (cropRect != null) {
                // Shifting by the scaled crop offset puts the crop rectangle's corner at X,Y, so
                // the cropped-off margins land outside the canvas.
                X = X - (float) cropRect.left * scale;
                Y = Y - (float) cropRect.top * scale;
            }

            drawBitmapWithResize(canvas, bitmap, scale, X, Y);
        } catch (OutOfMemoryError e) {
            outOfHeap = true;
        } finally {
            // The decoded input is recycled on every path, so callers must not use it afterwards.
            bitmap.recycle();
            System.gc();
        }

        if (outOfHeap) {
            if (result != null) {
                if (!result.isRecycled()) {
                    result.recycle();
                    System.gc();
                }
            }
            // On out-of-memory, any partial result is recycled and an error bitmap of the same
            // size is returned instead.
            result = createErrorBitmap(ImageUtils.ErrorStatus.OUT_OF_MEMORY, bmSize, mContext.getString(category.getDescriptionStrId()));
        }
        return result;
    }


    /**
     * 実際の描画処理
     * @param canvas
     * @param bitmap
     * @param scale
     * @param X
     * @param Y
     */
    private void drawBitmapWithResize(Canvas canvas, Bitmap bitmap, float scale, float X, float Y) {
        // Bounds equal the bitmap size, so only the matrix controls scale and position.
        BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bitmap);
        bd.setBounds(0,0, bitmap.getWidth(), bitmap.getHeight());

        Matrix mtx = new Matrix();
        if(scale != 1f) {
            // Scale is applied first and translation after it, so X and Y are in canvas pixels,
            // not scaled ones.
            mtx.setScale(scale, scale);
        }
        if(X != 0f || Y != 0f) {
            mtx.postTranslate(X, Y);
        }

        // concat changes the canvas matrix itself, so the transform stays on this canvas after the
        // call.
        canvas.concat(mtx);
        bd.draw(canvas);
    }

    /**
     * エラー表示用Bitmapの作成
     * @param status
     * @param bmSize
     * @param arbitraryMsg
     * @return
     */
    private Bitmap createErrorBitmap(ImageUtils.ErrorStatus status, Point bmSize, String arbitraryMsg) {
        // A null size falls back to the surface size. A zero width makes a 320x320 square
        // regardless of height.
        int width = (bmSize == null ? mWidth : bmSize.x);
        int height = (bmSize == null ? mHeight : bmSize.y);
        if(width == 0) width = height = ERROR_BITMAP_SIZE_DEFAULT;
        return ImageUtils.createErrorBitmap(mContext, width, height, status, arbitraryMsg);
    }


    /**
     * Broadcast Receiver for unlocked Intent.
     */
    public static class UnlockedBroadcastReceiver extends BroadcastReceiver {
        /**
         * Controller whose onUnlocked is called for each user-present broadcast it is registered
         * for.
         */
        private final WallpaperController mController;

        /**
         * Ctor
         * @param controller
         */
        public UnlockedBroadcastReceiver(WallpaperController controller) {
            mController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts registered without a Handler arrive on the main thread; onUnlocked is
            // synchronized with the other entry points.
            mController.onUnlocked();
        }
    }

    /**
     * Broadcast Receiver for locked intent.
     */
    public static class LockedBroadcastReceiver extends BroadcastReceiver {
        /**
         * Controller whose onLocked is called for each screen-off broadcast it is registered for.
         */
        private final WallpaperController mController;

        /**
         * ctor
         * @param controller
         */
        public LockedBroadcastReceiver(WallpaperController controller) {
            mController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs onLocked, which sets the screen-off flag, reselects the category and draws.
            mController.onLocked();
        }
    }
}
