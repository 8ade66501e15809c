package com.belnebex.imglivewp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shared test helpers: real image files, and the process-wide state a new test must not inherit.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Writes a width x height image of one colour, its left half painted with leftColor when that
     * differs, as PNG or (jpeg true) JPEG.
     */
    static File writeImage(File file, int width, int height, int color, int leftColor, boolean jpeg)
            throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(leftColor);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File writePng(File file, int width, int height, int color) throws IOException {
        return writeImage(file, width, height, color, color, false);
    }

    /**
     * ImageCache keeps one instance per process, built from the preferences of the test that
     * first used it; each test starts with a new one.
     */
    static void resetImageCache() {
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
    }
}
