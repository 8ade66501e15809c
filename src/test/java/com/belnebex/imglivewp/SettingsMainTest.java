/*
 * Robolectric tests for the main settings screen that ImgLiveWpLaunchActivity shows: thumbnails,
 * category and global toggles, the set-live-wallpaper button and its chooser fallback, the about
 * and privacy links, and the migration notice. start builds the activity from ACTION_MAIN, adding
 * CATEGORY_LAUNCHER on request. It keeps the controller so tests can drive pause, stop and
 * destroy, and it returns the svRoot scroll view. click performs a click and drains the main
 * looper so handlers finish before assertions. setUp clears the shadowed current wallpaper and
 * registers a CommandNotify receiver that records commands; tearDown unregisters it.
 */
package com.belnebex.imglivewp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

    /**
     * CAT_CHK, CAT_ROW, CAT_OPEN and CATS are parallel arrays: index c in each belongs to CATS[c],
     * so their orders must stay aligned.
     */
    private static final int[] CAT_CHK = {R.id.chkEnableLandscape, R.id.chkEnableLockPortrait, R.id.chkEnableLockLandscape};
    private static final int[] CAT_ROW = {R.id.llayEnableLandscape, R.id.llayEnableLockPortrait, R.id.llayEnableLockLandscape};
    private static final int[] CAT_OPEN = {R.id.llayOpenLandscapeSettings, R.id.llayOpenLockPortraitSettings, R.id.llayOpenLockLandscapeSettings};
    private static final SettingsCategory[] CATS = {SettingsCategory.LANDSCAPE, SettingsCategory.LOCK_PORTRAIT, SettingsCategory.LOCK_LANDSCAPE};
    /**
     * The GLOBAL rows, GLOBAL_CHK boxes and the fields returned by globals() share one order, and
     * assertToggles compares them by index.
     */
    private static final int[] GLOBAL = {R.id.llayExcludeStatusBar, R.id.llayExcludeNavigationBar, R.id.llayReleaseBitmap,
            R.id.llayUseLowResolution, R.id.llayUse16BitColor, R.id.llayDisableCache};
    private static final int[] GLOBAL_CHK = {R.id.chkExcludeStatusBar, R.id.chkExcludeNavigationBar, R.id.chkReleaseBitmap,
            R.id.chkUseLowResolution, R.id.chkUse16BitColor, R.id.chkDisableCache};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Integer> commands = new ArrayList<>();
    private final CommandNotify.Receiver receiver = new CommandNotify.Receiver(ctx);
    private ActivityController<ImgLiveWpLaunchActivity> ctrl;
    private ImgLiveWpLaunchActivity act;

    @Before
    public void setUp() {
        TestSupport.resetImageCache();
        // A null wallpaperInfo means no live wallpaper is current; launcherDetection sets it to
        // this app's own service.
        WallpaperManagerShadow.wallpaperInfo = null;
        receiver.registerReceiver(ctx, commands::add);
    }

    @After
    public void tearDown() {
        // Removes the receiver registered in setUp, so each test's receiver is unregistered after
        // that test.
        receiver.unregisterReceiver(ctx);
    }

    private View start(boolean launcher) {
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(ctx, ImgLiveWpLaunchActivity.class);
        if (launcher) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The controller is kept in a field so tests can drive pause, stop and destroy explicitly.
        ctrl = Robolectric.buildActivity(ImgLiveWpLaunchActivity.class, i).setup();
        act = ctrl.get();
        ShadowLooper.idleMainLooper();
        return act.findViewById(R.id.svRoot);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int vis(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static boolean[] globals(ImageLiveWallpaperSettings s) {
        // This order must match GLOBAL and GLOBAL_CHK, since assertToggles indexes all three with
        // the same g.
        return new boolean[]{s.excludeStatusBar, s.excludeNavigationBar, s.releaseBitmap, s.useLowReso, s.use16BitColor, s.disableCache};
    }

    /** Checks that the category and global toggles are stored as wanted and shown on screen. */
    private void assertToggles(View root, boolean on) {
        ImageLiveWallpaperSettings s = ImageLiveWallpaperSettings.read(ctx);
        for (int c = 0; c < CATS.length; c++) {
            assertEquals(on, s.hasCategorizedSetting(CATS[c]));
            assertEquals(on, ((CheckBox) root.findViewById(CAT_CHK[c])).isChecked());
            // Each category's "open settings" row is enabled exactly when that category is
            // enabled.
            assertEquals(on, root.findViewById(CAT_OPEN[c]).isEnabled());
        }
        for (int g = 0; g < GLOBAL.length; g++) {
            assertEquals(on, globals(s)[g]);
            assertEquals(on, ((CheckBox) root.findViewById(GLOBAL_CHK[g])).isChecked());
        }
    }

    /**
     * AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order. A countdown queued
     * now therefore runs only after the thumbnail loads queued before it. The wait is bounded at
     * 20 seconds, and the final idle delivers their results on the main looper.
     */
    private static void awaitThumbnails() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    /** Launcher start shows the main screen, thumbnails, ad, set button; rows open their category. */
    @Test
    public void j6MainScreenFromLauncher() throws Exception {
        File img = TestSupport.writePng(new File(ctx.getCacheDir(), "p.png"), 300, 200, Color.RED);
        // This stores a real 300x200 red image for PORTRAIT, so its thumbnail can be checked
        // later.
        assertTrue(SettingsCategoryFragment.updateSingleImage(ctx,
                ImageLiveWallpaperSettings.Categorized.read(ctx, SettingsCategory.PORTRAIT), Uri.fromFile(img)));
        // A stale resized cache file named by the prefix plus "PORTRAIT" is planted; starting the
        // screen is expected to delete it.
        File resized = ctx.getFileStreamPath(ctx.getString(R.string.res_category_resized_cache_file_name_prefix) + "PORTRAIT");
        TestSupport.writePng(resized, 4, 4, Color.RED);

        View root = start(true);
        awaitThumbnails();
        assertFalse(resized.exists());
        assertSame(root, act.findViewById(R.id.flayContainer).findViewById(R.id.svRoot));
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("main") instanceof SettingsMainFragment);
        ImageView thumb = root.findViewById(R.id.ivPortraitImageThumbnail);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals(Color.RED, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(2, 2));
        // The other three categories have no image, so their thumbnails stay INVISIBLE rather than
        // GONE.
        for (int id : new int[]{R.id.ivLandscapeImageThumbnail, R.id.ivLockPortraitImageThumbnail, R.id.ivLockLandscapeImageThumbnail}) {
            assertEquals(View.INVISIBLE, vis(root, id));
        }
        TextView ad = (TextView) ((ViewGroup) act.findViewById(R.id.llayAd)).getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
        assertEquals(View.VISIBLE, vis(root, R.id.btnSetLiveWallpaper));
        assertEquals(View.GONE, vis(root, R.id.tvSettingsNotice));

        // The rows are ordered to match SettingsCategory.VALUES, which puts PORTRAIT first and
        // then the CATS order. The argument and title checks index VALUES with r, so this order
        // must stay in step.
        int[] rows = {R.id.llayOpenPortraitSettings, CAT_OPEN[0], CAT_OPEN[1], CAT_OPEN[2]};
        for (int r = 0; r < rows.length; r++) {
            // svRoot is looked up again on each pass instead of reusing root, since popping the
            // back stack can give the main fragment a new view.
            click(act.findViewById(R.id.svRoot), rows[r]);
            Fragment f = act.getSupportFragmentManager().findFragmentByTag("category");
            assertTrue(f instanceof SettingsCategoryFragment);
            assertEquals(SettingsCategory.VALUES[r].name(), f.getArguments().getString("category"));
            assertEquals(act.getString(SettingsCategory.VALUES[r].getDescriptionStrId()), act.getTitle().toString());
            // Popping returns to the main fragment before the next row is clicked.
            act.getSupportFragmentManager().popBackStack();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Category and global toggles are stored at once, shown on the next start; onPause notifies. */
    @Test
    public void j7TogglesStoredAndNotified() {
        View root = start(true);
        assertToggles(root, false);
        // Clicking a row toggles its checkbox, and the setting is written at once.
        for (int id : CAT_ROW) {
            click(root, id);
        }
        for (int id : GLOBAL) {
            click(root, id);
        }
        assertToggles(root, true);
        // Storing the toggles sends no command; only the pause below notifies, once.
        assertTrue(commands.isEmpty());
        ctrl.pause();
        assertEquals(1, commands.size());
        ctrl.stop().destroy();
        // A fresh activity reads the stored values, so every toggle must still be on.
        assertToggles(start(true), true);
    }

    /** The button asks to change the live wallpaper to ImgLiveWallpaper, then finishes without notifying. */
    @Test
    public void j8SetLiveWallpaper() {
        // The button requests ACTION_CHANGE_LIVE_WALLPAPER with this app's wallpaper component as
        // the extra.
        click(start(true), R.id.btnSetLiveWallpaper);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
        assertEquals(new ComponentName(ctx, ImgLiveWallpaper.class),
                i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(act.isFinishing());
        // Even after a full pause/stop/destroy, no command is sent when the activity left through
        // this button.
        ctrl.pause().stop().destroy();
        assertTrue(commands.isEmpty());
    }

    /** About dialog, privacy link, re-show of the notice with scroll to top, the notice's buttons. */
    @Test
    public void j9AboutPrivacyNotice() {
        View root = start(true);
        click(root, R.id.tvAboutApplication);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        String text = ((TextView) shadowOf(dlg).getView()).getText().toString();
        // The about text must begin with the app name followed by " version 1.0" and a newline.
        assertTrue(text, text.startsWith(act.getString(R.string.app_name) + " version 1.0\n"));
        dlg.dismiss();

        click(root, R.id.tvPrivacyPolicy);
        assertView(R.string.res_url_privacy_policy);

        // On fresh settings the migration notice is visible by default.
        assertEquals(View.VISIBLE, vis(root, R.id.llayMigrationNotice));
        click(root, R.id.btnOpenWpChanger);
        assertView(R.string.res_wpchanger_url);
        click(root, R.id.btnDismiss);
        assertEquals(View.GONE, vis(root, R.id.llayMigrationNotice));
        ctrl.pause().stop().destroy();

        root = start(true);
        assertEquals(View.GONE, vis(root, R.id.llayMigrationNotice));
        // The view is scrolled down first so the reshow click can be shown to scroll back to 0.
        root.scrollTo(0, 300);
        assertTrue(root.getScrollY() > 0);
        click(root, R.id.tvReshowMigrationNotice);
        assertEquals(View.VISIBLE, vis(root, R.id.llayMigrationNotice));
        assertEquals(0, root.getScrollY());
    }

    /** Rule: with no handler for the direct request the chooser opens with its toast; with no chooser, the error toast. */
    @Test
    public void chooserFallback() {
        // checkActivities(true) makes startActivity fail when nothing resolves the intent. With
        // neither the direct request nor the chooser resolvable, no activity is recorded and the
        // error toast is shown, but the activity still finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(start(true), R.id.btnSetLiveWallpaper);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.msg_err_no_wallpaper_chooser), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "chooser";
        ri.activityInfo.name = "chooser.Chooser";
        // Once a resolver is registered for the chooser action, the button falls back to it and
        // shows the toast formatted with the app name.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), ri);
        click(start(true), R.id.btnSetLiveWallpaper);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
        assertEquals(ctx.getString(R.string.msg_select_app_in_chooser, ctx.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the next started activity is an ACTION_VIEW whose data is the Uri parsed from
     * the given string resource.
     */
    private void assertView(int urlRes) {
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(act.getString(urlRes)), i.getData());
    }

    /** Rule: the set button needs CATEGORY_LAUNCHER and another wallpaper current; else the notice shows. */
    @Test
    public void launcherDetection() throws Exception {
        // Without CATEGORY_LAUNCHER the set button is hidden and the settings notice is shown
        // instead.
        View root = start(false);
        assertFalse(act.isStartedFromLauncher());
        assertEquals(View.GONE, vis(root, R.id.btnSetLiveWallpaper));
        assertEquals(View.VISIBLE, vis(root, R.id.tvSettingsNotice));

        // Makes this app's own wallpaper service the current one. Even with a launcher start, the
        // button must then stay hidden.
        WallpaperManagerShadow.wallpaperInfo = new WallpaperInfo(ctx, ctx.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(ctx.getPackageName()), PackageManager.GET_META_DATA));
        root = start(true);
        assertTrue(act.isStartedFromLauncher());
        assertEquals(View.GONE, vis(root, R.id.btnSetLiveWallpaper));
        assertEquals(View.VISIBLE, vis(root, R.id.tvSettingsNotice));
    }

    /** Rule: each guard compares with the value last stored, so toggling off and on again is stored each time. */
    @Test
    public void guardsFollowStoredValue() {
        View root = start(true);
        // The rounds go on, off, on, clicking the checkboxes directly, so each click has to write
        // a value that differs from the one stored before it.
        for (boolean on : new boolean[]{true, false, true}) {
            for (int id : CAT_CHK) {
                click(root, id);
            }
            for (int id : GLOBAL_CHK) {
                click(root, id);
            }
            assertToggles(root, on);
        }
    }

    /** Rule: the dismissal is stored; re-showing clears it, so the notice shows on the next start. */
    @Test
    public void noticeDismissalStored() {
        // The first start has no launcher category, so the dismissal is stored whichever way the
        // screen was opened.
        View root = start(false);
        click(root, R.id.btnDismiss);
        ctrl.pause().stop().destroy();
        root = start(true);
        assertEquals(View.GONE, vis(root, R.id.llayMigrationNotice));
        click(root, R.id.tvReshowMigrationNotice);
        ctrl.pause().stop().destroy();
        assertEquals(View.VISIBLE, vis(start(false), R.id.llayMigrationNotice));
    }
}
