/*
 * Hosts the wallpaper settings screen: on creation it repeats data migration until a pass finds
 * nothing left, wires an ad banner through AdManager and places the main settings fragment in the
 * container. An optional intent extra names a category whose fragment is pushed on the next
 * resume. Category fragments replace the main one on the back stack, and the activity routes
 * messages between fragments by tag: image updates go to the main fragment and resize-method
 * choices go to the category fragment. Leaving the screen normally sends CommandNotify on pause,
 * but setLiveWallpaper sets a flag first so leaving for the system wallpaper screen skips it.
 */
package com.belnebex.imglivewp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belnebex.imglivewp.dialogs.SelectListDialogFragment;
import com.belnebex.imglivewp.util.AdManager;
import com.belnebex.imglivewp.util.MigrationUtils;
import com.google.android.gms.ads.AdView;

import java.util.Set;

public class ImgLiveWpLaunchActivity extends FragmentActivity implements SelectListDialogFragment.ItemSelectCallback {
    private static final String TAG = "set-activity";

    private static final String FRAGMENT_TAG_MAIN = "main";
    private static final String FRAGMENT_TAG_CATEGORY = "category";

    static final String EXTRA_OPEN_SETTINGS_CATEGORY = "extra_open_settings_category";

    static final int SELECT_DIALOG_ID_RESIZE_METHOD = 1;

    private AdManager mAdManager;

    /**
     * True only after setLiveWallpaper has launched the system screen; onPause reads it to skip
     * the notification, and onCreate clears it.
     */
    private boolean mSettingLiveWallpaper = false;

