package com.belnebex.imglivewp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared test helpers: real image files, a media provider serving them, views of a type, and the
 * process-wide state a new test must not inherit.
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

    /** All views of the type in the tree under root, in drawing order. */
    static <T> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        addViews(root, type, out);
        return out;
    }

    private static <T> void addViews(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                addViews(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    static final String MEDIA_AUTHORITY = "test.images";
    static final int MEDIA_ORIENTATION = 90;

    /** A content Uri of ImageProvider for the file. */
    static Uri contentUri(File file) {
        return Uri.parse("content://" + MEDIA_AUTHORITY + file.getPath());
    }

    /**
     * A media store for contentUri: serves the file and answers its DATA column with the file's
     * path and any other column (the orientation) with MEDIA_ORIENTATION.
     */
    public static class ImageProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                row[i] = MediaStore.Images.ImageColumns.DATA.equals(p[i]) ? u.getPath() : (Object) MEDIA_ORIENTATION;
            }
            c.addRow(row);
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
