/*
 * Shows and edits the wallpaper settings of one screen category, chosen by a bundle argument, in a
 * support-library fragment. onCreateView reads that category's Categorized settings once and binds
 * the views. It then fills them through the show helpers. Each edit calls a setter on that
 * settings object with the activity as context, then refreshes the matching view. The resize
 * method comes from a list dialog, the border color from a color picker callback, and the image
 * from the system content picker. updateSingleImage copies the picked image into a private
 * per-category raw cache file and stores its orientation and size. Cropping values come back from
 * CroppingActivity and are stored when it returns.
 */
package com.belnebex.imglivewp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.imglivewp.dialogs.ColorPickerDialogFragment;
import com.belnebex.imglivewp.dialogs.SelectListDialogFragment;
import com.belnebex.imglivewp.util.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingsCategoryFragment extends Fragment
        implements View.OnClickListener, ColorPickerDialogFragment.ColorSelectedCallback {

    private static final String TAG = "set-category-fragment";
    private static final boolean DEBUG = false;

    /**
     * Bundle key holding the category's enum name; setArgCategory writes it and onCreateView turns
     * it back into a constant with valueOf.
     */
    private static final String ARG_KEY_CATEGORY = "category";

    /**
     * The two request codes let onActivityResult tell a picked image from a finished cropping
     * session.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_CROPPING = 2;

    /**
     * Passed to the color picker and matched in colorSelected, so callbacks carrying any other tag
     * are ignored.
     */
    private static final String SELECT_COLOR_TAG_BORDERS = "borders";

    private ImageLiveWallpaperSettings.SettingsCategory mCategory;
    /**
     * Read once in onCreateView and changed in place by its setters; every summary view is
     * rendered from this object.
     */
    private ImageLiveWallpaperSettings.Categorized mCategorizedSettings;

    private TextView mTvCatResizeMethodSummary;

    private TextView mTvCatColorOfBordersSummary;
    private View mVwCatColorOfBordersSample;

    private TextView mTvCatSingleImageSummary;
    private ImageView mIvCatSingleImageThumbnail;
    private CheckBox mChkCatEnableCropping;
    private TextView mTvCatCroppingSettings;

    private int mFileThumbnailSize;

    /**
     * Must be called on the bundle given as the fragment's arguments before it is created, because
     * onCreateView calls getString on getArguments() without a null check.
     */
    public static void setArgCategory(Bundle args, ImageLiveWallpaperSettings.SettingsCategory category) {
        args.putString(ARG_KEY_CATEGORY, category.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources res = getResources();
        mFileThumbnailSize =
            res.getDimensionPixelSize(R.dimen.file_thumbnail_size_wo_padding);

        Bundle args = getArguments();
        String catName = args.getString(ARG_KEY_CATEGORY);
        // A missing key falls back to PORTRAIT; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        mCategory = ImageLiveWallpaperSettings.SettingsCategory.valueOf(catName != null
                ? catName : ImageLiveWallpaperSettings.SettingsCategory.PORTRAIT.name());

        mCategorizedSettings = ImageLiveWallpaperSettings.Categorized.read(getActivity(), mCategory);

        View frag = inflater.inflate(R.layout.fragment_category_settings, container, false);

        mTvCatResizeMethodSummary = (TextView) frag.findViewById(R.id.tvCatResizeMethodSummary);

        mTvCatColorOfBordersSummary = (TextView) frag.findViewById(R.id.tvCatColorOfBordersSummary);
        mVwCatColorOfBordersSample = frag.findViewById(R.id.vwCatColorOfBordersSample);

        mTvCatSingleImageSummary =
            (TextView) frag.findViewById(R.id.tvCatSingleImageSummary);
        mIvCatSingleImageThumbnail =
            (ImageView) frag.findViewById(R.id.ivCatSingleImageThumbnail);
        ImgLiveWpLaunchActivity.setRelativeActivate
        (frag, R.id.chkCatEnableCropping, R.id.llayCatEnableCropping,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes to the cropping checkbox are forwarded here, which persists
                        // them.
                        onEnableCroppingChanged(isChecked);
                    }
                });

        mChkCatEnableCropping = (CheckBox) frag.findViewById(R.id.chkCatEnableCropping);
        // Setting the box to the stored value writes nothing, because onEnableCroppingChanged only
        // acts when the value differs from the stored one.
        mChkCatEnableCropping.setChecked(mCategorizedSettings.enableCropping);

        mTvCatCroppingSettings = (TextView) frag.findViewById(R.id.tvCatCroppingSettings);

        frag.findViewById(R.id.llayCatColorOfBorders).setOnClickListener(this);
        frag.findViewById(R.id.tvCatSelectSingleImage).setOnClickListener(this);
        frag.findViewById(R.id.llayCatSelectSingleImage).setOnClickListener(this);
        frag.findViewById(R.id.llayCatResizeMethod).setOnClickListener(this);
        frag.findViewById(R.id.tvCatCroppingSettings).setOnClickListener(this);

        // These helpers read the fields bound above, so they must run after all the findViewById
        // calls.
        showResizeMethod();
        showColorOfBorders();
        showSingleImage();
        setEnableCropping();

        getActivity().setTitle(mCategory.getDescriptionStrId());

        return frag;
    }

    private void setEnableCropping() {
        // The cropping settings row is clickable only while cropping is enabled.
        mTvCatCroppingSettings.setEnabled(mCategorizedSettings.enableCropping);
    }

    private void showResizeMethod() {
        mTvCatResizeMethodSummary.setText(
           getActivity().getString(R.string.lbl_cat_resize_method_summary,
                   getActivity().getString(mCategorizedSettings.resizeMethod.getDescriptionStrId())));
    }

    private void showColorOfBorders() {
        int c24 = mCategorizedSettings.borderColor;
        // ORing in 0xff000000 forces eight hex digits, so substring(2) always drops just the alpha
        // byte; for example 0x336699 gives "ff336699" and then "336699".
        String color32Hex = Integer.toHexString(c24 | 0xff000000);
        mTvCatColorOfBordersSummary.setText(
            getActivity().getString(R.string.lbl_cat_color_of_borders_summary,
                    color32Hex.substring(2)));
        // The same OR makes the sample swatch fully opaque whatever alpha bits the stored value
        // has.
        mVwCatColorOfBordersSample.setBackgroundColor(mCategorizedSettings.borderColor | 0xff000000);
    }

    private void showSingleImage() {
        boolean imageSelected = false;
        String imageSummary = mCategorizedSettings.imageUri;
        // A null or empty URI shows the placeholder text and hides the thumbnail.
        if (TextUtils.isEmpty(imageSummary)) {
            imageSummary =
                getActivity().getString(R.string.lbl_cat_no_image_selected);
        } else {
            imageSelected = true;
        }

        mTvCatSingleImageSummary.setText(imageSummary);

        if (!imageSelected) {
            // INVISIBLE keeps the thumbnail's layout space, and clearing the bitmap drops any
            // earlier image.
            mIvCatSingleImageThumbnail.setVisibility(View.INVISIBLE);
            mIvCatSingleImageThumbnail.setImageBitmap(null);
        } else {
            mIvCatSingleImageThumbnail.setVisibility(View.VISIBLE);
            // The thumbnail is loaded from the private raw cache copy, not from the content URI,
            // with the stored orientation and the thumbnail size read in onCreateView.
            new ImageUtils.SingleImageProcessor().loadBitmap
            (getActivity().getFileStreamPath(mCategory.getRawCacheFileName(getActivity())),
            		mCategorizedSettings.imageOrientation,
                  mIvCatSingleImageThumbnail,
                  mFileThumbnailSize);
        }
    }

    private void onEnableCroppingChanged(boolean isChecked) {
        // This guard skips the write when the box is set to the stored value, for example by
        // setChecked after updateSingleImage has already stored false.
        if (mCategorizedSettings.enableCropping != isChecked) {
            mCategorizedSettings.setEnableCropping(getActivity(), isChecked);
            setEnableCropping();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llayCatResizeMethod) {
            openSelectResizeMethodDialog();
        } else
        if (v.getId() == R.id.llayCatColorOfBorders) {
            openBordersSelectColorDialog();
        } else
        if (v.getId() == R.id.tvCatSelectSingleImage || v.getId() == R.id.llayCatSelectSingleImage) {
            openImagePicker();
        } else
        if (v.getId() == R.id.tvCatCroppingSettings) {
            openCropping();
        }
    }

    private void openSelectResizeMethodDialog() {
        ImageLiveWallpaperSettings.ResizeMethod[] methods =
           ImageLiveWallpaperSettings.ResizeMethod.values();
        // Labels are built in enum order, so list position i is ordinal i; onResizeMethodSelect
        // maps it back with values()[which].
        String[] methodSummary = new String[methods.length];
        for (int i = 0; i < methods.length; i++) {
            methodSummary[i] = getActivity().getString(methods[i].getDescriptionStrId());
        }

        SelectListDialogFragment.show(
                getActivity(), ImgLiveWpLaunchActivity.SELECT_DIALOG_ID_RESIZE_METHOD, methodSummary,
                mCategorizedSettings.resizeMethod == null ? -1 : mCategorizedSettings.resizeMethod.ordinal(),
                        R.string.lbl_cat_resize_method);
    }

    void onResizeMethodSelect(int which) {
        // which indexes values() directly; 0 is the first declared constant, and an out-of-range
        // index throws ArrayIndexOutOfBoundsException.
        ImageLiveWallpaperSettings.ResizeMethod m =
           ImageLiveWallpaperSettings.ResizeMethod.values()[which];
        mCategorizedSettings.setResizeMethod(getActivity(), m);
        showResizeMethod();
    }

    private void openBordersSelectColorDialog() {
        // The current color is passed as the starting value; the choice comes back through
        // colorSelected with the same tag.
        ColorPickerDialogFragment.show(this, SELECT_COLOR_TAG_BORDERS, mCategorizedSettings.borderColor);
    }

    @Override
    public void colorSelected(int color, String tag) {
        if (SELECT_COLOR_TAG_BORDERS.equals(tag)) {
            mCategorizedSettings.setBorderColor(getActivity(), color);
            showColorOfBorders();
        }
    }

    private void openImagePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE asks for content that can be opened as a stream, which
            // updateSingleImage needs for its copy.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, a toast is shown instead.
            Toast.makeText(getActivity(), R.string.msg_cat_no_image_picker, Toast.LENGTH_LONG).show();
        }

    }

    private void openCropping() {
        // Cropping works on the raw cache file, which belongs to a selected image, so nothing
        // opens without one.
        if (TextUtils.isEmpty(mCategorizedSettings.imageUri)) {
            return; // wo テンポラリファイル
        }
        String rawFileName =
           mCategory.getRawCacheFileName(getActivity());
        Intent intent = new Intent();
        intent.setClass(getActivity(), CroppingActivity.class);
        // The cropping screen gets the file name, orientation and current cropping values, so it
        // starts from the stored crop.
        CroppingActivity.setArguments(intent, rawFileName,
               mCategorizedSettings.imageOrientation,
                mCategorizedSettings.croppingValues);
        startActivityForResult(intent, REQUEST_CODE_CROPPING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Cancelled picks and results without a URI leave the settings unchanged.
                Uri uri = data.getData();
                if (uri != null) {
                    // The views below are refreshed whatever this returns; on failure it has
                    // either stored an empty image or kept the previous one.
                    updateSingleImage(getActivity(), mCategorizedSettings, uri);

                    ((ImgLiveWpLaunchActivity) getActivity()).imageUpdated(mCategory);

                    // Unchecks the box to match the cropping reset that updateSingleImage has just
                    // stored, and the row follows the box.
                    mChkCatEnableCropping.setChecked(false); // = onEnableCroppingChanged
                    setEnableCropping();
                    showSingleImage();
                }
            }
        } else
        if (requestCode == REQUEST_CODE_CROPPING) {
            if (resultCode == Activity.RESULT_OK) {
                int[] croppingValues = CroppingActivity.getResult(data);
                // A null result keeps the previously stored cropping values.
                if (croppingValues != null) {
                    mCategorizedSettings.setCroppingValues(getActivity(), croppingValues);
                }
            }
        }
    }

    //
    // copy to temp file
    //
    static boolean updateSingleImage(Context context, ImageLiveWallpaperSettings.Categorized categorizedSettings, Uri uri) {
        // Takes an explicit context and is static, so it needs no fragment. It copies the image to
        // the category's private file, reads orientation and size from it, and stores them with
        // cropping reset. It returns true only when all of that succeeded.
        BufferedInputStream  in  = null;
        BufferedOutputStream out = null;
        try {
            // Orientation is first taken from the content URI; 0 is treated below as unknown.
            int orientation = ImageUtils.getOrientation(context, uri);

            // Each category has one raw cache file, overwritten by every new pick.
            String fileOut = categorizedSettings.category.getRawCacheFileName(context);

            in = new BufferedInputStream(
                 context.getContentResolver().openInputStream(uri));
            out = new BufferedOutputStream(
                  context.openFileOutput(fileOut,
                          Context.MODE_PRIVATE));
            int data;
            // The copy goes through both buffers one byte at a time until read returns -1 at end
            // of stream.
            while ((data = in.read()) != -1){
                out.write(data);
            }

            // Both streams are closed before the file is read back, so the copy is flushed before
            // EXIF and size are read; a failed flush is a failed write. Nulling them stops finally
            // from closing them again.
            try { in.close(); } catch (IOException e) {}
            in = null;
            out.close();
            out = null;

            // When the URI gave no orientation, the copied file's EXIF data is consulted instead.
            if (orientation == 0) {
                // may be EXIF Orientation Tag
                orientation = ImageUtils.getOrientationFromExif(context.getFileStreamPath(fileOut));
            }

            Point size;
            try {
                size = ImageUtils.getImageSize(context.getFileStreamPath(fileOut));
            } catch (IOException e) {
                Toast.makeText(context, R.string.msg_err_image_write_failed, Toast.LENGTH_SHORT).show();
                // A size read failure stores a null URI with zero orientation and size, so the
                // category ends up with no image.
                categorizedSettings.setImageInfo(context, null, 0, new Point(0,0));
                return false;
            }
            // A file whose decoded size has a zero or negative side is rejected as an illegal
            // image.
            if (size.x <= 0 || size.y <= 0) {
                Toast.makeText(context, R.string.msg_err_illegal_image_smry, Toast.LENGTH_SHORT).show();
                categorizedSettings.setImageInfo(context, null, 0, new Point(0,0));
                return false;
            }

            String uriStr = uri.toString();
            categorizedSettings.setImageInfo(context, uriStr, orientation, size);
            // A new image turns cropping off and clears the cropping values, since any stored
            // values belonged to the previous image.
            categorizedSettings.setEnableCropping(context, false);
            categorizedSettings.setCroppingValues(context, null);
            // Any image cache entry kept under this URI string is dropped, so picking the same URI
            // again reloads it.
            ImageCache.getInstance(context).clearEntryFor(context, uriStr);

        } catch (FileNotFoundException e) {
            // This must precede the IOException catch because FileNotFoundException is a subclass.
            // Here the previous image info and raw cache file are left unchanged.
            Toast.makeText(context, R.string.msg_err_image_not_found, Toast.LENGTH_SHORT).show();
            return false;
        } catch (IOException e) {
            // Any other I/O failure while opening, copying or closing also clears the stored image
            // info.
            Toast.makeText(context, R.string.msg_err_image_write_failed, Toast.LENGTH_SHORT).show();
            categorizedSettings.setImageInfo(context, null, 0, new Point(0,0));
            return false;
        } finally {
            // Only streams not already closed and nulled are closed here, and their close errors
            // are ignored.
            if (in != null)  try { in.close();  } catch (IOException e) {}
            if (out != null) try { out.close(); } catch (IOException e) {}
        }
        // Reached only after the new image info and the cropping reset have been stored.
        return true;
    }

}