    /**
     * Category from the launch intent that is waiting to be opened; set in onCreate, then consumed
     * and cleared in onResume.
     */
    private ImageLiveWallpaperSettings.SettingsCategory mCategoryToMove = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            // Loads and initializes the AsyncTask class on this thread; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        boolean migrated;
        // Repeats migration until a pass reports nothing migrated, waiting 250 ms between passes;
        // all of this runs on the calling thread inside onCreate.
        do {
            migrated = MigrationUtils.migrateFromOlderVersion(this);
            if (migrated) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignore) {
                }
            }
        } while (migrated);
        MigrationUtils.deleteOldCacheFiles(this);

        mSettingLiveWallpaper = false;

        mAdManager = new AdManager(this);
        mAdManager.handleAdOnCreate(R.id.llayAd);

        // Only on a fresh start; after recreation the fragment manager restores its fragments, so
        // adding here again would put a second main fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.flayContainer, new SettingsMainFragment(), FRAGMENT_TAG_MAIN)
                    .commit();

            // -1 means no category was requested; a value n selects SettingsCategory.VALUES[n], so
            // 1 opens VALUES[1], and a value past the array's end throws.
            int cat = getIntent().getIntExtra(EXTRA_OPEN_SETTINGS_CATEGORY, -1);
            if (cat >= 0) {
                mCategoryToMove = ImageLiveWallpaperSettings.SettingsCategory.VALUES[cat];
            }
        }
    }

    @Override
    protected void onPause() {
        mAdManager.handleAdOnPause();
        // Skipped when leaving to set the wallpaper, because setLiveWallpaper marks that case
        // before finishing.
        if (!mSettingLiveWallpaper) {
            CommandNotify.Sender.notifyCommand(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdManager.handleAdOnResume();
        if (mCategoryToMove != null) {
            FragmentManager fm = getSupportFragmentManager();
            // Pops an already open category fragment first so the requested one replaces it
            // instead of stacking on top of it.
            if (fm.findFragmentByTag(FRAGMENT_TAG_CATEGORY) != null) {
                fm.popBackStack();
            }
            moveToCategory(mCategoryToMove);
            mCategoryToMove = null;
        }
    }

    @Override
    protected void onDestroy() {
        mAdManager.handleAdOnDestroy();
        super.onDestroy();
    }

    // helper

    boolean isThisLiveWallpaperCurrentlySet() {
        // getWallpaperInfo returns null when no live wallpaper is active; only the package is
        // compared, so any wallpaper service of this package counts.
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        WallpaperInfo wpi = wpm.getWallpaperInfo();
        return (wpi != null) && TextUtils.equals(wpi.getPackageName(), getPackageName());
    }

    boolean isStartedFromLauncher() {
        // True only when the launching intent carries the launcher category; a missing intent or a
        // missing category set gives false.
        Intent intent = getIntent();
        if (intent != null) {
            Set<String> catSet = intent.getCategories();
            if (catSet != null) {
                return catSet.contains(Intent.CATEGORY_LAUNCHER);
            }
        }
        return false;
    }

    // ads of other screens, made and loaded as AdManager does

    static AdView createAdView(Activity activity) {
        return AdManager.createAdView(activity);
    }

    static void loadAd(AdView adView) {
        AdManager.loadAd(adView);
    }

    static void destroyAdView(AdView adView) {
        adView.destroy();
    }

    // fragment moving

    public void moveToCategory(ImageLiveWallpaperSettings.SettingsCategory category) {
        // Each call builds a new category fragment from its argument bundle and swaps it into the
        // container under the category tag, adding the swap to the back stack so Back returns to
        // the previous fragment.
        Bundle args = new Bundle();
        SettingsCategoryFragment.setArgCategory(args, category);
        Fragment fragment = new SettingsCategoryFragment();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.flayContainer, fragment, FRAGMENT_TAG_CATEGORY);
        ft.addToBackStack(null);
        ft.commit();
    }

    // fragment communication

    void imageUpdated(ImageLiveWallpaperSettings.SettingsCategory category) {
        // Forwards to the main fragment when it exists; the cast assumes that tag only ever holds
        // a SettingsMainFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_MAIN);
        if (fragment != null) {
            ((SettingsMainFragment) fragment).imageUpdated(category);
        }
    }

    // view setup

    static void setRelativeActivate(View parent, int chkId, int layId,
                                    CompoundButton.OnCheckedChangeListener listener) {
        // Clicking the surrounding layout performs a click on the checkbox, which toggles it and
        // so fires the given listener; both ids must exist under parent, or the calls below throw.
        final CheckBox chk = (CheckBox) parent.findViewById(chkId);
        View lay = parent.findViewById(layId);

        chk.setOnCheckedChangeListener(listener);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk.performClick();
            }
        });
    }

    /**
     * Only the resize-method dialog is handled; its chosen value goes to the open category
     * fragment, and the choice is dropped when no category fragment is open.
     */
    @Override
    public void onItemSelect(int which, int dialogType, int value) {
        if (dialogType == ImgLiveWpLaunchActivity.SELECT_DIALOG_ID_RESIZE_METHOD) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CATEGORY);
            if (fragment != null) {
                ((SettingsCategoryFragment) fragment).onResizeMethodSelect(value);
            }
        }
    }

    // wallpaper setting

    static boolean isSetLiveWallpaperSupported() {
        // Jelly Bean brought ACTION_CHANGE_LIVE_WALLPAPER and its component extra.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public void setLiveWallpaper() {
        // JELLY_BEAN and later open this app's wallpaper directly; older systems get the general
        // chooser.
        if (isSetLiveWallpaperSupported()) {
            openLiveWallpaper();
        } else {
            openLiveWallpaperChooser();
        }
        // Set before finish so that the onPause which follows skips the notification.
        mSettingLiveWallpaper = true;
        finish();
    }

    private void openLiveWallpaperChooser() {
        try {
            // The toast asks the user to pick this app by name in the chooser; if no chooser
            // exists, an error toast is shown instead.
            Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
            Toast.makeText(this,
                    getString(R.string.msg_select_app_in_chooser, getString(R.string.app_name)),
                    Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    R.string.msg_err_no_wallpaper_chooser, Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openLiveWallpaper() {
        try {
            // Names this package's ImgLiveWallpaper service as the component to preview; if no
            // activity handles the action, it falls back to the chooser.
            ComponentName name = new ComponentName(getPackageName(),
                    ImgLiveWallpaper.class.getName());
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, name);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openLiveWallpaperChooser();
        }
    }
}
