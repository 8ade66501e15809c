/*
 * Moves settings and cached images from the older preference files into the new settings model
 * once, guarded by a "migrated" flag and a "migrating" flag in the common preferences.
 * migrateFromOlderVersion copies the global options, then runs migrateCategory for portrait,
 * landscape and lock portrait, enabling each category only if its migration succeeded. Each
 * category copies its old cache file to the new cache name, reads the image size from the copy,
 * writes image info, border color and resize method, and deletes the old file. The class also
 * shows or hides a notice pointing to a configured URL and deletes per-category resized cache
 * files.
 */
package com.belnebex.imglivewp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.Categorized;
import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;
import com.belnebex.imglivewp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to migrate older version settings.
 */
public class MigrationUtils {
    private static final String TAG = "migration-utils";
    private static final boolean DEBUG = false;

    /**
     * Image file keys in the old shared preferences; each category passes its own image, border
     * color and resize key set to migrateCategory.
     */
    private static final String PREF_KEY_IMAGE_FILE = "key_image_file";
    private static final String PREF_KEY_IMAGE_FILE_LANDSCAPE = "key_land_image_file";
    private static final String PREF_KEY_IMAGE_FILE_LOCK = "key_lock_image_file";

    private static final String PREF_KEY_BORDER_COLOR = "key_border_color";
    private static final String PREF_KEY_BORDER_COLOR_LANDSCAPE = "key_border_color_landscape";
    private static final String PREF_KEY_BORDER_COLOR_LOCK = "key_border_color_lock";

    private static final String PREF_KEY_RESIZE_TO_WIDTH = "resize_to_width";
    private static final String PREF_KEY_RESIZE_TO_WIDTH_LANDSCAPE = "resize_to_width_land";
    private static final String PREF_KEY_RESIZE_TO_WIDTH_LOCK = "resize_to_width_lock";

    /**
     * Old cache files in app-private storage, one per category, copied and then deleted by
     * migrateCategory.
     */
    private static final String FILE_NAME_PORTRAIT = "portrait.cache";
    private static final String FILE_NAME_LANDSCAPE = "landscape.cache";
    private static final String FILE_NAME_LOCK = "lock.cache";

    /**
     * These keys are read from the old private preferences file, not the old shared one.
     */
    private static final String PREF_KEY_ORIENTATION_PORTRAIT = "PORTRAIT_orientation";
    private static final String PREF_KEY_ORIENTATION_LANDSCAPE = "LANDSCAPE_orientation";
    private static final String PREF_KEY_ORIENTATION_LOCK = "LOCK_orientation";

    private static final String PREF_KEY_EXCLUDE_STATUS_BAR = "exclude_status_bar";
    private static final String PREF_KEY_LOW_RESO = "low_reso";
    private static final String PREF_KEY_USE_16_BIT = "use_16bit";

    /**
     * Used when the old file has no border color for a category.
     */
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    private static final String OLD_VERSION_SHARED_PREFS_NAME = "com.belnebex.imglivewp.prefs";
    private static final String OLD_VERSION_PRIVATE_PREFS_NAME = "com.belnebex.imglivewp.private_prefs";

    /**
     * Only checked for presence: this key or the portrait image key means old image settings
     * exist.
     */
    private static final String PREF_KEY_IMAGE_DIR = "key_image_dir";

