/*
 * Robolectric tests of CroppingActivity on a blue-and-red image written to the app file "raw".
 * launch starts the activity and finds its CroppingView. surface makes the view draw into a
 * 200x300 bitmap through a proxy SurfaceHolder, and the tests send touch drags to the view. ok
 * presses OK and returns the margins from the result intent, in image pixels.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class CroppingActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private CroppingActivity act;
    private CroppingActivity.CroppingView view;
    private Bitmap screen;

    /** The image is fitted with frame and shaded margins; an edge drag and a frame drag move the frame; OK returns image-pixel margins. */
    @Test
    public void cropAndOk() throws IOException {
        start(400, 200, 0, null);
        // A 400x200 image fits the 200-wide screen at scale 0.5, as 200x100, leaving dark
        // background above it at y 50.
        assertEquals(0xff202020, screen.getPixel(100, 50));
        assertEquals(Color.RED, screen.getPixel(50, 150));
        assertEquals(Color.BLUE, screen.getPixel(150, 150));
        assertEquals(Color.WHITE, screen.getPixel(100, 100));
        // Dragging the left edge 60 screen px sets a 120 image-px margin. Moving the frame 20
        // screen px (40 image px) left then leaves 80 on the left and 40 on the right, which
        // appear in the result.
        drag(0, 150, 60, 150);
        drag(130, 150, 110, 150);
        surface();
        assertShaded(20, 150);
        assertShaded(190, 150);
        assertEquals(0xff202020, screen.getPixel(20, 50));
        assertEquals(Color.WHITE, screen.getPixel(40, 150));
        assertEquals(Color.RED, screen.getPixel(60, 150));
        assertEquals(Color.BLUE, screen.getPixel(170, 150));
        assertArrayEquals(new int[]{0, 80, 40, 0}, ok());
    }

    /** Cancel returns RESULT_CANCELED; an unreadable file shows its toast and finishes. */
    @Test
    public void cancelAndUnreadable() throws IOException {
        start(400, 200, 0, new int[]{40, 40, 40, 40});
        act.findViewById(R.id.btnCancel).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        try (FileOutputStream out = ctx.openFileOutput("raw", Context.MODE_PRIVATE)) {
            out.write("no image".getBytes());
        }
        launch(0, null);
        assertEquals(ctx.getString(R.string.msg_err_get_bitmap_smry), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }

    /** Rules: an edge snaps to the image border and keeps the minimum size; a frame drag snaps flush to the border. */
    @Test
    public void snapAndMinimum() throws IOException {
        start(400, 200, 0, null);
        // The left edge dragged to 10 snaps back to the border. The right edge dragged to 20 stops
        // at the minimum frame, so 400 - 304 = 96 image px remain.
        drag(0, 150, 10, 150);
        drag(200, 150, 20, 150);
        assertArrayEquals(new int[]{0, 0, 304, 0}, ok());

        start(400, 200, 0, null);
        // These vertical drags shrink the frame to its minimum, 200 - 104 = 96 image px.
        drag(100, 200, 100, 150);
        drag(100, 150, 100, 190);
        drag(100, 100, 100, 190);
        assertArrayEquals(new int[]{104, 0, 0, 0}, ok());

        start(400, 200, 0, null);
        drag(0, 150, 60, 150);
        // A 50 screen-px frame drag would pass the left border, so the frame sits flush at 0 and
        // the 120 image-px margin moves to the right.
        drag(130, 150, 80, 150);
        assertArrayEquals(new int[]{0, 0, 120, 0}, ok());
    }

    /** Rules: stored values map onto a sampled image and back (small margins count as 0), a rotated image is measured after rotation, margins leaving too little are reset per axis. */
    @Test
    public void cropMapping() throws IOException {
        // A 1600x800 image is shown sampled. The stored margins still map back exactly, except the
        // small 80, which comes back as 0.
        start(1600, 800, 0, new int[]{160, 320, 480, 80});
        assertShaded(20, 150);
        assertEquals(Color.RED, screen.getPixel(60, 150));
        assertArrayEquals(new int[]{160, 320, 480, 0}, ok());

        // A 100x200 image rotated 90 is measured as 200x100, so it fits at scale 1 and a 50 px
        // drag gives a 50 px margin.
        start(100, 200, 90, null);
        assertEquals(Color.RED, screen.getPixel(100, 120));
        assertEquals(Color.BLUE, screen.getPixel(100, 180));
        drag(0, 150, 50, 150);
        assertArrayEquals(new int[]{0, 50, 0, 0}, ok());

        // Vertically 150 + 60 exceeds the 200 px height, so that axis is reset to 0. Horizontally
        // 100 + 120 leaves 180 px and is kept.
        start(400, 200, 0, new int[]{150, 100, 120, 60});
        assertArrayEquals(new int[]{0, 100, 120, 0}, ok());
    }

    private void start(int w, int h, int orientation, int[] values) throws IOException {
        // Replaces "raw" with a fresh blue-and-red image before each launch.
        TestSupport.writeImage(ctx.getFileStreamPath("raw"), w, h, Color.BLUE, Color.RED, false);
        launch(orientation, values);
    }

    private void launch(int orientation, int[] values) {
        Intent i = new Intent(ctx, CroppingActivity.class);
        CroppingActivity.setArguments(i, "raw", orientation, values);
        act = Robolectric.buildActivity(CroppingActivity.class, i).setup().get();
        ViewGroup main = (ViewGroup) act.findViewById(R.id.flayMain);
        for (int n = 0; n < main.getChildCount(); n++) {
            // Keeps the CroppingView found among the main layout's children.
            if (main.getChildAt(n) instanceof CroppingActivity.CroppingView) {
                view = (CroppingActivity.CroppingView) main.getChildAt(n);
            }
        }
        screen = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        surface();
    }

    private void surface() {
        // Only lockCanvas returns something, a Canvas on the screen bitmap; every other call
        // returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        // Reporting a 200x300 surface makes the view lay out the image and draw into the screen
        // bitmap.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 300);
    }

    private void drag(int x0, int y0, int x1, int y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Each event must be consumed by the view.
        assertTrue(view.dispatchTouchEvent(e));
        e.recycle();
    }

    private int[] ok() {
        act.findViewById(R.id.btnOk).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // OK must finish the activity with RESULT_OK; the margins are read from its result intent.
        return CroppingActivity.getResult(shadowOf(act).getResultIntent());
    }

    private void assertShaded(int x, int y) {
        int p = screen.getPixel(x, y);
        int c = Math.max(Color.red(p), Color.blue(p));
        // A shaded pixel is darkened red or blue: its strongest channel lies between 60 and 150,
        // and green stays 0.
        assertTrue(Integer.toHexString(p), c > 60 && c < 150 && Color.green(p) == 0);
    }
}
