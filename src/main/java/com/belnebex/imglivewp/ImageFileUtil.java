/*
 * Copies a picked image into an app-private cache file for its PictureType and records, in two
 * preferences files, the image's orientation rounded down to a multiple of 90 degrees and its
 * media store path or a placeholder name. A null Uri instead deletes that type's cache file and
 * stores an empty name. Readers reach the image through CurrentImageInfo, either from the cache
 * file chosen by its pictureType or from its file field, to measure its bounds or to get a stream.
 * getOrientationForFile looks up the orientation of an uncached file by its path in the media
 * store.
 */
package com.belnebex.imglivewp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageFileUtil {
	private static final String FILE_NAME_PORTRAIT = "portrait.cache";
	private static final String FILE_NAME_LANDSCAPE = "landscape.cache";
	private static final String FILE_NAME_LOCK = "lock.cache";

	/**
	 * Says where an image is read from: when isCached is true the cache file for pictureType is
	 * opened and file is ignored, otherwise file is opened directly, so the caller must set it
	 * because the constructor leaves it null.
	 */
	public static class CurrentImageInfo {
		public ImgLiveWpRenderer.PictureType pictureType;
		public boolean isCached;
		public File file;

		public CurrentImageInfo(ImgLiveWpRenderer.PictureType pictureType, boolean isCached) {
			this.pictureType = pictureType;
			this.isCached = isCached;
		}
	}

	private ImageFileUtil() {
	}

	/**
	 * ファイルキャッシュに画像をコピーする 失敗した場合は不完全なファイルが残る可能性があるので例外処理が必要
	 *
	 * @param context
	 *            the Context
	 * @param pictureType
	 *            the PictureType
	 * @param uri
	 *            the image uri
	 * @throws IOException
	 *             IO access error
	 * @throws FileNotFoundException
	 *             ファイルアクセスエラー
	 */
	public static void cacheBitmap(Context context, ImgLiveWpRenderer.PictureType pictureType,
			Uri uri) throws IOException, FileNotFoundException {
		if (uri != null) {
			String fileName = getCacheFileName(pictureType);
			// The source stream is opened before the try, so if opening it throws, no cache file
			// is created or truncated.
			InputStream is = context.getContentResolver().openInputStream(uri);
			FileOutputStream os = null;
			try {
				// MODE_PRIVATE replaces any earlier cache for this type, and the copy moves
				// 1024-byte blocks until read returns -1.
				os = context.openFileOutput(
						fileName, Context.MODE_PRIVATE);
				byte[] blockBuf = new byte[1024];
				int count;
				for (;;) {
					count = is.read(blockBuf);
					if (count < 0) {
						break;
					}
					os.write(blockBuf, 0, count);
				}
			} finally {
				// The copy is complete before the orientation is stored, so orientation is only
				// written after a successful copy. A failed copy still closes both streams.
				is.close();
				if (os != null) {
					os.close();
				}
			}

			// Orientation stays 0 when the media store returns no cursor, no row, no column, or a
			// value that getInt cannot read.
			int orientation = 0;

			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (0 < cursor.getColumnCount()) {
						try {
							orientation = cursor.getInt(0);
						} catch (Exception e) {
						}
					}
				}
				cursor.close();
			}
			orientation = normalizeOrientation(orientation);
			putCacheOrientationToPrefs(context, pictureType, orientation);

		} else {
			// 画像キャンセルの場合、キャッシュファイルは削除する
			deleteCacheFile(context, pictureType);
		}

		// Runs after both branches, so cancelling the image also clears the stored name to an
		// empty string.
		setNameFromUriToPreference(context, pictureType, uri);
	}

	/**
	 * Maps degrees onto 0, 90, 180 or 270 by adding 360 once to a negative value, taking it modulo
	 * 360 and truncating to a multiple of 90; for example -90 becomes 270, 450 becomes 90 and 100
	 * becomes 90.
	 */
	private static int normalizeOrientation(int orientation) {
		// 0〜359度に正規化し、90度単位に切り捨てる
		if (0 > orientation) {
			orientation += 360;
		}
		orientation %= 360;
		orientation = (orientation - (orientation % 90));
		return orientation;
	}

	/**
	 * UriをPreferenceに書き込む
	 *
	 * @param context
	 *            the Context
	 * @param pictureType
	 *            the PictureType
	 * @param uri
	 *            the Uri
	 */
	private static void setNameFromUriToPreference(Context context,
			ImgLiveWpRenderer.PictureType pictureType, Uri uri) {
		// A null Uri stores an empty string, and a Uri whose media store path cannot be read
		// stores the placeholder "(image file)".
		String fileName = "";
		if (uri == null) {
			fileName = "";
		} else {
			String sfn = convertUriToFileName(context, uri);
			if (sfn == null) {
				fileName = "(image file)";
			} else {
				fileName = sfn;
			}
		}

		SharedPreferences prefs = context.getSharedPreferences(
				"com.belnebex.imglivewp.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Each PictureType has its own key, and commit writes the change synchronously before
		// returning.
		switch (pictureType) {
		case PORTRAIT:
			editor.putString("key_image_file", fileName);
			break;
		case LANDSCAPE:
			editor.putString("key_land_image_file", fileName);
			break;
		case LOCK:
			editor.putString("key_lock_image_file", fileName);
			break;
		}
		editor.commit();
	}

	/**
	 * Uriからファイルパスを取得する
	 *
	 * @param context
	 *            the Context
	 * @param uri
	 *            the Uri
	 * @return String ファイルパス
	 */
	private static String convertUriToFileName(Context context, Uri uri) {
		// Returns the DATA column of the first row, or null when the query gives no cursor or no
		// rows.
		String fileName = null;
		ContentResolver contentResolver = context.getContentResolver();
		String mediaDataCol = MediaStore.Images.ImageColumns.DATA;
		String[] cols = { mediaDataCol };
		Cursor cursor = contentResolver.query(uri, cols, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(0);
			}
			cursor.close();
		}

		return fileName;
	}

	/**
	 * 画像ファイルの画像サイズを取得する
	 *
	 * @param context
	 *            the Context
	 * @param currentImageInfo
	 *            the CurrentImageInfo
	 * @return int[] 画像ファイルサイズ　0:width,1:height
	 * @throws FileNotFoundException
	 *             ファイルが存在しないとき
	 * @throws IOException
	 *             アクセスエラーの時など
	 */
	public static int[] getImageSize(Context context,
			CurrentImageInfo currentImageInfo) throws FileNotFoundException,
			IOException {
		// With inJustDecodeBounds set, decodeStream reads only enough of the stream to fill
		// outWidth and outHeight and allocates no pixels.
		BitmapFactory.Options bopt = new BitmapFactory.Options();
		bopt.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			if (currentImageInfo.isCached) {
				is = context.openFileInput(getCacheFileName(currentImageInfo.pictureType));
			} else {
				is = new FileInputStream(currentImageInfo.file);
			}
			BitmapFactory.decodeStream(is, null, bopt);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return new int[] { bopt.outWidth, bopt.outHeight };
	}

	/**
	 * Reads the value cacheBitmap stored under the type's string form plus "_orientation", and
	 * gives 0 when nothing was stored.
	 */
	public static int getCacheOrientation(Context context, ImgLiveWpRenderer.PictureType pt) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.belnebex.imglivewp.private_prefs", Context.MODE_PRIVATE);
		String key = pt.toString() + "_";
		return prefs.getInt(key + "orientation", 0);
	}

	private static void putCacheOrientationToPrefs(Context context,
			ImgLiveWpRenderer.PictureType pt, int orientation) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.belnebex.imglivewp.private_prefs", Context.MODE_PRIVATE);
		String key = pt.toString() + "_";
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key + "orientation", orientation);
		editor.commit();
	}

	/**
	 * ファイルタイプに応じたキャッシュのファイル名を返す
	 *
	 * @param pictureType
	 *            the PictureType
	 * @return String キャッシュファイル名
	 */
	private static String getCacheFileName(ImgLiveWpRenderer.PictureType pictureType) {
		// fileName stays null if pictureType matches none of the three cases.
		String fileName = null;

		switch (pictureType) {
		case PORTRAIT:
			fileName = FILE_NAME_PORTRAIT;
			break;
		case LANDSCAPE:
			fileName = FILE_NAME_LANDSCAPE;
			break;
		case LOCK:
			fileName = FILE_NAME_LOCK;
			break;
		}

		return fileName;
	}

	/**
	 * 画像ファイルキャッシュを削除する
	 *
	 * @param context
	 *            the Context
	 * @param pictureType
	 *            the PictureType
	 */
	private static void deleteCacheFile(Context context, ImgLiveWpRenderer.PictureType pictureType) {
		// deleteFile returns false when there is no such file, and that result is ignored, so
		// deleting a missing cache is harmless.
		switch (pictureType) {
		case PORTRAIT:
			context.deleteFile(FILE_NAME_PORTRAIT);
			break;
		case LANDSCAPE:
			context.deleteFile(FILE_NAME_LANDSCAPE);
			break;
		case LOCK:
			context.deleteFile(FILE_NAME_LOCK);
			break;
		}
	}

	/**
	 * InputStreamを要求する
	 *
	 * @param context
	 *            the Context
	 * @param currentImageInfo
	 *            the CurrentImageInfo
	 * @return InputStream
	 * @throws FileNotFoundException
	 */
	public static InputStream getInputStream(Context context,
			CurrentImageInfo currentImageInfo) throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		if (currentImageInfo.isCached) {
			return context.openFileInput(getCacheFileName(currentImageInfo.pictureType));
		} else {
			return new FileInputStream(currentImageInfo.file);
		}
	}

	/**
	 * 画像ファイルの向きを取得する
	 *
	 * @param context
	 *            the Context
	 * @param file
	 *            the File
	 * @return int orientation
	 */
	public static int  getOrientationForFile(Context context, File file) {
		// Finds the media store row whose DATA path equals the file's absolute path, falls back to
		// 0 when there is no match or the value cannot be read, and otherwise normalizes it just
		// as cacheBitmap does.
		int orientation = 0;
		String fileName = file.getAbsolutePath();
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = MediaStore.Images.Media.query(
				contentResolver,
				uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				MediaStore.Images.ImageColumns.DATA + " = ?",
				new String[] { fileName }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				if (0 < cursor.getColumnCount()) {
					try {
						orientation = cursor.getInt(0);
						orientation = normalizeOrientation(orientation);
					} catch (Exception ex) {
						orientation = 0;
					}
				}
			}
			cursor.close();
		}
		return orientation;
	}
}
