/*
 * Runs the settings screen of the image live wallpaper and keeps its values in one named
 * SharedPreferences file. Portrait, landscape and lock pictures each get an image entry and a
 * border-color entry. In multiple mode, choosing an image opens a directory dialog, and the chosen
 * path is stored under a per-type key. Otherwise a system picker opens, and its result is cached
 * through ImageFileUtil in onActivityResult. mCurrentDialogPictureType carries the clicked type
 * into the shared dialogs and survives recreation as an ordinal. A preference-change listener
 * refreshes summaries, and an ad banner is added on create and released on destroy.
 */
package com.belnebex.imglivewp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.belnebex.imglivewp.ImgLiveWpRenderer.PictureType;

import dronjo.products.dronjonail.ColorPickerDialog;

import java.io.File;
import java.io.IOException;

// 壁紙の設定画面です。
public class ImgLiveWpPrefActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {
    /**
     * The three request codes tell onActivityResult which picture type a picker result belongs to,
     * since the type field is not set on the picker path.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_LAND_IMAGE = 2;
    private static final int REQUEST_PICK_LOCK_IMAGE = 3;
   
    /**
     * Dialog ids for showDialog. They are a separate namespace from the request codes, so the
     * shared value 1 does not collide.
     */
    private static final int DIALOG_ID_COLOR_PICKER = 1;
    private static final int DIALOG_ID_DIRECTORY_SELECT = 2;
    private PreferenceScreen mPsSelectImage;
    private PreferenceScreen mPsSelectLandImage;
    private PreferenceScreen mPsSelectLockImage;
    private PreferenceScreen mPsSelectColor;
    private PreferenceScreen mPsSelectColorLandscape;
    private PreferenceScreen mPsSelectColorLock;
    // ピッカー・ダイアログでどの種類の壁紙が指定されているか
    protected PictureType mCurrentDialogPictureType = null;
    /**
     * Bundle key for the ordinal of mCurrentDialogPictureType, with -1 standing for null.
     */
    private static final String STATE_CURRENT_DIALOG_PICTURE_TYPE = "current_dialog_picture_type";
    private AdView mAdView;
    /**
     * Builds the directory dialog and reports the chosen folder through the listener given in
     * onCreate.
     */
    private DirectorySelectDialogManager mDirectorySelectDialogManager;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // The name must be set before the XML is inflated, so the inflated preferences read and
        // write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("com.belnebex.imglivewp.prefs");
        addPreferencesFromResource(R.xml.preference);
        // This registration is paired with the unregister in onDestroy, so the activity is not
        // notified after it is gone.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // A stored -1 becomes null, and any other value indexes PictureType.values(). The enum
        // order therefore has to match between save and restore.
        if (icicle != null) {
            int index = icicle.getInt(STATE_CURRENT_DIALOG_PICTURE_TYPE);
            mCurrentDialogPictureType = index < 0 ? (null) : PictureType.values()[index];
        }
        // onCancel does nothing, so cancelling leaves the stored directory unchanged.
        mDirectorySelectDialogManager = new DirectorySelectDialogManager(this, new DirectorySelectDialogManager.OnDirectorySelectListner() {
            @Override
            public void onDirectorySelect(File dir) {
                ImgLiveWpPrefActivity.this.onDirectorySelect(dir);
            }
            @Override
            public void onCancel() {
            }
        });