    /**
     * migrate from older version if needed
     *
     * @param context the context
     * @return true if another migration is still running, otherwise return false.
     */
    public static synchronized boolean migrateFromOlderVersion(Context context) {
        // The common preferences hold both the completion flag and the running flag.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.res_prefs_common_name), Context.MODE_PRIVATE);
        if (isMigratedFromOlderVersion(context, preferences)) {
            return false;
        }

        // Returning true tells the caller a run is under way; synchronized serializes calls within
        // the process, and the flag is persisted.
        if (isMigrationRunning(context, preferences)) {
            return true;
        }

        try {
            // Set before any reading so other callers see it; the finally block clears it on every
            // exit, including the early return and exceptions.
            setMigrationRunning(context, preferences, true);
            SharedPreferences old = context.getSharedPreferences(OLD_VERSION_SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);

            boolean hasImageSettings = old.contains(PREF_KEY_IMAGE_FILE)
                    || old.contains(PREF_KEY_IMAGE_DIR);

            // Returns without writing the completion flag, so this check is repeated on every
            // later call.
            if (!hasImageSettings) {
                return false;
            }

            // Global options are copied with false as the default when an old key is missing.
            ImageLiveWallpaperSettings newSettings = ImageLiveWallpaperSettings.read(context);
            newSettings.setExcludeStatusBar(context,
                    old.getBoolean(PREF_KEY_EXCLUDE_STATUS_BAR, false));
            newSettings.setUseLowReso(context, old.getBoolean(PREF_KEY_LOW_RESO, false));
            newSettings.setUse16BitColor(context, old.getBoolean(PREF_KEY_USE_16_BIT, false));

            // portrait
            {
                // A false result disables the category, e.g. no landscape image key leaves
                // LANDSCAPE disabled while portrait may still migrate.
                Categorized categorized = newSettings.getCategorizedSetting(
                        SettingsCategory.PORTRAIT);
                boolean result = migrateCategory(context, old,
                        categorized, PREF_KEY_IMAGE_FILE, FILE_NAME_PORTRAIT,
                        PREF_KEY_ORIENTATION_PORTRAIT,
                        PREF_KEY_BORDER_COLOR, PREF_KEY_RESIZE_TO_WIDTH);
                newSettings.setCategoryEnabled(context, SettingsCategory.PORTRAIT, result);
            }
            // landscape
            {
                Categorized categorized = newSettings.getCategorizedSetting(
                        SettingsCategory.LANDSCAPE);
                boolean result = migrateCategory(context, old,
                        categorized, PREF_KEY_IMAGE_FILE_LANDSCAPE, FILE_NAME_LANDSCAPE,
                        PREF_KEY_ORIENTATION_LANDSCAPE,
                        PREF_KEY_BORDER_COLOR_LANDSCAPE, PREF_KEY_RESIZE_TO_WIDTH_LANDSCAPE);
                newSettings.setCategoryEnabled(context, SettingsCategory.LANDSCAPE, result);
            }
            // lock portrait
            {
                Categorized categorized = newSettings.getCategorizedSetting(
                        SettingsCategory.LOCK_PORTRAIT);
                boolean result = migrateCategory(context, old,
                        categorized, PREF_KEY_IMAGE_FILE_LOCK, FILE_NAME_LOCK,
                        PREF_KEY_ORIENTATION_LOCK,
                        PREF_KEY_BORDER_COLOR_LOCK, PREF_KEY_RESIZE_TO_WIDTH_LOCK);
                newSettings.setCategoryEnabled(context, SettingsCategory.LOCK_PORTRAIT, result);
            }
            // migration finished
            migrateCompletedFromOlderVersion(context, preferences);
        } finally {
            setMigrationRunning(context, preferences, false);
        }

        return false;
    }

    /**
     * migrate setting for specified category
     *
     * @param context          the context
     * @param oldSettings      old shared preferences
     * @param categorized      the categorized object for new settings
     * @param keyImageFile     the key to get image file name
     * @param sourceCacheFile  the file name for cached image
     * @param keyOrientation   the key of orientation
     * @param keyBorderColor   the key of border color
     * @param keyResizeToWidth the key of resize method
     * @return true if successfully migrated
     */
    private static boolean migrateCategory(Context context, SharedPreferences oldSettings,
                                           Categorized categorized,
                                           String keyImageFile,
                                           String sourceCacheFile,
                                           String keyOrientation,
                                           String keyBorderColor,
                                           String keyResizeToWidth) {
        // A category with no image file key fails without touching any file.
        String imageFile = oldSettings.getString(keyImageFile, null);
        if (imageFile == null) {
            return false;
        }

        // copy cache file
        String newCacheFile = categorized.category.getRawCacheFileName(context);

        InputStream source = null;
        OutputStream target = null;
        try {
            // A missing old cache file throws FileNotFoundException, an IOException, so the
            // category fails and no settings are written.
            source = new BufferedInputStream(context.openFileInput(sourceCacheFile));
            target = new BufferedOutputStream(
                    context.openFileOutput(newCacheFile, Context.MODE_PRIVATE));
            int data;
            // Copies one byte per read; the buffered streams keep this from turning into a system
            // call per byte.
            while ((data = source.read()) != -1) {
                target.write(data);
            }
            // Closing flushes the buffer; a failed flush is a failed copy.
            target.close();
        } catch (IOException e) {
            // Returns before any settings are written, leaving the old cache file in place.
            return false;
        } finally {
            // Both streams are closed on every path; close errors here are ignored because success
            // was already decided above.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
            if (target != null) {
                try {
                    target.close();
                } catch (IOException ignored) {
                }
            }
        }

        // migrate settings
        int borderColor = oldSettings.getInt(keyBorderColor, DEFAULT_BORDER_COLOR);
        // true maps to WIDTH; false or a missing key maps to HEIGHT.
        boolean resizeToWidth = oldSettings.getBoolean(keyResizeToWidth, false);

        ImageLiveWallpaperSettings.ResizeMethod method = resizeToWidth ?
                ImageLiveWallpaperSettings.ResizeMethod.WIDTH :
                ImageLiveWallpaperSettings.ResizeMethod.HEIGHT;

        Point imageSize;
        try {
            // The size comes from the new copy; if it cannot be read the category fails but the
            // copied file remains.
            File file = context.getFileStreamPath(newCacheFile);
            imageSize = ImageUtils.getImageSize(file);
        } catch (IOException e) {
            return false;
        }

        // Defaults to 0 when the old private preferences lack the key.
        int orientation = context.getSharedPreferences(OLD_VERSION_PRIVATE_PREFS_NAME,
                Context.MODE_PRIVATE).getInt(keyOrientation, 0);
        // Settings are written only after both the copy and the size read succeeded.
        categorized.setImageInfo(context, imageFile, orientation, imageSize);
        categorized.setBorderColor(context, borderColor);
        categorized.setResizeMethod(context, method);

        // delete old file
        context.getFileStreamPath(sourceCacheFile).delete();
        // Reached only after the old cache file deletion just above, whose result is not checked.
        return true;
    }

