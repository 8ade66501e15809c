/*
 * Builds the main settings screen of the image live wallpaper: a list of four image categories
 * (portrait, landscape, lock portrait, lock landscape) plus a set of checkbox options.
 * onCreateView reads one settings object, wires every row and checkbox, then pushes the stored
 * values into the widgets. Each checkbox handler compares the new value with that same object and
 * only then calls its setter, so reapplying a stored value does nothing. The host must be an
 * ImgLiveWpLaunchActivity, since clicks and visibility checks cast getActivity() to it. The
 * activity calls imageUpdated to refresh one category's row and thumbnail after its image changes.
 */
package com.belnebex.imglivewp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnebex.imglivewp.ImageLiveWallpaperSettings.SettingsCategory;
import com.belnebex.imglivewp.dialogs.InfoDialogFragment;
import com.belnebex.imglivewp.util.DeviceUtils;
import com.belnebex.imglivewp.util.ImageUtils;
import com.belnebex.imglivewp.util.MigrationUtils;

public class SettingsMainFragment extends Fragment implements OnClickListener {

	private static final String TAG = "set-main-fragment";

	/**
	 * Read once in onCreateView; every handler and thumbnail refresh reads and updates this single
	 * instance, and it stays null until the view is first created.
	 */
	private ImageLiveWallpaperSettings mSettings;
	/**
	 * Pixel target size passed to the image loader for each of the four thumbnails.
	 */
	private int mFileThumbnailSize;

	/**
	 * The portrait row has no field because it is never disabled; its view is only looked up to
	 * attach the click listener.
	 */
	private LinearLayout mLlayOpenLockPortraitSettings;
	private LinearLayout mLlayOpenLandscapeSettings;
	private LinearLayout mLlayOpenLockLandscapeSettings;
	private ImageView mIvPortraitImageThumbnail;
	private ImageView mIvLockPortraitImageThumbnail;
	private ImageView mIvLandscapeImageThumbnail;
	private ImageView mIvLockLandscapeImageThumbnail;
	private TextView mTvLockPortraitSettings;
	private TextView mTvLandscapeSettings;
	private TextView mTvLockLandscapeSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resolved before any thumbnail is shown, because showCategoriesSettings at the end of
		// this method already needs it.
		mFileThumbnailSize = getResources().getDimensionPixelSize(R.dimen.file_thumbnail_size_wo_padding);
		mSettings = ImageLiveWallpaperSettings.read(getActivity());

		View view = inflater.inflate(R.layout.fragment_main_settings, container, false);

		mLlayOpenLockPortraitSettings = (LinearLayout) view.findViewById(R.id.llayOpenLockPortraitSettings);
		mLlayOpenLandscapeSettings = (LinearLayout) view.findViewById(R.id.llayOpenLandscapeSettings);
		mLlayOpenLockLandscapeSettings = (LinearLayout) view.findViewById(R.id.llayOpenLockLandscapeSettings);
		mIvPortraitImageThumbnail = (ImageView) view.findViewById(R.id.ivPortraitImageThumbnail);
		mIvLockPortraitImageThumbnail = (ImageView) view.findViewById(R.id.ivLockPortraitImageThumbnail);
		mIvLandscapeImageThumbnail = (ImageView) view.findViewById(R.id.ivLandscapeImageThumbnail);
		mIvLockLandscapeImageThumbnail = (ImageView) view.findViewById(R.id.ivLockLandscapeImageThumbnail);
		mTvLockPortraitSettings = (TextView) view.findViewById(R.id.tvLockPortraitSettings);
		mTvLandscapeSettings = (TextView) view.findViewById(R.id.tvLandscapeSettings);
		mTvLockLandscapeSettings = (TextView) view.findViewById(R.id.tvLockLandscapeSettings);

