/*
 * Takes an image shared through an incoming intent and stores it in one of the wallpaper's
 * settings categories. onCreate reads the settings and the image URI once, then on a fresh start
 * shows a dialog where the user picks the target category and whether to open settings afterwards.
 * The dialog reaches the activity through onAttach and calls back targetSelected. That method
 * writes the image and then either launches ImgLiveWpLaunchActivity at the chosen category or
 * sends the CommandNotify notification, finishing in both cases.
 */
package com.belnebex.imglivewp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belnebex.imglivewp.dialogs.AlertDialogFragment;
import com.belnebex.imglivewp.util.ImageUtils;

public class IntentReceivingActivity extends FragmentActivity {
    private static final String TAG = "intent-receiving";

    private static final String FRAGMENT_TAG_DIALOG = "dialog";

    /**
     * Read once in onCreate; the dialog queries it to decide which categories it offers.
     */
    private ImageLiveWallpaperSettings mSettings;

    private Uri mUri;

    ImageLiveWallpaperSettings getSettings() {
        return mSettings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        mSettings = ImageLiveWallpaperSettings.read(this);
        // Kept until a target is chosen, then handed to updateSingleImage.
        mUri = ImageUtils.getImageUriFromIntent(getIntent());
        // After recreation the fragment manager restores the dialog, so it is only added on a
        // fresh start.
        if (savedInstanceState == null) {
            TargetSelectionDialogFragment dialog =
                    new TargetSelectionDialogFragment();
            dialog.init();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialog, FRAGMENT_TAG_DIALOG)
                    .commit();
        }
    }

    private void targetSelected(ImageLiveWallpaperSettings.SettingsCategory category,
                                boolean openSettings) {
        // Both early returns leave the activity running without finishing.
        if (!mSettings.hasCategorizedSetting(category)) {
            return;
        }
        if (!SettingsCategoryFragment.updateSingleImage(this, mSettings.getCategorizedSetting(category), mUri)) {
            return;
        }
        if (openSettings) {
            Intent intent = new Intent(this, ImgLiveWpLaunchActivity.class);
            // The category is sent by ordinal; the launch activity maps it back through
            // SettingsCategory.VALUES and opens it on resume.
            intent.putExtra(ImgLiveWpLaunchActivity.EXTRA_OPEN_SETTINGS_CATEGORY, category.ordinal());
            startActivity(intent);
        } else {
            // Without the settings screen, this sends the same notification that the launch
            // activity sends when it pauses.
            CommandNotify.Sender.notifyCommand(this);
        }
        finish();
    }

    public static final class TargetSelectionDialogFragment extends AlertDialogFragment {
        private RadioGroup mRadgCategory;
        private CheckBox mChkOpenSettings;

        private IntentReceivingActivity mActivity;

        public void init() {
            Decorator d = new Decorator();
            d.setTitle(R.string.lbl_dlg_title_select_target);
            d.setPositiveText(0).setNegativeText(0);
            d.setCancelable(true);
            d.decorate(this);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the host to be an IntentReceivingActivity; the reference is
            // cleared again in onDetach.
            mActivity = (IntentReceivingActivity) activity;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mActivity = null;
        }

        @Override
        protected View getAlertDialogView() {
            LayoutInflater infl = LayoutInflater.from(getActivity());
            View view = infl.inflate(R.layout.fragment_intent_receiving, null);
            mRadgCategory = (RadioGroup) view.findViewById(R.id.radgCategory);
            mChkOpenSettings = (CheckBox) view.findViewById(R.id.chkOpenSettings);
            // Relies on onAttach having set mActivity before the dialog builds its view.
            ImageLiveWallpaperSettings settings = mActivity.getSettings();
            RadioButton radPort = (RadioButton) view.findViewById(R.id.radPortrait);
            // Portrait is preselected and stays enabled; each other option is enabled only when
            // the settings hold that category.
            radPort.setChecked(true);
            View radLockPort = view.findViewById(R.id.radLockPortrait);
            radLockPort.setEnabled(settings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LOCK_PORTRAIT));
            View radLand = view.findViewById(R.id.radLandscape);
            radLand.setEnabled(settings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LANDSCAPE));
            View radLockLand = view.findViewById(R.id.radLockLanscape);
            radLockLand.setEnabled(settings.hasCategorizedSetting(ImageLiveWallpaperSettings.SettingsCategory.LOCK_LANDSCAPE));

            return view;
        }

        @Override
        protected void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; other buttons and cancelling do nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ImageLiveWallpaperSettings.SettingsCategory target = ImageLiveWallpaperSettings.SettingsCategory.PORTRAIT;
                // Maps the checked button to a category; portrait is the default, which also
                // covers the case where nothing is checked and the id is -1.
                switch (mRadgCategory.getCheckedRadioButtonId()) {
                    case R.id.radLockPortrait:
                        target = ImageLiveWallpaperSettings.SettingsCategory.LOCK_PORTRAIT;
                        break;
                    case R.id.radLandscape:
                        target = ImageLiveWallpaperSettings.SettingsCategory.LANDSCAPE;
                        break;
                    case R.id.radLockLanscape:
                        target = ImageLiveWallpaperSettings.SettingsCategory.LOCK_LANDSCAPE;
                        break;
                    case R.id.radPortrait:
                    default:
                        break;
                }
                boolean openSettings = mChkOpenSettings.isChecked();
                mActivity.targetSelected(target, openSettings);
            }
        }
    }
}
