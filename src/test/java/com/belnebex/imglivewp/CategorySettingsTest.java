/*
 * Robolectric tests of the portrait category settings screen, reached from the launch activity.
 * They cover the resize-method list dialog, the border colour dialog, and picking a single image
 * with its effects on storage, cache and thumbnails. They also cover updateSingleImage's branches
 * and the cropping round trip through CroppingActivity. Each check rereads the stored Categorized
 * through stored(), so it sees what was actually saved rather than an object held from before the
 * action.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.Categorized;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.ResizeMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategorySettingsTest {

    /**
     * The portrait category is the only one these tests touch.
     */
    private static final ImageLiveWallpaperSettings.SettingsCategory P =
            ImageLiveWallpaperSettings.SettingsCategory.PORTRAIT;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ImgLiveWpLaunchActivity act;

    @Before
    public void setUp() {
        TestSupport.resetImageCache();
        // Runs AsyncTask background work inline on the calling thread; idle() then delivers the
        // posted results on the main looper before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The list dialog offers the four methods; a row other than the first is stored and shown; Cancel keeps it. */
    @Test
    public void resizeMethod() {
        open();
        AlertDialog d = (AlertDialog) dialog(R.id.llayCatResizeMethod);
        ListView lv = d.getListView();
        assertEquals(4, lv.getCount());
        // The rows must follow ResizeMethod.values() order and show each method's description
        // string.
        for (int i = 0; i < 4; i++) {
            assertEquals(ctx.getString(ResizeMethod.values()[i].getDescriptionStrId()), lv.getItemAtPosition(i));
        }
        // Row 3 is the fourth method, NO_BORDERS; picking a row must close the dialog, store the
        // method and update the summary.
        shadowOf(lv).performItemClick(3);
        idle();
        assertFalse(d.isShowing());
        assertEquals(ResizeMethod.NO_BORDERS, stored().resizeMethod);
        assertEquals(ctx.getString(R.string.lbl_cat_resize_method_summary,
                ctx.getString(R.string.res_resize_method_no_borders)), text(R.id.tvCatResizeMethodSummary));
        d = (AlertDialog) dialog(R.id.llayCatResizeMethod);
        // Reopening the dialog must show the stored row checked; Cancel must then leave the value
        // unchanged.
        assertEquals(3, d.getListView().getCheckedItemPosition());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ResizeMethod.NO_BORDERS, stored().resizeMethod);
    }

    /** The colour dialog is preset to the stored colour; OK stores and shows the new one, Cancel keeps it. */
    @Test
    public void borderColour() {
        // 0x123456 splits into the three seek bars as red 0x12, green 0x34 and blue 0x56.
        stored().setBorderColor(ctx, 0x123456);
        open();
        Dialog d = dialog(R.id.llayCatColorOfBorders);
        List<SeekBar> bars = TestSupport.find(d.getWindow().getDecorView(), SeekBar.class);
        assertEquals(3, bars.size());
        assertEquals(0x12, bars.get(0).getProgress());
        assertEquals(0x34, bars.get(1).getProgress());
        assertEquals(0x56, bars.get(2).getProgress());
        bars.get(0).setProgress(0xab);
        bars.get(1).setProgress(0xcd);
        bars.get(2).setProgress(0xef);
        button(d, android.R.string.ok).performClick();
        idle();
        assertFalse(d.isShowing());
        // Only the low 24 bits are compared because the stored value may carry an alpha byte; the
        // sample view must show the colour opaque, as 0xffabcdef.
        assertEquals(0xabcdef, stored().borderColor & 0xffffff);
        assertEquals("#abcdef", text(R.id.tvCatColorOfBordersSummary));
        assertEquals(0xffabcdef,
                ((ColorDrawable) act.findViewById(R.id.vwCatColorOfBordersSample).getBackground()).getColor());
        d = dialog(R.id.llayCatColorOfBorders);
        bars = TestSupport.find(d.getWindow().getDecorView(), SeekBar.class);
        assertEquals(0xcd, bars.get(1).getProgress());
        // Green is moved to 0 before Cancel, so an unchanged stored colour and summary prove that
        // Cancel discards the edit.
        bars.get(1).setProgress(0);
        button(d, android.R.string.cancel).performClick();
        idle();
        assertEquals(0xabcdef, stored().borderColor & 0xffffff);
        assertEquals("#abcdef", text(R.id.tvCatColorOfBordersSummary));
    }

    /** A picked JPEG is copied, its uri, EXIF orientation and size stored, cropping reset, its cache entry cleared, thumbnails shown here and on return. */
    @Test
    public void pickImage() throws Exception {
        // The file is a 40x30 JPEG whose EXIF tag says it is rotated 90 degrees.
        File src = jpeg("pick.jpg", 40, 30, ExifInterface.ORIENTATION_ROTATE_90);
        String uri = Uri.fromFile(src).toString();
        Categorized c = stored();
        c.setEnableCropping(ctx, true);
        c.setCroppingValues(ctx, new int[]{1, 2, 3, 4});
        ImageCache cache = ImageCache.getInstance(ctx);
        cache.setEnabled(true);
        // This entry is filled under the picked uri beforehand, so the test can check that picking
        // the image removes it.
        ImageCache.CacheKey key = new ImageCache.CacheKey(uri, false, null, 8, 8, false, false);
        assertTrue(cache.addToCache(ctx, key, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        open();
        assertTrue(((CheckBox) act.findViewById(R.id.chkCatEnableCropping)).isChecked());
        assertTrue(act.findViewById(R.id.tvCatCroppingSettings).isEnabled());
        act.findViewById(R.id.llayCatSelectSingleImage).performClick();
        // The row must start a GET_CONTENT request for any image type; the result is fed back as
        // if src had been chosen.
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        assertEquals("image/*", req.getType());
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        idle();
        File raw = ctx.getFileStreamPath(P.getRawCacheFileName(ctx));
        // The picked bytes must be copied unchanged into the category's raw cache file.
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(raw.toPath()));
        c = stored();
        assertEquals(uri, c.imageUri);
        assertEquals(90, c.imageOrientation);
        // The stored size is the file's own 40x30, while the orientation is stored separately as
        // 90.
        assertEquals(new Point(40, 30), c.imageSize);
        // Picking a new image must turn cropping off and drop the old values {1, 2, 3, 4}.
        assertFalse(c.enableCropping);
        assertNull(c.croppingValues);
        assertNull(cache.getCacheBitmap(ctx, key));
        assertFalse(((CheckBox) act.findViewById(R.id.chkCatEnableCropping)).isChecked());
        assertFalse(act.findViewById(R.id.tvCatCroppingSettings).isEnabled());
        assertEquals(uri, text(R.id.tvCatSingleImageSummary));
        assertThumb(R.id.ivCatSingleImageThumbnail);
        // Back returns to the launch screen, which must show the new portrait thumbnail as well.
        act.onBackPressed();
        idle();
        assertThumb(R.id.ivPortraitImageThumbnail);
    }

    /** Rules of updateSingleImage: media-store orientation wins over EXIF; no EXIF gives 0; a missing source keeps the info, the stored copy and the drawn image, a non-image clears the info, each with its toast. */
    @Test
    public void updateSingleImageBranches() throws Exception {
        // Registers the test provider under the media authority, so a content uri resolves with
        // TestSupport.MEDIA_ORIENTATION.
        Robolectric.setupContentProvider(TestSupport.ImageProvider.class, TestSupport.MEDIA_AUTHORITY);
        Uri content = TestSupport.contentUri(jpeg("m.jpg", 40, 30, ExifInterface.ORIENTATION_ROTATE_180));
        assertTrue(SettingsCategoryFragment.updateSingleImage(ctx, stored(), content));
        // The media-store orientation wins over the file's EXIF 180.
        assertInfo(content.toString(), TestSupport.MEDIA_ORIENTATION, 40, 30);

        File png = TestSupport.writePng(new File(ctx.getCacheDir(), "p.png"), 20, 50, Color.RED);
        String pngUri = Uri.fromFile(png).toString();
        assertTrue(SettingsCategoryFragment.updateSingleImage(ctx, stored(), Uri.parse(pngUri)));
        // A PNG has no EXIF orientation, so 0 is stored.
        assertInfo(pngUri, 0, 20, 50);

        Uri missing = Uri.fromFile(new File(ctx.getCacheDir(), "none.png"));
        // A missing source returns false with the not-found toast and must keep the earlier PNG's
        // info.
        assertFalse(SettingsCategoryFragment.updateSingleImage(ctx, stored(), missing));
        assertEquals(ctx.getString(R.string.msg_err_image_not_found), ShadowToast.getTextOfLatestToast());
        assertInfo(pngUri, 0, 20, 50);
        // The stored copy is still the red PNG, and a 300x400 wallpaper still draws red at its
        // centre.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(WallpaperTest.raw(P).toPath()));
        WallpaperHost h = WallpaperHost.start(300, 400);
        assertEquals(Color.RED, h.bitmap().getPixel(150, 200));
        h.stop();

        File txt = new File(ctx.getCacheDir(), "t.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("no image".getBytes());
        }
        // A text file returns false with the illegal-image toast and clears the info to a null
        // uri, orientation 0 and size 0x0.
        assertFalse(SettingsCategoryFragment.updateSingleImage(ctx, stored(), Uri.fromFile(txt)));
        assertEquals(ctx.getString(R.string.msg_err_illegal_image_smry), ShadowToast.getTextOfLatestToast());
        assertInfo(null, 0, 0, 0);
    }

    /** With an image, ticking cropping enables "cropping settings", which starts CroppingActivity for it; OK stores the values, a null or cancelled result keeps them. */
    @Test
    public void cropping() throws Exception {
        File src = TestSupport.writePng(new File(ctx.getCacheDir(), "c.png"), 40, 20, Color.RED);
        assertTrue(SettingsCategoryFragment.updateSingleImage(ctx, stored(), Uri.fromFile(src)));
        stored().setCroppingValues(ctx, new int[]{1, 2, 3, 4});
        open();
        View settings = act.findViewById(R.id.tvCatCroppingSettings);
        // Cropping settings stay disabled until cropping is enabled, even though values are
        // stored.
        assertFalse(settings.isEnabled());
        act.findViewById(R.id.llayCatEnableCropping).performClick();
        assertTrue(stored().enableCropping);
        assertTrue(settings.isEnabled());
        settings.performClick();
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(CroppingActivity.class.getName(), req.getComponent().getClassName());
        // The request must carry the raw cache file name under "file_name" and the current values,
        // read back through getResult.
        assertEquals(P.getRawCacheFileName(ctx), req.getStringExtra("file_name"));
        assertArrayEquals(new int[]{1, 2, 3, 4}, CroppingActivity.getResult(req));
        Intent result = new Intent();
        // Only the values matter in the result; the file name is null and the orientation 0.
        CroppingActivity.setArguments(result, null, 0, new int[]{5, 6, 7, 8});
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, result);
        assertArrayEquals(new int[]{5, 6, 7, 8}, stored().croppingValues);
        settings.performClick();
        req = shadowOf(act).getNextStartedActivityForResult().intent;
        // An OK result with no values and a cancelled result must both leave {5, 6, 7, 8}, as
        // checked below.
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, new Intent());
        settings.performClick();
        req = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new int[]{5, 6, 7, 8}, stored().croppingValues);
    }

    /**
     * Launches the app as from the launcher, then opens the portrait settings, idling after each
     * step so that posted work finishes.
     */
    private void open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ctx, ImgLiveWpLaunchActivity.class);
        act = Robolectric.buildActivity(ImgLiveWpLaunchActivity.class, launch).setup().get();
        idle();
        act.findViewById(R.id.llayOpenPortraitSettings).performClick();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private Categorized stored() {
        return Categorized.read(ctx, P);
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Opens the dialog behind a settings row and requires that it is showing.
     */
    private Dialog dialog(int row) {
        act.findViewById(row).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Searches the whole window tree for a button whose label matches, and fails the test if none
     * does.
     */
    private Button button(Dialog d, int label) {
        for (Button b : TestSupport.find(d.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(ctx.getString(label))) {
                return b;
            }
        }
        throw new AssertionError("no button");
    }

    /**
     * Writes an image, then sets only its EXIF orientation tag and saves it back.
     */
    private File jpeg(String name, int w, int h, int exif) throws Exception {
        File f = TestSupport.writeImage(new File(ctx.getCacheDir(), name), w, h, Color.BLUE, Color.RED, true);
        ExifInterface ei = new ExifInterface(f.getAbsolutePath());
        ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exif));
        ei.saveAttributes();
        return f;
    }

    /**
     * The thumbnail must be 30 wide and 40 high, which is the 40x30 image after the 90-degree
     * rotation.
     */
    private void assertThumb(int id) {
        ImageView iv = (ImageView) act.findViewById(id);
        assertEquals(View.VISIBLE, iv.getVisibility());
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertEquals(30, b.getWidth());
        assertEquals(40, b.getHeight());
    }

    /**
     * Compares the stored uri, orientation and size with the expected values, building the size as
     * a Point.
     */
    private void assertInfo(String uri, int orientation, int w, int h) {
        Categorized c = stored();
        assertEquals(uri, c.imageUri);
        assertEquals(orientation, c.imageOrientation);
        assertEquals(new Point(w, h), c.imageSize);
    }
}