		Button btnSetLiveWallpaper = (Button) view.findViewById(R.id.btnSetLiveWallpaper);
		TextView tvSettingsNotice = (TextView) view.findViewById(R.id.tvSettingsNotice);
		// When the launcher activity cannot set the wallpaper directly, the same button instead
		// opens the system live wallpaper chooser, and onClick still routes it to
		// setLiveWallpaper.
		if (ImgLiveWpLaunchActivity.isSetLiveWallpaperSupported()) {
			btnSetLiveWallpaper.setText(R.string.lbl_btn_set_live_wallpaper);
		} else {
			btnSetLiveWallpaper.setText(R.string.lbl_open_live_wallpaper_chooser);
		}
		btnSetLiveWallpaper.setOnClickListener(this);

		// Exactly one of the button and the notice is hidden. The button stays only when the
		// screen was opened from the launcher and this wallpaper is not the current one; in every
		// other case the notice text is shown instead.
		boolean makeVisible = ((ImgLiveWpLaunchActivity) getActivity()).isStartedFromLauncher() && !((ImgLiveWpLaunchActivity) getActivity()).isThisLiveWallpaperCurrentlySet();
		if (!makeVisible) {
			btnSetLiveWallpaper.setVisibility(View.GONE);
		} else {
			tvSettingsNotice.setVisibility(View.GONE);
		}

		View btnOpenPortraitSettings = view.findViewById(R.id.llayOpenPortraitSettings);
		btnOpenPortraitSettings.setOnClickListener(this);
		mLlayOpenLandscapeSettings.setOnClickListener(this);
		mLlayOpenLockPortraitSettings.setOnClickListener(this);
		mLlayOpenLockLandscapeSettings.setOnClickListener(this);

