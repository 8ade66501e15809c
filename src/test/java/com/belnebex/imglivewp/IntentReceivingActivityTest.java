/*
 * Robolectric tests that send IntentReceivingActivity a shared or attached JPEG, pick a category
 * in its dialog, confirm it, and then check what was stored. setUp writes a 40x30 image tagged
 * with EXIF rotation 90. It also registers a CommandNotify receiver whose values go into a list,
 * so tests can count wallpaper notifications. start builds the activity and drains the main looper
 * so the dialog is posted. dialog and ok fetch and confirm that dialog. assertStored reads a
 * category back and compares its Uri, orientation, size and raw cache bytes against the source
 * file.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.Categorized;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentReceivingActivityTest {

    private Application app;
    private File img;
    /**
     * Each notification the receiver gets adds one entry here. After a normal store the size is 1;
     * when settings are opened or the store fails it stays empty.
     */
    private final List<Integer> notified = new ArrayList<>();
    private CommandNotify.Receiver receiver;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else in setup, so each test starts with a reset image cache.
        TestSupport.resetImageCache();
        app = RuntimeEnvironment.getApplication();
        // The 40x30 size written here is the size assertStored expects in imageSize.
        img = TestSupport.writeImage(new File(app.getCacheDir(), "s.jpg"), 40, 30, 0xff00ff00, 0xff0000ff, true);
        ExifInterface exif = new ExifInterface(img.getPath());
        // Rotation 90 is what assertStored expects as imageOrientation. Because it still expects
        // x=40 and y=30, the stored size is not swapped for the rotation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        receiver = new CommandNotify.Receiver(app);
        // notified::add makes every received notification observable to the tests.
        receiver.registerReceiver(app, notified::add);
    }

    private IntentReceivingActivity start(Intent intent) {
        // setClass points the caller's intent at the activity. setup() takes it through create,
        // start and resume, and the idle call runs posted work so the dialog exists before
        // dialog() is called.
        IntentReceivingActivity a = Robolectric.buildActivity(IntentReceivingActivity.class,
                intent.setClass(app, IntentReceivingActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Intent send(Uri uri) {
        // ACTION_SEND carries the image Uri in EXTRA_STREAM, not as the intent data.
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        // The looper is drained after the click so the positive handler's posted work finishes
        // before any assertion.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertStored(SettingsCategory cat, Uri uri) throws Exception {
        Categorized c = Categorized.read(app, cat);
        assertEquals(uri.toString(), c.imageUri);
        assertEquals(90, c.imageOrientation);
        assertEquals(40, c.imageSize.x);
        assertEquals(30, c.imageSize.y);
        // The raw cache file must be byte-identical to the source, including the EXIF edit made in
        // setUp.
        assertArrayEquals(Files.readAllBytes(img.toPath()),
                Files.readAllBytes(app.getFileStreamPath(cat.getRawCacheFileName(app)).toPath()));
    }

    /** A shared image goes to the picked enabled category, the wallpaper is notified, the activity finishes. */
    @Test
    public void sharedImageStoredToPickedCategory() throws Exception {
        ImageLiveWallpaperSettings.read(app).setCategoryEnabled(app, SettingsCategory.LANDSCAPE, true);
        Uri uri = Uri.fromFile(img);
        IntentReceivingActivity a = start(send(uri));
        AlertDialog d = dialog();
        // Portrait is checked by default. Landscape was enabled above, while the two lock
        // categories were not, so their radios stay disabled.
        assertTrue(((RadioButton) d.findViewById(R.id.radPortrait)).isChecked());
        assertTrue(d.findViewById(R.id.radLandscape).isEnabled());
        assertFalse(d.findViewById(R.id.radLockPortrait).isEnabled());
        assertFalse(d.findViewById(R.id.radLockLanscape).isEnabled());
        ((RadioButton) d.findViewById(R.id.radLandscape)).setChecked(true);
        ok(d);
        assertStored(SettingsCategory.LANDSCAPE, uri);
        // Only the picked category is written; portrait keeps no image.
        assertNull(Categorized.read(app, SettingsCategory.PORTRAIT).imageUri);
        assertEquals(1, notified.size());
        assertTrue(a.isFinishing());
    }

    /** Rules: the Uri is taken from EXTRA_STREAM before the data; ATTACH_DATA carries it as data. */
    @Test
    public void uriFromStreamThenData() throws Exception {
        Uri uri = Uri.fromFile(img);
        // The data Uri points to a file that was never written. The store still succeeds with the
        // real file, so the EXTRA_STREAM Uri took precedence.
        start(send(uri).setData(Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
        ok(dialog());
        assertStored(SettingsCategory.PORTRAIT, uri);

        ImageLiveWallpaperSettings.read(app).setCategoryEnabled(app, SettingsCategory.LOCK_PORTRAIT, true);
        // Lock portrait is enabled first so its radio can be chosen; ATTACH_DATA supplies the Uri
        // only through setDataAndType.
        start(new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, "image/jpeg"));
        ((RadioButton) dialog().findViewById(R.id.radLockPortrait)).setChecked(true);
        ok(dialog());
        assertStored(SettingsCategory.LOCK_PORTRAIT, uri);
    }

    /** Rule: "open settings" starts the settings at that category instead of notifying. */
    @Test
    public void openSettingsShowsCategory() throws Exception {
        ImageLiveWallpaperSettings.read(app).setCategoryEnabled(app, SettingsCategory.LOCK_LANDSCAPE, true);
        Uri uri = Uri.fromFile(img);
        IntentReceivingActivity a = start(send(uri));
        AlertDialog d = dialog();
        ((RadioButton) d.findViewById(R.id.radLockLanscape)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.chkOpenSettings)).setChecked(true);
        ok(d);
        assertStored(SettingsCategory.LOCK_LANDSCAPE, uri);
        // With the open-settings box checked, the store happens but no notification is sent.
        assertTrue(notified.isEmpty());
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImgLiveWpLaunchActivity.class.getName(), next.getComponent().getClassName());
        // The category travels as its ordinal in an int extra, with -1 as the default if it is
        // missing.
        assertEquals(SettingsCategory.LOCK_LANDSCAPE.ordinal(),
                next.getIntExtra(ImgLiveWpLaunchActivity.EXTRA_OPEN_SETTINGS_CATEGORY, -1));
        // Feeding that same intent to the launch activity must resume the "category" fragment and
        // set the title to the category's name.
        ImgLiveWpLaunchActivity s = Robolectric.buildActivity(ImgLiveWpLaunchActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsCategoryFragment f = (SettingsCategoryFragment)
                s.getSupportFragmentManager().findFragmentByTag("category");
        assertTrue(f.isResumed());
        assertEquals(app.getString(R.string.lbl_category_name_lock_landscape), s.getTitle().toString());
    }

    /** Error paths: a category not enabled and an unreadable Uri store nothing and keep the activity open. */
    @Test
    public void disabledCategoryOrUnreadableUriKeepsActivityOpen() {
        // Landscape is not enabled here, yet its radio is checked programmatically, so confirming
        // must refuse the disabled category.
        IntentReceivingActivity a = start(send(Uri.fromFile(img)));
        ((RadioButton) dialog().findViewById(R.id.radLandscape)).setChecked(true);
        ok(dialog());
        assertNull(Categorized.read(app, SettingsCategory.LANDSCAPE).imageUri);
        assertFalse(a.isFinishing());

        // none.png was never written, so reading the Uri fails and the not-found toast is shown.
        a = start(send(Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
        ok(dialog());
        assertEquals(app.getString(R.string.msg_err_image_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(Categorized.read(app, SettingsCategory.PORTRAIT).imageUri);
        assertFalse(a.isFinishing());
        assertTrue(notified.isEmpty());
    }
}