    /**
     * Stays false until migrateCompletedFromOlderVersion writes the flag.
     */
    private static boolean isMigratedFromOlderVersion(Context context,
                                                      SharedPreferences preferences) {
        String migratedKey = context.getString(R.string.pref_key_migrated_from_older_version);
        return preferences.getBoolean(migratedKey, false);
    }

    private static boolean isMigrationRunning(Context context, SharedPreferences preferences) {
        String key = context.getString(R.string.pref_key_migrating);
        return preferences.getBoolean(key, false);
    }

    /**
     * commit writes synchronously so the flag is on disk before migration continues; its boolean
     * result is ignored.
     */
    @SuppressLint("CommitPrefEdits")
    private static void setMigrationRunning(Context context, SharedPreferences preferences,
                                            boolean running) {
        String key = context.getString(R.string.pref_key_migrating);
        preferences.edit().putBoolean(key, running).commit();
    }

    @SuppressLint("CommitPrefEdits")
    private static void migrateCompletedFromOlderVersion(Context context,
                                                         SharedPreferences preferences) {
        String migratedKey = context.getString(R.string.pref_key_migrated_from_older_version);
        preferences.edit().putBoolean(migratedKey, true).commit();
    }

    /**
     * Shows the notice view unless it was dismissed; the yes button opens the configured URL and
     * the no button hides the view and stores the dismissal.
     */
    public static void setVisibilityOfMigrationNoticeToWpChanger(Context context,
                                                                 final View view, Button yesButton, Button noButton,
                                                                 boolean forceShow) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.res_prefs_common_name), Context.MODE_PRIVATE);
        boolean dismiss = preferences.getBoolean(context.getString(
                R.string.pref_key_dismiss_migration_notice), false);

        // forceShow clears a stored dismissal (asynchronously via apply) so the notice appears now
        // and on later calls.
        if (dismiss && forceShow) {
            dismiss = false;
            preferences.edit()
                    .putBoolean(context.getString(R.string.pref_key_dismiss_migration_notice), false)
                    .apply();
        }

        if (dismiss) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            String url = context.getString(R.string.res_wpchanger_url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Listeners are attached only when the view is shown.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(intent);
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissMigrationNoticeToWpChanger(context, view);
                }
            });
        }
    }

    /**
     * Hides the view at once and stores the dismissal so later calls without forceShow keep it
     * hidden.
     */
    private static void dismissMigrationNoticeToWpChanger(Context context, View view) {
        view.setVisibility(View.GONE);
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.res_prefs_common_name), Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean(context.getString(R.string.pref_key_dismiss_migration_notice), true)
                .apply();
    }

    /**
     * delete old cache files if found
     *
     * @param context the context
     */
    public static void deleteOldCacheFiles(Context context) {
        // Each file name is the prefix resource plus the enum constant name; missing files are
        // fine since delete results are ignored.
        for (SettingsCategory category : SettingsCategory.VALUES) {
            context.getFileStreamPath(
                    context.getString(R.string.res_category_resized_cache_file_name_prefix)
                            + category.name()).delete();
        }
    }
}
