/*
 * Keeps up to eight bitmaps as files in the app cache directory, found by the string form of a
 * CacheKey. Each slot's key and timestamp are stored in a private SharedPreferences file, so the
 * index outlives the process. addToCache takes a free slot or the one with the smallest timestamp,
 * writes the file, then records the slot. getCacheBitmap looks the key up and drops slots whose
 * file is missing or unreadable. The slot array and the key map must stay in step, and both change
 * only under the instance lock. Until setEnabled(true) is called, lookups return null and
 * additions return false.
 */
package com.belnebex.imglivewp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.belnebex.imglivewp.util.ImageUtils;

import java.io.File;
import java.util.HashMap;

/**
 * 画像表示用のキャッシュ
 * 
 */
public final class ImageCache {

	private static final String TAG = "image-cache";
	private static final boolean DEBUG = true;

	private static ImageCache instance;

	/**
	 * インスタンス取得。
	 */
	public static synchronized ImageCache getInstance(Context c) {
		// Only the first caller's Context is used to read the resource strings and stored slots;
		// later calls get that same instance.
		if (instance == null) {
			instance = new ImageCache(c);
		}
		return instance;
	}

	/**
	 * Slot i uses file name prefix+i and preference keys keyPrefix+i and timestampPrefix+i, so i
	 * runs from 0 to 7.
	 */
	private static final int NUMBER_OF_CACHE_ENTRIES = 8;

	private final String mFileNamePrefix;
	private final String mKeyPrefix;
	private final String mTimestampPrefix;
	private boolean mEnabled;
	/**
	 * Fixed slots by index, occupied or not; a free slot has a null key and timestamp 0.
	 */
	private final CacheEntry[] mCacheEntries;
	/**
	 * Maps key strings to slots, holding only occupied slots.
	 */
	private final HashMap<String, CacheEntry> mCacheEntryMap;

	private ImageCache(Context ctxt) {
		mFileNamePrefix = ctxt
				.getString(R.string.res_image_cache_file_name_prefix);
		mKeyPrefix = ctxt.getString(R.string.pref_key_cache_entry_key_prefix);
		mTimestampPrefix = ctxt.getString(R.string.pref_key_cache_entry_timestamp_prefix);
		SharedPreferences prefs = getPrefsForCache(ctxt);
		mCacheEntries = new CacheEntry[NUMBER_OF_CACHE_ENTRIES];
		mCacheEntryMap = new HashMap<String, CacheEntry>(NUMBER_OF_CACHE_ENTRIES);

		for (int i = 0; i < NUMBER_OF_CACHE_ENTRIES; i++) {
			// A slot never written reads back as null key and timestamp 0, which addToCache treats
			// as free.
			String key = prefs.getString(mKeyPrefix + i, null);
			long timestamp = prefs.getLong(mTimestampPrefix + i, 0L);
			CacheEntry e = new CacheEntry(i, key, timestamp);
			mCacheEntries[i] = e;
			if (key != null) {
				mCacheEntryMap.put(key, e);
			}
		}
	}

	public synchronized void setEnabled(boolean newValue) {
		if (DEBUG) {
			Log.d(TAG, "setEnabled " + newValue);
		}
		mEnabled = newValue;
	}

	public void clearEntryFor(Context ctxt, String uri) {
		synchronized (this) {
			// The prefix is the uri plus a tab, so for uri "a/b" keys of "a/bc" do not match;
			// every size or cropping variant of "a/b" is dropped.
			String prefix = CacheKey.getKeyPrefixForUri(uri);
			for (int i = 0; i < NUMBER_OF_CACHE_ENTRIES; i++) {
				CacheEntry entry = mCacheEntries[i];
				if (entry.key != null && entry.key.startsWith(prefix)) {
					if (DEBUG) {
						Log.d(TAG, "Clear cache entry:" + entry.key);
					}
					// The file is deleted before the slot is emptied, while getCacheFile can still
					// use the slot index.
					getCacheFile(ctxt, entry).delete();
					clearCacheEntry(ctxt, entry);
				}
			}
		}
	}

	public synchronized Bitmap getCacheBitmap(Context ctxt, CacheKey key) {
		if (DEBUG) {
			Log.d(TAG, "getCacheBitmap " + key.toString());
		}
		if (!mEnabled) {
			if (DEBUG) {
				Log.d(TAG, "Cache disabled. Return null.");
			}
			return null;
		}

		String keyStr = key.toString();
		CacheEntry entry = mCacheEntryMap.get(keyStr);
		if (entry == null) {
			if (DEBUG) {
				Log.d(TAG, "Not found.");
			}
			return null;
		} else {
			File cacheFile = getCacheFile(ctxt, entry);
			if (!cacheFile.exists()) {
				if (DEBUG) {
					Log.d(TAG, "Cache file does not exists.");
				}
				clearCacheEntry(ctxt, entry);
				return null;
			}
			// The stored key's use16Bit flag picks how the file is decoded; a decode error empties
			// the slot, so the next call reports a miss.
			ImageUtils.BitmapResult result = ImageUtils.readDirectBitmap(cacheFile,
					key.use16Bit);
			if (result.errorStatus != null) {
				clearCacheEntry(ctxt, entry);
				return null;
			} else {
				if (DEBUG) {
					Log.d(TAG, "Cache found.");
				}
				return result.bitmap;
			}
		}
	}

