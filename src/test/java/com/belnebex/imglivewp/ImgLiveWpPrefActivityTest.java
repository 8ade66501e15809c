/*
 * Robolectric tests of the preference screen ImgLiveWpPrefActivity. They cover picking an image
 * per type and the failure cases, moving those values into the category settings, and the folder
 * dialog in multiple mode. They also check the colour, interval, pages, order and OpenGL
 * preferences. click finds a preference's row in the screen's list and returns the latest dialog;
 * pick answers the image request the screen starts.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.Categorized;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImgLiveWpPrefActivityTest {

    /**
     * The index into these arrays is the type, and pick expects request code type + 1.
     */
    private static final String[] PICK_KEYS = {"select_image", "select_land_image", "select_lock_image"};
    /**
     * Prefixes of the orientation keys in the private preferences.
     */
    private static final String[] TYPES = {"PORTRAIT", "LANDSCAPE", "LOCK"};

    private Application app;
    private SharedPreferences prefs;
    private ImgLiveWpPrefActivity act;

    @Before
    public void setUp() {
        TestSupport.resetImageCache();
        app = RuntimeEnvironment.getApplication();
        // The preferences file that the screen reads and writes.
        prefs = app.getSharedPreferences("com.belnebex.imglivewp.prefs", Context.MODE_PRIVATE);
        // Content uris built by TestSupport resolve through this provider; pickImagePerType
        // expects orientation 90 from them.
        Robolectric.setupContentProvider(TestSupport.ImageProvider.class, TestSupport.MEDIA_AUTHORITY);
    }

    private void start() {
        act = Robolectric.buildActivity(ImgLiveWpPrefActivity.class,
                new Intent(app, ImgLiveWpPrefActivity.class)).setup().get();
    }

    private Preference pref(String key) {
        return act.findPreference(key);
    }

    private String summary(String key) {
        CharSequence s = pref(key).getSummary();
        return s == null ? null : s.toString();
    }

    /** Clicks the preference's row in the screen's list, then returns the dialog shown, if any. */
    private Dialog click(String key) {
        // Robolectric's showDialog prepares only a new dialog; Android prepares it at every show.
        act.removeDialog(1);
        act.removeDialog(2);
        ListView lv = act.getListView();
        int i = 0;
        while (lv.getAdapter().getItem(i) != pref(key)) i++;
        shadowOf(lv).performItemClick(i);
        ShadowLooper.idleMainLooper();
        // When the click opens no dialog, this is whatever dialog was shown last, possibly null.
        return ShadowDialog.getLatestDialog();
    }

    private static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(Dialog d) {
        return TestSupport.find(d.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row's folder or file name is read from its tvDirectoryName view.
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvDirectoryName))
                    .getText().toString());
        }
        return out;
    }

    private static String title(Dialog d) {
        return shadowOf(d).getTitle().toString();
    }

    /** Back key to the dialog window, its list holding the focus (none is given in touch mode). */
    private static void back(Dialog d) {
        list(d).requestFocus();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Clicks the entry, checks the picker intent and its request code, answers it with uri. */
    private void pick(int type, Uri uri) {
        click(PICK_KEYS[type]);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        // Request codes run 1, 2, 3 for portrait, landscape and lock.
        assertEquals(type + 1, r.requestCode);
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private File image(String name) throws Exception {
        // Every picked image is a 30x20 red PNG.
        return TestSupport.writePng(new File(app.getCacheDir(), name), 30, 20, 0xffff0000);
    }

    /** Each single-mode entry picks an image that ImageFileUtil caches with name and orientation, shown as summary. */
    @Test
    public void pickImagePerType() throws Exception {
        start();
        String[] caches = {"portrait.cache", "landscape.cache", "lock.cache"};
        String[] names = {"key_image_file", "key_land_image_file", "key_lock_image_file"};
        SharedPreferences priv = app.getSharedPreferences("com.belnebex.imglivewp.private_prefs", 0);
        for (int t = 0; t < 3; t++) {
            File f = image("p" + t + ".png");
            pick(t, TestSupport.contentUri(f));
            // Each type gets its own cache file holding the picked bytes; its path and orientation
            // 90 are stored, and the path is shown as the summary.
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(app.getFileStreamPath(caches[t]).toPath()));
            assertEquals(f.getPath(), prefs.getString(names[t], null));
            assertEquals(90, priv.getInt(TYPES[t] + "_orientation", -1));
            assertEquals(f.getPath(), summary(PICK_KEYS[t]));
        }
    }

    /** Error paths: a cancelled pick changes nothing; an unreadable Uri shows its toast. */
    @Test
    public void pickCancelledOrUnreadable() throws Exception {
        start();
        click(PICK_KEYS[0]);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // A file uri for a missing file must show the get-bitmap toast.
        pick(1, Uri.fromFile(new File(app.getCacheDir(), "none.png")));
        assertEquals(app.getString(R.string.msg_err_get_bitmap_smry), ShadowToast.getTextOfLatestToast());
        for (String k : new String[] {"key_image_file", "key_land_image_file"}) assertFalse(prefs.contains(k));
        // Summaries are empty strings, not null, when nothing was picked.
        assertEquals("", summary(PICK_KEYS[0]));
        assertEquals("", summary(PICK_KEYS[1]));
        assertFalse(app.getFileStreamPath("portrait.cache").exists());
        assertFalse(app.getFileStreamPath("landscape.cache").exists());
    }

    /** An image and border colour set here reach the PORTRAIT category at the next settings start. */
    @Test
    public void valuesMigrateToCurrentSettings() throws Exception {
        start();
        File f = image("m.png");
        pick(0, TestSupport.contentUri(f));
        // Writes the old border colour key directly, so migration can be checked.
        prefs.edit().putInt("key_border_color", 0xff123456).commit();
        // Starting the launch activity moves the old values into the PORTRAIT category.
        Robolectric.buildActivity(ImgLiveWpLaunchActivity.class).setup();
        Categorized c = Categorized.read(app, SettingsCategory.PORTRAIT);
        assertEquals(f.getPath(), c.imageUri);
        assertEquals(90, c.imageOrientation);
        assertEquals(30, c.imageSize.x);
        assertEquals(20, c.imageSize.y);
        assertEquals(0xff123456, c.borderColor);
        assertArrayEquals(Files.readAllBytes(f.toPath()),
                Files.readAllBytes(app.getFileStreamPath(SettingsCategory.PORTRAIT.getRawCacheFileName(app)).toPath()));
        // After migration the old portrait cache file must be gone.
        assertFalse(app.getFileStreamPath("portrait.cache").exists());
    }

    /** In multiple mode each entry opens the folder dialog at its stored folder and stores the folder picked. */
    @Test
    public void selectFolderPerType() throws Exception {
        File root = new File(app.getCacheDir(), "pics");
        new File(root, "a/b").mkdirs();
        String[] keys = {"key_image_dir", "key_image_dir_landscape", "key_image_dir_lock"};
        // The lock folder is set before start, to check that its summary shows the stored folder
        // with a trailing slash.
        prefs.edit().putBoolean("multiple_mode", true).putString(keys[2], root.getPath()).commit();
        start();
        assertEquals(root.getPath() + "/", summary(PICK_KEYS[2]));
        for (int t = 0; t < 3; t++) {
            prefs.edit().putString(keys[t], root.getPath()).commit();
            Dialog d = click(PICK_KEYS[t]);
            assertEquals(root.getPath(), title(d));
            // Row 0 is "../", so row 1 is "a/"; opening it lists "../" and "b/".
            shadowOf(list(d)).performItemClick(1);
            assertEquals(Arrays.asList("../", "b/"), rows(list(d)));
            // The positive button stores the folder currently shown, both as the preference and as
            // the summary.
            button(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(new File(root, "a").getPath(), prefs.getString(keys[t], null));
            assertEquals(new File(root, "a").getPath() + "/", summary(PICK_KEYS[t]));
        }
    }

    /** Rules: the file filter and order, "..", back-key history, cancel at the start folder, external storage start. */
    @Test
    public void folderDialogFilterAndHistory() throws Exception {
        File root = new File(app.getCacheDir(), "pics");
        new File(root, "sub/deep").mkdirs();
        // Only the jpg, jpeg, gif and png names are listed, A.JPG showing that the match ignores
        // case; e.txt, f and g. are left out.
        for (String n : new String[] {"A.JPG", "b.jpeg", "c.gif", "d.png", "e.txt", "f", "g."}) {
            new File(root, n).createNewFile();
        }
        prefs.edit().putBoolean("multiple_mode", true).putString("key_image_dir", root.getPath()).commit();
        start();
        Dialog d = click(PICK_KEYS[0]);
        ListView lv = list(d);
        assertEquals(Arrays.asList("../", "A.JPG", "b.jpeg", "c.gif", "d.png", "sub/"), rows(lv));
        // Clicking a file row (A.JPG) does not change the folder.
        shadowOf(lv).performItemClick(1);
        assertEquals(root.getPath(), title(d));
        // Row 5 is "sub/"; then row 1 in sub is "deep/".
        shadowOf(lv).performItemClick(5);
        shadowOf(lv).performItemClick(1);
        assertEquals(new File(root, "sub/deep").getPath(), title(d));
        // "../" goes up to sub, and that step is also recorded in the back history.
        shadowOf(lv).performItemClick(0);
        assertEquals(new File(root, "sub").getPath(), title(d));
        // Back replays the history: deep, then sub, then root. A back at the start folder closes
        // the dialog and leaves the stored folder unchanged.
        back(d);
        assertEquals(new File(root, "sub/deep").getPath(), title(d));
        back(d);
        back(d);
        assertEquals(root.getPath(), title(d));
        assertTrue(d.isShowing());
        back(d);
        assertFalse(d.isShowing());
        assertEquals(root.getPath(), prefs.getString("key_image_dir", null));

        // The landscape type has no stored folder, so its dialog starts at external storage.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), title(click(PICK_KEYS[1])));
    }

    /** Colour dialogs per type, interval, pages, order and the OpenGL toast. */
    @Test
    public void otherSettings() {
        String[] keys = {"key_border_color", "key_border_color_landscape", "key_border_color_lock"};
        String[] entries = {"border_color", "border_color_land", "border_color_lock"};
        start();
        // Default summaries: an interval of 10 and pages 5, 2, 4.
        assertEquals(app.getString(R.string.pref_smry_multiple_interval, "10"), summary("multiple_interval"));
        assertEquals(app.getString(R.string.pref_smry_scroll_page, 5, 2, 4), summary("scroll_page"));
        assertEquals(app.getResources().getStringArray(R.array.multiple_orders)[0], summary("multiple_order"));
        for (int t = 0; t < 3; t++) {
            // The blue channel differs per type: 0x30 + t.
            prefs.edit().putInt(keys[t], 0xff102030 + t).commit();
            Dialog d = click(entries[t]);
            List<SeekBar> bars = TestSupport.find(d.getWindow().getDecorView(), SeekBar.class);
            assertEquals(Arrays.asList(0x10, 0x20, 0x30 + t), Arrays.asList(
                    bars.get(0).getProgress(), bars.get(1).getProgress(), bars.get(2).getProgress()));
            bars.get(0).setProgress(0x40 + t);
            TestSupport.find(d.getWindow().getDecorView(), Button.class).get(1).performClick();
            assertFalse(d.isShowing());
            // Red raised to 0x40 + t adds t to both red and blue; for t = 1 that gives 0xff412031.
            assertEquals(0xff402030 + t * 0x10001, prefs.getInt(keys[t], 0));
        }

        Dialog d = click("multiple_interval");
        ((EditTextPreference) pref("multiple_interval")).getEditText().setText("2.0");
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.0", prefs.getString("multiple_interval", null));
        assertEquals(app.getString(R.string.pref_smry_multiple_interval, "2"), summary("multiple_interval"));

        // A from-page of 0 is raised to 1, and a to-page of 9 is cut to the 5 pages.
        assertEquals("5,1,5", pages("5", "0", "9"));
        assertEquals(app.getString(R.string.pref_smry_scroll_page, 5, 1, 5), summary("scroll_page"));

        // Row 1 stores "random" and shows the second order label.
        shadowOf(((AlertDialog) click("multiple_order")).getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("random", prefs.getString("multiple_order", null));
        assertEquals(app.getResources().getStringArray(R.array.multiple_orders)[1], summary("multiple_order"));

        // Ticking OpenGL stores true and shows the reset-needed toast.
        click("use_opengl");
        assertTrue(prefs.getBoolean("use_opengl", false));
        assertEquals(app.getString(R.string.msg_change_opengl_needs_reset), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the pages dialog's three fields, confirms, and returns the stored string.
     */
    private String pages(String n, String from, String to) {
        Dialog d = click("scroll_page");
        ((EditText) d.findViewById(R.id.etPages)).setText(n);
        ((EditText) d.findViewById(R.id.etPageFrom)).setText(from);
        ((EditText) d.findViewById(R.id.etPageTo)).setText(to);
        button(d, DialogInterface.BUTTON_POSITIVE);
        return prefs.getString("scroll_page", null);
    }

    /** Rules: the interval range check and PagesDialogPreference's parsing and clamping. */
    @Test
    public void intervalRangeAndPagesParsing() {
        start();
        Preference p = pref("multiple_interval");
        // The bounds 0.5 and 1440 are accepted; values just outside, negatives, text and empty
        // input are refused.
        for (String v : new String[] {"0.5", "1440", "3.25"}) {
            assertTrue(v, p.getOnPreferenceChangeListener().onPreferenceChange(p, v));
        }
        for (String v : new String[] {"0.49", "1440.5", "-1", "x", ""}) {
            assertFalse(v, p.getOnPreferenceChangeListener().onPreferenceChange(p, v));
        }
        Dialog d = click("multiple_interval");
        ((EditTextPreference) p).getEditText().setText("2000");
        button(d, DialogInterface.BUTTON_POSITIVE);
        // 2000 is refused, so the stored value stays at the default 10.
        assertEquals("10", prefs.getString("multiple_interval", null));
        d = click("multiple_interval");
        ((EditTextPreference) p).getEditText().setText("2.5");
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.pref_smry_multiple_interval, "2.5"), summary("multiple_interval"));

        // Missing or unparsable fields become 1, extra fields are ignored, and an empty string
        // gives 1, 1, 1.
        assertArrayEquals(new int[] {7, 1, 1}, PagesDialogPreference.getPageValues("7,,x"));
        assertArrayEquals(new int[] {3, 2, 1}, PagesDialogPreference.getPageValues("3,2,1,9"));
        assertArrayEquals(new int[] {1, 1, 1}, PagesDialogPreference.getPageValues(""));
        // Pages 0 is raised to 1; from 3 and to -2 both end at 1.
        assertEquals("1,1,1", pages("0", "3", "-2"));
        assertEquals("4,1,2", pages("4", "x", "2"));
        // From 8 is cut to the 6 pages, and an empty to-page becomes 1.
        assertEquals("6,6,1", pages("6", "8", ""));
    }
}