        // Each image entry hands its picture type to selectImageOrDirectory and returns true to
        // mark the click as handled.
        mPsSelectImage = (PreferenceScreen) findPreference(getString(R.string.pref_key_select_image));
        mPsSelectImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    selectImageOrDirectory(PictureType.PORTRAIT);
                    return true;
                }
            });
        
        mPsSelectLandImage = (PreferenceScreen) findPreference(getString(R.string.pref_key_select_land_image));
        mPsSelectLandImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    selectImageOrDirectory(PictureType.LANDSCAPE);
                    return true;
                }
            });
        
        mPsSelectLockImage = (PreferenceScreen) findPreference(getString(R.string.pref_key_select_lock_image));
        mPsSelectLockImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    selectImageOrDirectory(PictureType.LOCK);
                    return true;
                }
            });
        
        // Each color entry records its picture type and shows the one shared color dialog, which
        // then writes to that type's key.
        mPsSelectColor = (PreferenceScreen) findPreference(getString(R.string.pref_key_border_color));
        mPsSelectColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    openColorPicker(PictureType.PORTRAIT);
                    return true;
                }
            });
        mPsSelectColorLandscape = (PreferenceScreen) findPreference(getString(R.string.pref_key_border_color_land));
        mPsSelectColorLandscape.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    openColorPicker(PictureType.LANDSCAPE);
                    return true;
                }
            });
        
        mPsSelectColorLock = (PreferenceScreen) findPreference(getString(R.string.pref_key_border_color_lock));
        mPsSelectColorLock.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    openColorPicker(PictureType.LOCK);
                    return true;
                }
            });

        // 入力値の範囲チェックを追加
        EditTextPreference psInterval = (EditTextPreference) findPreference(getString(R.string.pref_key_multiple_interval));
        // Returning false makes the preference drop the new value instead of storing it. For
        // example, with bounds 1 and 60, "0.5" is refused, "60" is accepted because both bounds
        // are inclusive, and "abc" throws, so result stays false.
        psInterval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String strNewValue = newValue.toString();
                    boolean result = false;
                    try {
                        float valNew = Float.parseFloat(strNewValue);
                        float valMin = Float.parseFloat(getString(R.string.res_multiple_interval_min));
                        float valMax = Float.parseFloat(getString(R.string.res_multiple_interval_max));
                        result = !(valNew < valMin) && !(valNew > valMax);
                    } catch(NumberFormatException e) {
                        // 処理しない
                    }
                    // 範囲外はfalseを返して受け付けない
                    return result;
                }
        });

        // The change listener only fires on later edits, so all summaries are filled once here
        // from the stored values.
        setImageSummary(PictureType.PORTRAIT);
        setImageSummary(PictureType.LANDSCAPE);
        setImageSummary(PictureType.LOCK);
        setScrollPageSummary();
        setIntervalSummary();
        setMultipleOrderSummary();
        
        // The ad layout is added on top of the already inflated preference list.
        handleAdOnCreate();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the type means a dialog recreated after a configuration change still writes to
        // the key of the entry that opened it.
        outState.putInt(STATE_CURRENT_DIALOG_PICTURE_TYPE, mCurrentDialogPictureType == null ? (-1) : mCurrentDialogPictureType.ordinal());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // onCreateDialog runs once per id, and later showings reuse the instance. The color
        // listener therefore reads mCurrentDialogPictureType at the moment of the change, so one
        // dialog serves all three types.
        if (id == DIALOG_ID_COLOR_PICKER) {
            // 色選択ダイアログ作成
            dialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void colorChanged(int color) {
                    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    Editor editor = prefs.edit();
                    // 色選択のキーへの書き込み
                    editor.putInt(getBorderColorPrefKey(mCurrentDialogPictureType), color);
                    // commit writes synchronously, so the new color is stored before the dialog
                    // callback returns.
                    editor.commit();
                }
            }, 0);
            
        } else if (id == DIALOG_ID_DIRECTORY_SELECT) {
            dialog = mDirectorySelectDialogManager.createDialog();
        
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each showing reseeds the picker with the stored color of the current type, or with black
        // if none is stored.
        if (id == DIALOG_ID_COLOR_PICKER) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // 色選択ダイアログ初期化
            final int color = prefs.getInt(getBorderColorPrefKey(mCurrentDialogPictureType), Color.BLACK);
            ((ColorPickerDialog) dialog).initialize(color);
        } else if (id == DIALOG_ID_DIRECTORY_SELECT) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // startPath is null when no directory has been stored for this type yet.
            String startPath = prefs.getString(getImageDirPrefKey(mCurrentDialogPictureType), null);
            mDirectorySelectDialogManager.initialize(startPath);
        }
    }

    /**
     * Returns the same keys as getPrefKeyImageDir but maps a null type to the portrait key. A
     * switch on a null enum would throw.
     */
    protected String getImageDirPrefKey(PictureType currentDialogPictureType) {
        String prefKeyImageDir;
        if (currentDialogPictureType == null) {
            prefKeyImageDir = "key_image_dir";
        } else {
            switch (currentDialogPictureType) {
            case LANDSCAPE:
                prefKeyImageDir = "key_image_dir_landscape";
                break;
            case LOCK:
                prefKeyImageDir = "key_image_dir_lock";
                break;
            default:
                prefKeyImageDir = "key_image_dir";
                break;
            }
        }
        return prefKeyImageDir;
    }

    /**
     * Maps a picture type to its border-color key. Null and PORTRAIT both give the portrait key.
     */
    protected String getBorderColorPrefKey(PictureType pictureType) {
        String preferenceKeyColor;
        if (pictureType == null) {
            preferenceKeyColor = "key_border_color";
        } else {
            switch (pictureType) {
            case LANDSCAPE:
                preferenceKeyColor = "key_border_color_landscape";
                break;
            case LOCK:
                preferenceKeyColor = "key_border_color_lock";
                break;
            default:
                preferenceKeyColor = "key_border_color";
                break;
            }
        }
        return preferenceKeyColor;
    }

    // ページ数設定の表示を更新します。
    private void setScrollPageSummary() {
        // The summary format takes the first three entries of the page values, so getPageValues
        // must return at least three.
        final PagesDialogPreference pagesDialogPreference = (PagesDialogPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_scroll_page));
        final int[] pageValues = pagesDialogPreference.getPageValues();
        pagesDialogPreference.setSummary(
                getString(R.string.pref_smry_scroll_page, pageValues[0], pageValues[1], pageValues[2]));
    }

    // 間隔設定の表示を更新します。
    protected void setIntervalSummary() {
        // Text that does not parse leaves min at 0, so the summary shows 0.
        final EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_multiple_interval));
        final String input = etp.getText();
        float min = 0;
        try {
            min = Float.parseFloat(input);
        } catch(NumberFormatException e) {
            // 処理しない
        }
        // A whole value drops its fraction: "5.0" shows as "5", while "2.5" shows as "2.5".
        etp.setSummary(getString(R.string.pref_smry_multiple_interval,   // x.0の場合小数部分を表示しない
                min == (int)min ? Integer.toString((int) min) : Float.toString(min))); 
    }

    // 現在選択されている画像の表示を更新します。
    protected void setImageSummary(PictureType pictureType) {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // The mode decides which key is shown: the directory key in multiple mode, the file key
        // otherwise.
        boolean multiple = isSelectingDirectory(prefs);
        int prefKeyStrId;
        switch (pictureType) {
        case LANDSCAPE:
            prefKeyStrId = R.string.pref_key_select_land_image;
            break;
        case LOCK:
            prefKeyStrId = R.string.pref_key_select_lock_image;
            break;
        default:
            prefKeyStrId = R.string.pref_key_select_image;
            break;
        }
        
        String name;
        if (multiple) {
            name = prefs.getString(getPrefKeyImageDir(pictureType), "");
            // A non-empty directory gets a trailing slash, so "/sdcard/pics" shows as
            // "/sdcard/pics/". An empty value stays empty.
            if (!TextUtils.isEmpty(name)) {
                name += "/";
            }
        } else {
            name = prefs.getString(getPrefKeyImageFile(pictureType), "");
        }
        final PreferenceScreen preference = (PreferenceScreen) findPreference(getString(prefKeyStrId));
        preference.setSummary(name);
    }
    
    // リストのエントリーのラベル値を取得します。
    private String getListPreferenceLabelFromEntry(
			int entryValuesResId, String value,
			int entriesResId) {
		// The two arrays are parallel: the label at the index of the matching value is returned.
		// No match, including a null value since equals(null) is false, gives null.
		final String[] entryValues = getResources().getStringArray(entryValuesResId);
		final String[] entries = getResources().getStringArray(entriesResId);
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].equals(value)) {
				return entries[i];
			}
		}
		return null;
	}

	// 表示順の表示を更新します。
    private void setMultipleOrderSummary() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // If no order was ever stored, the value is null, and the summary becomes null too.
        String orderValue = prefs.getString(getString(R.string.pref_key_multiple_order), null);
        final String name = getListPreferenceLabelFromEntry(R.array.multiple_order_values, orderValue, R.array.multiple_orders);
        final ListPreference preference = (ListPreference) findPreference(getString(R.string.pref_key_multiple_order));
        preference.setSummary(name);
    }

    // 画像あるいはディレクトリを選択します。
    protected void selectImageOrDirectory(PictureType pictureType) {
        // The mode is read at click time. The directory path keeps the type in the field for the
        // dialog callback, while the file path encodes the type in the request code.
        boolean multiple = isSelectingDirectory(null);
        if (multiple) {
            mCurrentDialogPictureType = pictureType;
            showDialog(DIALOG_ID_DIRECTORY_SELECT);
        } else {
            int requestCode;
            switch (pictureType) {
            case LANDSCAPE:
                requestCode = REQUEST_PICK_LAND_IMAGE;
                break;
            case LOCK:
                requestCode = REQUEST_PICK_LOCK_IMAGE;
                break;
            default:
                requestCode = REQUEST_PICK_IMAGE;
                break;
            }
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits choices to content that can be
            // opened as a stream, filtered to image MIME types.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, requestCode);
        }
    }

	// ファイル選択（false）かディレクトリ選択（true）を取得します。
	private boolean isSelectingDirectory(SharedPreferences prefsArg) {
		// A null argument means the activity's own preferences are read. A missing flag defaults
		// to false, which is file mode.
		SharedPreferences prefs = prefsArg;
		if (prefs == null) {
	        prefs = getPreferenceManager().getSharedPreferences();
		}
		return prefs.getBoolean(getString(R.string.pref_key_multiple_mode), false);
	}

    // 色選択ダイアログを表示します。
    protected void openColorPicker(PictureType pictureType) {
        mCurrentDialogPictureType = pictureType;
        showDialog(DIALOG_ID_COLOR_PICKER);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no change callback reaches a destroyed activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        handleAdOnDestroy();

        super.onDestroy();
    }

    // プリファレンス変更時の処理
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A null key is ignored, and only the keys listed below trigger any work.
        if (key != null) {
            if (getString(R.string.pref_key_use_opengl).equals(key)) {
                // OpenGL 切り替え時
                Toast.makeText(this,
                        R.string.msg_change_opengl_needs_reset,
                        Toast.LENGTH_LONG).show();
            } else if (getString(R.string.pref_key_scroll_page).equals(key)) {
                // ページ・スクロールのキーが変更された場合、表示更新
                setScrollPageSummary();
            } else if (getString(R.string.pref_key_multiple_interval).equals(key)) {
                // 間隔のキーが変更された場合、表示更新
                setIntervalSummary();
                
            } else if (getString(R.string.pref_key_multiple_mode).equals(key)) {
                // 画像表示モードが変更された場合、各種表示更新
                setImageSummary(PictureType.PORTRAIT);
                // Switching modes changes which key every image summary reads, so all three are
                // refreshed.
                setImageSummary(PictureType.LANDSCAPE);
                setImageSummary(PictureType.LOCK);
            } else if (getString(R.string.pref_key_multiple_order).equals(key)) {
                // 表示順が変更された場合、表示更新
                setMultipleOrderSummary();
            }
        
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this screen's request codes with RESULT_OK are handled. A cancelled pick changes
        // nothing.
        if ((requestCode == REQUEST_PICK_IMAGE || 
                requestCode == REQUEST_PICK_LAND_IMAGE ||
                requestCode == REQUEST_PICK_LOCK_IMAGE) && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    ImageFileUtil.cacheBitmap(this, PictureType.PORTRAIT, uri);
                    setImageSummary(PictureType.PORTRAIT);
                    break;
                case REQUEST_PICK_LAND_IMAGE:
                    ImageFileUtil.cacheBitmap(this, PictureType.LANDSCAPE, uri);
                    setImageSummary(PictureType.LANDSCAPE);
                    break;
                case REQUEST_PICK_LOCK_IMAGE:
                    ImageFileUtil.cacheBitmap(this, PictureType.LOCK, uri);
                    setImageSummary(PictureType.LOCK);
                    break;
                default:
                    break;
                }
            } catch (IOException ioe) {
                // If caching fails, the summary is not updated and a toast reports the error
                // instead.
                Toast.makeText(this, getString(R.string.msg_err_get_bitmap_smry), Toast.LENGTH_LONG).show();
            }
    }
    }

    // ディレクトリを選択・決定したとき
    protected void onDirectorySelect(File dir) {
        // The type comes from the entry that opened the dialog, or from restored state. The
        // absolute path is what setImageSummary later shows in multiple mode.
        String prefKeyImageDir = getPrefKeyImageDir(mCurrentDialogPictureType);
        final String prefDir = dir.getAbsolutePath();
        // プリファレンスをセット
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // commit stores the path synchronously before the summary is refreshed on the next line.
        prefs.edit().putString(prefKeyImageDir, prefDir).commit();
        // UI反映
        setImageSummary(mCurrentDialogPictureType);
    }

    // 画像のディレクトリのキーを取得します。
    private String getPrefKeyImageDir(PictureType pictureType) {
        // Directory keys per picture type. Unlike getImageDirPrefKey, a null type throws here.
        String prefKeyImageDir;
        switch (pictureType) {
        case LANDSCAPE:
            prefKeyImageDir = "key_image_dir_landscape";
            break;
        case LOCK:
            prefKeyImageDir = "key_image_dir_lock";
            break;
        default:
            prefKeyImageDir = "key_image_dir";
            break;
        }
        return prefKeyImageDir;
    }

    // 画像のファイルのキーを取得します。
    private String getPrefKeyImageFile(PictureType pictureType) {
        // File keys per picture type, read by setImageSummary when not in multiple mode.
        String prefKeyImageFile;
        switch (pictureType) {
        case LANDSCAPE:
            prefKeyImageFile = "key_land_image_file";
            break;
        case LOCK:
            prefKeyImageFile = "key_lock_image_file";
            break;
        default:
            prefKeyImageFile = "key_image_file";
            break;
        }
        return prefKeyImageFile;
    }

    // 広告作成
    private void handleAdOnCreate() {
        // The banner fills the width, and its wrapping layout fills the screen with bottom
        // gravity, so the ad sits at the bottom over the list.
        mAdView = ImgLiveWpLaunchActivity.createAdView(this);
        mAdView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mAdView.setLayoutParams(lp);

        LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.addView(mAdView);
        linearlayout.setGravity(Gravity.BOTTOM);

        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addContentView(linearlayout, lp);

        // The ad is loaded only after the view is attached through addContentView.
        ImgLiveWpLaunchActivity.loadAd(mAdView);
    }
    
    private void handleAdOnDestroy() {
        // Releases the ad view created in handleAdOnCreate. onDestroy calls this before
        // super.onDestroy.
        ImgLiveWpLaunchActivity.destroyAdView(mAdView);
    }
}
