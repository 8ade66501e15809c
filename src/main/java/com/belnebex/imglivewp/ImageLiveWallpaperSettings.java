/*
 * Holds the live wallpaper settings as a snapshot: one Categorized block per SettingsCategory,
 * plus common flags and per-category enable switches. Each category keeps its values in its own
 * SharedPreferences file, named by a resource prefix plus the enum name; the common flags share
 * one file. read builds the snapshot from storage. Each setter changes the field and then writes
 * that one key at once, so no separate save step is needed. The arrays are indexed by
 * SettingsCategory ordinal, and PORTRAIT is always enabled after read.
 */
package com.belnebex.imglivewp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Surface;

import com.belnebex.imglivewp.util.ImageUtils;
import com.belnebex.imglivewp.util.TypeUtils;

/**
 * ライブ壁紙の設定
 * 
 */
@SuppressLint("CommitPrefEdits")
public class ImageLiveWallpaperSettings {

	private static final String TAG = "settings";

	/**
	 * リサイズ方法
	 * 
	 */
	public enum ResizeMethod {
		/** 高さに合わせて縮尺変更する */
		HEIGHT(R.string.res_resize_method_height),
		/** 幅に合わせて縮尺変更する */
		WIDTH(R.string.res_resize_method_width),
		/** 幅と高さ全体が収まるように縮尺変更する */
		ENTIRE(R.string.res_resize_method_entire),
		/** 縮小の場合は上下左右に隙間を作らないように縮尺変更する */
		NO_BORDERS(R.string.res_resize_method_no_borders),
		;

		/**
		 * Resource id of the user-visible description.
		 */
		private final int mStrId;

		private ResizeMethod(int id) {
			mStrId = id;
		}

		public int getDescriptionStrId() {
			return mStrId;
		}
	}

	/**
	 * 各向きに対する設定カテゴリ
	 */
	public enum SettingsCategory {
		PORTRAIT(R.string.lbl_category_name_portrait),
		LANDSCAPE(R.string.lbl_category_name_landscape),
		LOCK_PORTRAIT(R.string.lbl_category_name_lock_portrait),
		LOCK_LANDSCAPE(R.string.lbl_category_name_lock_landscape),
		;

		/**
		 * Cached once, because values() returns a new array on each call; the arrays of
		 * per-category settings are sized by its length.
		 */
		public static final SettingsCategory[] VALUES = SettingsCategory.values();

		private final int mStrId;

		private SettingsCategory(int id) {
			mStrId = id;
		}

		public int getDescriptionStrId() {
			return mStrId;
		}

		public String getRawCacheFileName(Context ctxt) {
			// Example: the resource prefix followed by "LOCK_PORTRAIT" for that category.
			return ctxt.getString(R.string.res_category_raw_cache_file_name_prefix) + name();
		}
	}

	/**
	 * カテゴリ別設定
	 */
	public static class Categorized {
		/**
		 * HEIGHT here matches the fallback used by read.
		 */
		public ResizeMethod resizeMethod = ResizeMethod.HEIGHT;
		public int borderColor;
		public boolean enableCropping;
		/** top, left, right, bottom */
		public int[] croppingValues;
		public String imageUri;
		public int imageOrientation;
		public Point imageSize;
		public SettingsCategory category;

		private int croppingValues(int index) {
			// Gives 0 when the array is null or too short. Indexes 0 to 3 mean top, left, right
			// and bottom, the order used by setCroppingValues.
			return croppingValues != null && index < croppingValues.length ? croppingValues[index] : 0;
		}

		public int croppingValuesTop() {
			return croppingValues(0);
		}

		public int croppingValuesLeft() {
			return croppingValues(1);
		}

		public int croppingValuesRight() {
			return croppingValues(2);
		}

		public int croppingValuesBottom() {
			return croppingValues(3);
		}

		public Point getImageSizeForOrientation() {
			if (ImageUtils.isOrientationLandscape(imageOrientation)) {
				// For landscape orientations the stored size goes through ImageUtils.swapXY;
				// otherwise the same Point object is returned, so changing it changes this
				// setting.
				return ImageUtils.swapXY(imageSize);
			} else {
				return imageSize;
			}
		}