		final CheckBox chkEnableLandscape = (CheckBox) view.findViewById(R.id.chkEnableLandscape);
		chkEnableLandscape.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onEnableCheckedChanged(SettingsCategory.LANDSCAPE, isChecked);
			}
		});

		// Tapping anywhere on the row toggles the checkbox through performClick, which changes its
		// state and fires the listener above, so row and box behave the same.
		view.findViewById(R.id.llayEnableLandscape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkEnableLandscape.performClick();
			}
		});

		final CheckBox chkEnableLockPortrait = (CheckBox) view.findViewById(R.id.chkEnableLockPortrait);
		chkEnableLockPortrait.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onEnableCheckedChanged(SettingsCategory.LOCK_PORTRAIT, isChecked);
			}
		});

		view.findViewById(R.id.llayEnableLockPortrait).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkEnableLockPortrait.performClick();
			}
		});

		final CheckBox chkEnableLockLandscape = (CheckBox) view.findViewById(R.id.chkEnableLockLandscape);
		chkEnableLockLandscape.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onEnableCheckedChanged(SettingsCategory.LOCK_LANDSCAPE, isChecked);
			}
		});

		view.findViewById(R.id.llayEnableLockLandscape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkEnableLockLandscape.performClick();
			}
		});


		// Each remaining option pairs a checkbox with its surrounding row and a handler that
		// forwards the new state to the matching on*Changed method.
		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkExcludeStatusBar, R.id.llayExcludeStatusBar,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onExcludeStatusBarChanged(isChecked);
					}
				}
		);

		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkExcludeNavigationBar, R.id.llayExcludeNavigationBar,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onExcludeNavigationBarChanged(isChecked);
					}
				}
		);

		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkReleaseBitmap, R.id.llayReleaseBitmap,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onReleaseBitmapChanged(isChecked);
					}
				}
		);

		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkUseLowResolution, R.id.llayUseLowResolution,
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onUseLowResolutionChanged(isChecked);
					}
				}
		);

		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkUse16BitColor, R.id.llayUse16BitColor,
				new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onUse16BitColorChanged(isChecked);
					}
				}
		);

		ImgLiveWpLaunchActivity.setRelativeActivate(view, R.id.chkDisableCache, R.id.llayDisableCache,
				new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						onDisableCacheChanged(isChecked);
					}
				}
		);

		view.findViewById(R.id.tvAboutApplication).setOnClickListener(this);
		view.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(this);
		view.findViewById(R.id.tvReshowMigrationNotice).setOnClickListener(this);

		// Initial states are applied after the listeners are attached, so these calls may fire the
		// handlers. Each handler returns early because the widget now equals the stored value, so
		// nothing is written back.
		chkEnableLandscape.setChecked(mSettings.hasCategorizedSetting(SettingsCategory.LANDSCAPE));
		chkEnableLockPortrait.setChecked(mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT));
		chkEnableLockLandscape.setChecked(mSettings.hasCategorizedSetting(SettingsCategory.LOCK_LANDSCAPE));

		((CheckBox) view.findViewById(R.id.chkExcludeStatusBar)).setChecked(mSettings.excludeStatusBar);
		((CheckBox) view.findViewById(R.id.chkExcludeNavigationBar)).setChecked(mSettings.excludeNavigationBar);
		((CheckBox) view.findViewById(R.id.chkReleaseBitmap)).setChecked(mSettings.releaseBitmap);
		((CheckBox) view.findViewById(R.id.chkUseLowResolution)).setChecked(mSettings.useLowReso);
		((CheckBox) view.findViewById(R.id.chkUse16BitColor)).setChecked(mSettings.use16BitColor);
		((CheckBox) view.findViewById(R.id.chkDisableCache)).setChecked(mSettings.disableCache);

		// Enabled states come first and thumbnails second. Both read from mSettings, so they
		// reflect the values just loaded.
		setCategoryEnabled(SettingsCategory.PORTRAIT);
		setCategoryEnabled(SettingsCategory.LANDSCAPE);
		setCategoryEnabled(SettingsCategory.LOCK_PORTRAIT);
		setCategoryEnabled(SettingsCategory.LOCK_LANDSCAPE);

		showCategoriesSettings(SettingsCategory.PORTRAIT);
		showCategoriesSettings(SettingsCategory.LANDSCAPE);
		showCategoriesSettings(SettingsCategory.LOCK_PORTRAIT);
		showCategoriesSettings(SettingsCategory.LOCK_LANDSCAPE);

		getActivity().setTitle(R.string.app_name);

		// Passing false leaves it to MigrationUtils whether the notice is shown; the "reshow" link
		// passes true instead.
		processMigrationNotice(view, false);

		return view;
	}

	/**
	 * Guards against a null view, since showAboutMigration passes getView(), which is null when no
	 * view exists.
	 */
	private void processMigrationNotice(View view, boolean forceShow) {
		if (view == null) {
			return;
		}

		View llayMigrationNotice = view.findViewById(R.id.llayMigrationNotice);
		Button btnOpenWpChanger = (Button) view.findViewById(R.id.btnOpenWpChanger);
		Button btnDismiss = (Button) view.findViewById(R.id.btnDismiss);
		MigrationUtils.setVisibilityOfMigrationNoticeToWpChanger(getActivity(), llayMigrationNotice, btnOpenWpChanger, btnDismiss, forceShow);
	}

	/**
	 * Greys out or enables a category's row, thumbnail and label according to whether that
	 * category has its own setting. PORTRAIT is deliberately a no-op, so the portrait row is
	 * always enabled. The value is re-read from mSettings, so callers must update mSettings first.
	 */
	private void setCategoryEnabled(SettingsCategory category) {
		boolean hasCategorizedSetting;
		switch (category) {
		case PORTRAIT:
			break;
		case LOCK_PORTRAIT:
			hasCategorizedSetting = mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT);
			mLlayOpenLockPortraitSettings.setEnabled(hasCategorizedSetting);
			mIvLockPortraitImageThumbnail.setEnabled(hasCategorizedSetting);
			mTvLockPortraitSettings.setEnabled(hasCategorizedSetting);
			break;
		case LANDSCAPE:
			hasCategorizedSetting = mSettings.hasCategorizedSetting(SettingsCategory.LANDSCAPE);
			mLlayOpenLandscapeSettings.setEnabled(hasCategorizedSetting);
			mIvLandscapeImageThumbnail.setEnabled(hasCategorizedSetting);
			mTvLandscapeSettings.setEnabled(hasCategorizedSetting);
			break;
		case LOCK_LANDSCAPE:
			hasCategorizedSetting = mSettings.hasCategorizedSetting(SettingsCategory.LOCK_LANDSCAPE);
			mLlayOpenLockLandscapeSettings.setEnabled(hasCategorizedSetting);
			mIvLockLandscapeImageThumbnail.setEnabled(hasCategorizedSetting);
			mTvLockLandscapeSettings.setEnabled(hasCategorizedSetting);
			break;
		default:
			break;
		}
	}

	/**
	 * Refreshes one category's row: sets the row's enabled state again from mSettings, then
	 * reloads its thumbnail. Portrait only reloads the thumbnail, matching its always-enabled row.
	 */
	private void showCategoriesSettings(SettingsCategory category) {
		switch (category) {
		case PORTRAIT:
			showThumbnail(category, mIvPortraitImageThumbnail);
			break;
		case LOCK_PORTRAIT:
			mLlayOpenLockPortraitSettings.setEnabled(mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT));
			showThumbnail(category, mIvLockPortraitImageThumbnail);
			break;
		case LANDSCAPE:
			mLlayOpenLandscapeSettings.setEnabled(mSettings.hasCategorizedSetting(SettingsCategory.LANDSCAPE));
			showThumbnail(category, mIvLandscapeImageThumbnail);
			break;
		case LOCK_LANDSCAPE:
			mLlayOpenLockLandscapeSettings.setEnabled(mSettings.hasCategorizedSetting(SettingsCategory.LOCK_LANDSCAPE));
			showThumbnail(category, mIvLockLandscapeImageThumbnail);
			break;
		default:
			break;
		}
	}

	/**
	 * An empty or null image URI hides the view and clears its bitmap. INVISIBLE rather than GONE
	 * keeps the row layout from shifting. Otherwise the thumbnail is decoded from the category's
	 * raw cache file in the app's private file directory, not from the URI itself, using the
	 * stored orientation and mFileThumbnailSize.
	 */
	private void showThumbnail(SettingsCategory category, ImageView imageView) {
		if (TextUtils.isEmpty(mSettings.getCategorizedSetting(category).imageUri)) {
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageBitmap(null);
		} else {
			imageView.setVisibility(View.VISIBLE);
			new ImageUtils.SingleImageProcessor().loadBitmap(getActivity().getFileStreamPath(category.getRawCacheFileName(getActivity())),
					mSettings.getCategorizedSetting(category).imageOrientation, imageView, mFileThumbnailSize);
		}
	}

	/**
	 * Every option handler follows the same pattern: it returns when the checkbox equals the
	 * stored field, otherwise it hands the change and the activity to the settings setter.
	 */
	private void onUse16BitColorChanged(boolean isChecked) {
		if (mSettings.use16BitColor == isChecked) {
			return;
		}
		mSettings.setUse16BitColor(getActivity(), isChecked);
	}

	private void onDisableCacheChanged(boolean isChecked) {
		if (mSettings.disableCache == isChecked) {
			return;
		}
		mSettings.setDisableCache(getActivity(), isChecked);
	}

	private void onReleaseBitmapChanged(boolean isChecked) {
		if (mSettings.releaseBitmap == isChecked) {
			return;
		}
		mSettings.setReleaseBitmap(getActivity(), isChecked);
	}

	private void onUseLowResolutionChanged(boolean isChecked) {
		if (mSettings.useLowReso == isChecked) {
			return;
		}
		mSettings.setUseLowReso(getActivity(), isChecked);
	}

	private void onExcludeStatusBarChanged(boolean isChecked) {
		if (mSettings.excludeStatusBar == isChecked) {
			return;
		}
		mSettings.setExcludeStatusBar(getActivity(), isChecked);
	}

	private void onExcludeNavigationBarChanged(boolean isChecked) {
		if (mSettings.excludeNavigationBar == isChecked) {
			return;
		}
		mSettings.setExcludeNavigationBar(getActivity(), isChecked);
	}

	/**
	 * Compares against whether the category currently has its own setting. If the value differs,
	 * it updates the settings first and then refreshes the row's enabled state, which reads the
	 * updated value. The thumbnail is not reloaded here.
	 */
	private void onEnableCheckedChanged(SettingsCategory category, boolean isChecked) {
		if (mSettings.hasCategorizedSetting(category) == isChecked) {
			return;
		}
		mSettings.setCategoryEnabled(getActivity(), category, isChecked);
		setCategoryEnabled(category);
	}

	/**
	 * A single listener serves the four category rows, the set-wallpaper button and the three text
	 * links, dispatching on the clicked view's id. Ids not listed are ignored.
	 */
	@Override
	public void onClick(View v) {
		// The category rows hand navigation to the host activity, which owns moving to that
		// category's own settings screen.
		if (v.getId() == R.id.llayOpenPortraitSettings) {
			((ImgLiveWpLaunchActivity) getActivity()).moveToCategory(SettingsCategory.PORTRAIT);
		} else if (v.getId() == R.id.llayOpenLandscapeSettings) {
			((ImgLiveWpLaunchActivity) getActivity()).moveToCategory(SettingsCategory.LANDSCAPE);
		} else if (v.getId() == R.id.llayOpenLockPortraitSettings) {
			((ImgLiveWpLaunchActivity) getActivity()).moveToCategory(SettingsCategory.LOCK_PORTRAIT);
		} else if (v.getId() == R.id.llayOpenLockLandscapeSettings) {
			((ImgLiveWpLaunchActivity) getActivity()).moveToCategory(SettingsCategory.LOCK_LANDSCAPE);
		} else if (v.getId() == R.id.btnSetLiveWallpaper) {
			((ImgLiveWpLaunchActivity) getActivity()).setLiveWallpaper();
		} else if (v.getId() == R.id.tvAboutApplication){
			openAboutApplicationDialog();
		} else if (v.getId() == R.id.tvPrivacyPolicy) {
			showPrivacyPolicy();
		} else if (v.getId() == R.id.tvReshowMigrationNotice) {
			showAboutMigration();
		}
	}

	/**
	 * Opens the privacy policy address from string resources with a generic VIEW intent;
	 * startActivity throws ActivityNotFoundException if no app on the device can handle it.
	 */
	private void showPrivacyPolicy() {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.res_url_privacy_policy))));
	}

	private void openAboutApplicationDialog() {
		// When package info is unavailable, the version shows as an empty string rather than
		// failing, so the dialog still opens.
		PackageInfo packageInfo = DeviceUtils.getPackageInfo(getActivity());
		String versionName = packageInfo == null ? "" : packageInfo.versionName;

		// The header format receives the app name and then the version name, in that order, as its
		// two arguments.
		String header = getString(R.string.msg_about_app_dlg_header,
				getString(R.string.app_name),
				versionName);
		String body = getString(R.string.msg_about_app_dlg_body);

		InfoDialogFragment.show(getActivity(), R.string.msg_about_app_dlg_title, header, body);
	}

	private void showAboutMigration() {
		// Forces the migration notice visible even if it was dismissed before, then scrolls the
		// root to the top, where the notice is, so the user actually sees it.
		processMigrationNotice(getView(), true);
		ScrollView svRoot = (ScrollView) getView().findViewById(R.id.svRoot);
		svRoot.scrollTo(0, 0);
	}

	/**
	 * Returns silently when called before onCreateView has run, because mSettings and the row
	 * views are still unset then. Otherwise it refreshes only the given category's enabled state
	 * and thumbnail from the settings object read at view creation.
	 */
	public void imageUpdated(SettingsCategory category) {
		if (mSettings == null) {
			return;
		}
		showCategoriesSettings(category);
	}
}