	private void clearCacheEntry(Context ctxt, CacheEntry entry) {
		// The map entry must be removed before the key is set to null, because removal needs the
		// old key string.
		mCacheEntryMap.remove(entry.key);
		entry.key = null;
		entry.timestamp = 0L;
		writeToPrefs(ctxt, entry);
	}

	private File getCacheFile(Context ctxt, CacheEntry entry) {
		// The file name depends only on the slot index, so a reused slot overwrites the previous
		// file at the same path.
		String name = mFileNamePrefix + entry.index;
		File baseDir = ctxt.getCacheDir();
		return new File(baseDir, name);
	}

	public boolean addToCache(Context ctxt, CacheKey key, Bitmap bitmap) {
		synchronized (this) {
			if (!mEnabled) {
				if (DEBUG) {
					Log.d(TAG, "addToCache Cache disabled. Ignore.");
				}
				return false;
			}

			CacheEntry oldest = null;
			// Stops at the first slot with timestamp 0; otherwise keeps the smallest timestamp,
			// e.g. 5, 3, 9 selects the slot holding 3. The array is never empty, so oldest is set
			// after the loop.
			for (CacheEntry entry : mCacheEntries) {
				if (entry.timestamp == 0) {
					// 空きのエントリがあれば無条件でそれを使う
					oldest = entry;
					break;
				} else {
					if (oldest == null) {
						oldest = entry;
					} else if (entry.timestamp < oldest.timestamp) {
						oldest = entry;
					}
				}
			}
			if (oldest.key != null) {
				// 既存のキャッシュをクリア
				if (DEBUG) {
					Log.d(TAG, "addToCache Clear oldest entry:" + oldest.key);
				}
				// Evicting removes the old key from the map and storage before the slot takes its
				// new key.
				clearCacheEntry(ctxt, oldest);
			}

			// Key and timestamp are set before the write; on failure they are reset to the free
			// state. Either way writeToPrefs below records the outcome.
			oldest.key = key.toString();
			oldest.timestamp = System.currentTimeMillis();
			boolean writeSuccess = ImageUtils
					.writeBitmap(getCacheFile(ctxt, oldest), bitmap);
			if (writeSuccess) {
				// キャッシュファイルの書き込み成功
				if (DEBUG) {
					Log.d(TAG, "addToCache Updated:" + oldest.key);
				}
				mCacheEntryMap.put(oldest.key, oldest);
			} else {
				oldest.key = null;
				oldest.timestamp = 0L;
			}
			writeToPrefs(ctxt, oldest);
			return writeSuccess;
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void writeToPrefs(Context ctxt, CacheEntry entry) {
		SharedPreferences prefs = getPrefsForCache(ctxt);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes synchronously, so the stored slot record matches memory before the lock
		// is released.
		editor.putString(mKeyPrefix + entry.index, entry.key)
				.putLong(mTimestampPrefix + entry.index, entry.timestamp)
				.commit();
	}

	private SharedPreferences getPrefsForCache(Context ctxt) {
		return ctxt.getSharedPreferences(
				ctxt.getString(R.string.res_prefs_cache_name), Context.MODE_PRIVATE);
	}

	/**
	 * キャッシュエントリ
	 * 
	 */
	private static class CacheEntry {
		/**
		 * Slot number, fixed for the life of the entry; it selects the file name and the
		 * preference keys.
		 */
		public final int index;
		/** uri, croppingValues, pictureSize, use 16bit */
		public String key;
		public long timestamp;

		public CacheEntry(int index, String key, long timestamp) {
			this.index = index;
			this.key = key;
			this.timestamp = timestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheEntry) {
				CacheEntry entry = (CacheEntry) o;
				// Equality looks at the key only, so any two free slots compare equal.
				return TextUtils.equals(key, entry.key);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return key == null ? 0 : key.hashCode();
		}

	}

	public static class CacheKey {
		public final String uri;
		public final int[] croppingValues;
		public final int width;
		public final int height;
		public final boolean use16Bit;
		public final boolean useLowReso;

		public CacheKey(String uri, boolean enableCropping,
				int[] croppingValues, int width, int height, boolean use16Bit,
				boolean useLowReso) {
			super();
			this.uri = uri;
			// When cropping is off, the values are dropped and the key string shows "null" in
			// their place.
			this.croppingValues = enableCropping ? croppingValues : null;
			this.width = width;
			this.height = height;
			this.use16Bit = use16Bit;
			this.useLowReso = useLowReso;
		}

		@Override
		public String toString() {
			// Example: uri "u", crop {1,2,3,4}, 100x200, false, true gives
			// "u\t1,2,,3,4\t100,200,false,true". Arrays shorter than 4 render as "null".
			return uri
					+ "\t"
					+ (croppingValues != null && croppingValues.length >= 4 ? croppingValues[0]
							+ "," + croppingValues[1] + ",,"
							+ croppingValues[2] + "," + croppingValues[3]
							: "null")
					+ "\t" + width + "," + height + "," + use16Bit + ","
					+ useLowReso;
		}

		public static String getKeyPrefixForUri(String uriStr) {
			// Matches the start of toString, so every key for a uri begins with this prefix.
			return uriStr + "\t";
		}

	}

}