		/**
		 * A missing key gets a default: HEIGHT, Color.BLACK, cropping off, no crop values, null
		 * uri, ROTATION_0, size 0x0.
		 */
		public static Categorized read(Context ctxt, SettingsCategory category) {
			SharedPreferences prefs = getPrefsForCategory(ctxt, category);
			Categorized c = new Categorized();
			c.category = category;
			// The method is stored as its enum name; HEIGHT is passed as the fallback for a
			// missing value.
			c.resizeMethod = TypeUtils.getEnumOrDefault(prefs.getString(
					ctxt.getString(R.string.pref_key_cat_resize_method), null),
					ResizeMethod.HEIGHT);
			c.borderColor = prefs.getInt(
					ctxt.getString(R.string.pref_key_cat_color_of_borders),
					Color.BLACK);
			c.enableCropping = prefs.getBoolean(
					ctxt.getString(R.string.pref_key_cat_enable_cropping), false);
			// Gives null unless all four crop values are stored and non-negative.
			c.croppingValues = getIntArrayFromPrefs(prefs, ctxt.getString(R.string.pref_key_cat_cropping_values_prefix), null);
			c.imageUri = prefs.getString(ctxt.getString(R.string.pref_key_cat_image_uri), null);
			c.imageOrientation = prefs.getInt(ctxt.getString(R.string.pref_key_cat_image_orientation), Surface.ROTATION_0);
			c.imageSize = new Point(prefs.getInt(ctxt.getString(R.string.pref_key_cat_image_width), 0), 
					prefs.getInt(ctxt.getString(R.string.pref_key_cat_image_height), 0));
			return c;
		}

		private static int[] getIntArrayFromPrefs(SharedPreferences prefs, String keyPrefix, int[] defaultValue) {
			// Reads keyPrefix+"0" to keyPrefix+"3". The first missing or negative value returns
			// defaultValue, e.g. 10, 0, -1, 5 gives the default, not a partial array.
			int[] values = new int[4];
			for (int i = 0; i < values.length; i++) {
				int value = prefs.getInt(keyPrefix + i, -1);
				if (value < 0) {
					return defaultValue;
				}
				values[i] = value;
			}
			return values;
		}

		private static Editor putIntArrayToPrefs(Editor editor, String keyPrefix, int[] values) {
			// The -1 at index 0 is enough to clear the array, since the reader stops at the first
			// negative value.
			if (values == null) {
				// 先頭要素を無効値にして保存
				editor.putInt(keyPrefix + "0", -1);
			} else {
				// Writes one key per element, but the reader only looks at the first four.
				for (int i = 0; i < values.length; i++) {
					editor.putInt(keyPrefix + i, values[i]);
				}
			}
			return editor;
		}

		/**
		 * リサイズ方法を更新。即時にプリファレンスに設定する
		 */
		public void setResizeMethod(Context ctxt, ResizeMethod newMethod) {
			resizeMethod = newMethod;
			// Stores name(), which read parses back into the enum.
			getPrefsForCategory(ctxt, category)
					.edit()
					.putString(ctxt.getString(R.string.pref_key_cat_resize_method),
							newMethod.name()).commit();
		}

		/**
		 * ボーダーの色を更新。即時にプリファレンスに設定する
		 */
		public void setBorderColor(Context ctxt, int newColor) {
			borderColor = newColor;
			getPrefsForCategory(ctxt, category)
					.edit()
					.putInt(ctxt.getString(R.string.pref_key_cat_color_of_borders),
							newColor).commit();
		}

		/**
		 * クロッピング有効を更新。即時にプリファレンスに設定する
		 */
		public void setEnableCropping(Context ctxt, boolean newEnable) {
			enableCropping = newEnable;
			// Unlike the other setters, apply() queues the write in the background instead of
			// waiting for it.
			getPrefsForCategory(ctxt, category)
					.edit()
					.putBoolean(ctxt.getString(R.string.pref_key_cat_enable_cropping),
							enableCropping).apply();
		}

		/**
		 * クロッピング指定値(top, left, right, bottom)を更新。即時にプリファレンスに設定する
		 */
		public void setCroppingValues(Context ctxt, int[] newCropValues) {
			// Keeps the caller's array, not a copy; the values written are those held at this
			// call.
			croppingValues = newCropValues;
			SharedPreferences.Editor editor = getPrefsForCategory(ctxt, category).edit();
			putIntArrayToPrefs(editor, ctxt.getString(R.string.pref_key_cat_cropping_values_prefix), croppingValues);
			editor.commit();
		}

		/**
		 * 画像情報を更新。即時にプリファレンスに設定する
		 */
		public void setImageInfo(Context ctxt, String uri, int orientation, Point size) {
			imageUri = uri;
			imageOrientation = orientation;
			// size must not be null, since its x and y are stored below.
			imageSize = size;
			getPrefsForCategory(ctxt, category).edit()
				.putString(ctxt.getString(R.string.pref_key_cat_image_uri), uri)
				.putInt(ctxt.getString(R.string.pref_key_cat_image_orientation), imageOrientation)
				.putInt(ctxt.getString(R.string.pref_key_cat_image_width), imageSize.x)
				.putInt(ctxt.getString(R.string.pref_key_cat_image_height), imageSize.y)
				.commit();
		}

	}

	/**
	 * Indexed by SettingsCategory ordinal, like categoryEnabled.
	 */
	public final Categorized[] categorized = new Categorized[SettingsCategory.VALUES.length];
	public final boolean[] categoryEnabled = new boolean[SettingsCategory.VALUES.length];
	/**
	 * The boolean fields below all default to false when read finds no stored value.
	 */
	public boolean releaseBitmap;
	public boolean useLowReso;
	public boolean use16BitColor;
	public boolean disableCache;

	public boolean excludeStatusBar;
	public boolean excludeNavigationBar;

	/**
	 * 設定読み込み。
	 */
	public static ImageLiveWallpaperSettings read(Context ctxt) {
		ImageLiveWallpaperSettings settings = new ImageLiveWallpaperSettings();
		SharedPreferences prefs = settings.getPrefsForCommon(ctxt);

		// Each category is read from its own preferences file; its enable flag is kept in the
		// common file under the enable prefix plus the enum name.
		for (SettingsCategory category : SettingsCategory.VALUES) {
			settings.categorized[category.ordinal()] = Categorized.read(ctxt, category);
			settings.categoryEnabled[category.ordinal()] = prefs.getBoolean(
					ctxt.getString(R.string.pref_key_enable_category_prefix) + category.name(), false);
		}
		// PORTRAIT は常に有効にする
		settings.categoryEnabled[SettingsCategory.PORTRAIT.ordinal()] = true;

		settings.releaseBitmap = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_release_bitmap), false);
		settings.useLowReso = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_use_low_resolution), false);
		settings.use16BitColor = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_use_16_bit_color), false);
		settings.disableCache = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_disable_cache), false);
		settings.excludeStatusBar = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_exclude_status_bar), false);
		settings.excludeNavigationBar = prefs.getBoolean(
				ctxt.getString(R.string.pref_key_exclude_navigation_bar), false);

		return settings;
	}

	private SharedPreferences getPrefsForCommon(Context ctxt) {
		return ctxt.getSharedPreferences(ctxt.getString(R.string.res_prefs_common_name),
				Context.MODE_PRIVATE);
	}

	private static SharedPreferences getPrefsForCategory(Context ctxt, SettingsCategory category) {
		// Renaming an enum constant changes this file name, so settings saved under the old name
		// are no longer read.
		return ctxt.getSharedPreferences(ctxt.getString(R.string.res_prefs_category_prefix) + category.name(),
				Context.MODE_PRIVATE);
	}

	/**
	 * 特定カテゴリの設定を有効/無効化する. 即時にプリファレンスに保存
	 */
	public void setCategoryEnabled(Context ctxt, SettingsCategory category, boolean enable) {
		// Disabling PORTRAIT is stored, but read sets it back to true.
		categoryEnabled[category.ordinal()] = enable;
		getPrefsForCommon(ctxt)
			.edit()
			.putBoolean(
				ctxt.getString(R.string.pref_key_enable_category_prefix) + category.name(), enable)
			.commit();
	}

	/**
	 * ビットマップ解放設定を更新. 即時にプリファレンスに保存
	 */
	public void setReleaseBitmap(Context ctxt, boolean releaseBitmap) {
		this.releaseBitmap = releaseBitmap;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_release_bitmap), releaseBitmap)
				.commit();
	}

	/**
	 * 16bit-color設定を更新. 即時にプリファレンスに保存
	 */
	public void setUse16BitColor(Context ctxt, boolean use16BitColor) {
		this.use16BitColor = use16BitColor;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_use_16_bit_color), use16BitColor)
				.commit();
	}

	/**
	 * 低解像度設定を更新. 即時にプリファレンスに保存
	 */
	public void setUseLowReso(Context ctxt, boolean useLowReso) {
		this.useLowReso = useLowReso;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_use_low_resolution), useLowReso)
				.commit();
	}

	/**
	 * ディスクキャッシュ無効化設定を更新. 即時にプリファレンスに保存
	 */
	public void setDisableCache(Context ctxt, boolean disableCache) {
		this.disableCache = disableCache;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_disable_cache), disableCache)
				.commit();
	}

	/**
	 * ステータスバー回避設定を更新。即時にプリファレンスに反映
	 */
	public void setExcludeStatusBar(Context ctxt, boolean excludeStatusBar) {
		this.excludeStatusBar = excludeStatusBar;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_exclude_status_bar), excludeStatusBar)
				.commit();
	}

	/**
	 * ナビゲーションバー回避設定を更新。即時にプリファレンスに反映
	 */
	public void setExcludeNavigationBar(Context ctxt, boolean excludeNavigationBar) {
		this.excludeNavigationBar = excludeNavigationBar;
		getPrefsForCommon(ctxt)
				.edit()
				.putBoolean(
						ctxt.getString(R.string.pref_key_exclude_navigation_bar), excludeNavigationBar)
				.commit();
	}

	/**
	 * 指定向きで有効な設定を保持しているか.
	 */
	public boolean hasCategorizedSetting(SettingsCategory category) {
		// Reports the in-memory flag as last read or set.
		return categoryEnabled[category.ordinal()];
	}

	/**
	 * 指定向きの設定取得.
	 */
	public Categorized getCategorizedSetting(SettingsCategory category) {
		// Returns the live object; its setters write straight to that category's preferences.
		return categorized[category.ordinal()];
	}

}
