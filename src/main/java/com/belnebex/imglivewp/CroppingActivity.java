/*
 * Lets the user choose a crop region of an image in the app's private files and returns it as
 * margins in image pixels, ordered {top, left, right, bottom}. A caller fills the intent with
 * setArguments and reads the reply with getResult. CroppingView's surfaceChanged triggers the
 * first draw, which loads the bitmap, fits it into the surface and turns the stored margins into
 * mCursorRect in surface pixels. Touch events then move single edges or the whole rectangle.
 * calculateCursorPosition converts the rectangle back into margins on OK and when instance state
 * is saved.
 */
package com.belnebex.imglivewp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belnebex.imglivewp.util.ImageUtils;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class CroppingActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Smallest span, in image pixels, that a pair of opposite margins must leave;
     * normalizeCropPosition resets any pair that leaves less.
     */
    private static final int MINIMUM_CROPPED_SIZE = 10;

    private static final String STATE_FILE_NAME = "file_name";
    private static final String STATE_ORIENTATION = "orientation";
    private static final String STATE_VALUES = "values";

    private String mFileName;
    private int mOrientation;

    /**
     * Margins in image pixels. -1 marks "none given"; normalizeCropPosition turns any negative
     * margin into all zeros.
     */
    private int mTop = -1;
    private int mBottom;
    private int mLeft;
    private int mRight;

    private Bitmap mBitmap;
    private Point mImageSize;

    /**
     * mResizedSize is the displayed size of the image, and mTargetRect is where it is drawn,
     * centred on the surface. Both stay null until prepareBitmap succeeds.
     */
    private Point mResizedSize;
    private Rect mTargetRect;

    private Paint mFramePaint;
    private Paint mMarginPaint;
    private int mBgColor;
    /**
     * Crop rectangle in surface pixels, built by prepareBitmap; touches are ignored while it is
     * null.
     */
    private Rect mCursorRect;
    private Bitmap mHCursorBitmap;
    private Bitmap mVCursorBitmap;
    /**
     * Half the cursor icon width, used to centre both icon bitmaps on the edge midpoints.
     */
    private int mCursorPositionDelta;
    /**
     * Half of this is the grab distance around an edge; the full value is the smallest width or
     * height an edge drag may leave.
     */
    private int mCursorDragThreshold;
    /**
     * Distance within which a dragged edge or the moved rectangle snaps onto the image border.
     */
    private int mCursorSnapEdge;

    /**
     * null when no gesture is active; NONE when the finger went down outside every target.
     */
    private DraggingTarget mDragging = null;
    private int mDragStartX;
    private int mDragStartY;

    private CroppingView mCroppingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cropping);

        // 動的に SurfaceView を配置
        FrameLayout flayMain = (FrameLayout) findViewById(R.id.flayMain);
        // The layout's first child is taken out and added back after the surface, so it is drawn
        // on top of the image.
        View v = flayMain.getChildAt(0);
        flayMain.removeViewAt(0);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCroppingView = new CroppingView(this, null);
        flayMain.addView(mCroppingView, params);

        flayMain.addView(v);

        Intent intent = getIntent();
        mFileName = intent.getStringExtra(STATE_FILE_NAME);
        mOrientation = intent.getIntExtra(STATE_ORIENTATION, 0);

        // init resources
        mBgColor = getResources().getColor(R.color.cropping_bg);

        mFramePaint = new Paint();
        mFramePaint.setColor(getResources().getColor(R.color.cropping_frame));
        mFramePaint.setStrokeWidth(getResources().getDimension(R.dimen.cropping_frame));
        mFramePaint.setStyle(Paint.Style.STROKE);

        mMarginPaint = new Paint();
        mMarginPaint.setColor(getResources().getColor(R.color.cropping_margin));
        mMarginPaint.setStyle(Paint.Style.FILL);

        mHCursorBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.crop_cursor_h)).getBitmap();
        mVCursorBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.crop_cursor_v)).getBitmap();
        mCursorPositionDelta = mHCursorBitmap.getWidth() / 2;
        mCursorDragThreshold = getResources().getDimensionPixelSize(R.dimen.cropping_cursor);
        mCursorSnapEdge = getResources().getDimensionPixelSize(R.dimen.cropping_cursor_snap);

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        // Saved state wins over the intent, so a re-created activity keeps the user's adjustments.
        int[] values = null;
        if (savedInstanceState != null) {
            values = savedInstanceState.getIntArray(STATE_VALUES);
        } else {
            values = intent.getIntArrayExtra(STATE_VALUES);
        }
        if (values != null) {
            // Array order is top, left, right, bottom, the same order that setArguments, getResult
            // and onSaveInstanceState use.
            mTop = values[0];
            mLeft = values[1];
            mRight = values[2];
            mBottom = values[3];
        } else {
            mTop = -1;
            mLeft = 0;
            mRight = 0;
            mBottom = 0;
        }

        // Defaults to cancelled, so leaving by any route other than OK reports no result.
        setResult(RESULT_CANCELED);
    }

    /**
     * Fills an intent for this activity; values may be null, which leaves all margins at zero.
     */
    static void setArguments(Intent intent, String fileName, int orientation, int[] values) {
        intent.putExtra(STATE_FILE_NAME, fileName);
        intent.putExtra(STATE_ORIENTATION, orientation);
        intent.putExtra(STATE_VALUES, values);
    }

    static int[] getResult(Intent intent) {
        return intent.getIntArrayExtra(STATE_VALUES);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Converts the on-screen rectangle back into margins first; if the image was never
        // prepared, the margins from onCreate are saved unchanged.
        calculateCursorPosition();
        outState.putIntArray(STATE_VALUES, new int[]{mTop, mLeft, mRight, mBottom});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            finishWithOk();
        } else if (v.getId() == R.id.btnCancel) {
            finishWithCancel();
        }
    }

    private void finishWithCancel() {
        releaseBitmap();
        finish();
    }

    private void releaseBitmap() {
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    private void finishWithOk() {
        // Must run before releaseBitmap and finish, while mTargetRect and mCursorRect still
        // describe the current layout.
        calculateCursorPosition();

        Intent intent = new Intent();
        intent.putExtra(STATE_VALUES, new int[]{mTop, mLeft, mRight, mBottom});

        setResult(RESULT_OK, intent);
        releaseBitmap();
        finish();
    }

    boolean onSurfaceTouchEvent(MotionEvent event) {
        if (mCursorRect == null) {
            return false;
        }
        // Rounds the touch position to the nearest pixel.
        final int x = (int) (event.getX() + 0.5);
        final int y = (int) (event.getY() + 0.5);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                mDragging = DraggingTarget.NONE;

                // Checks run in the order left, right, top, bottom, then interior, so a touch near
                // an edge grabs that edge rather than the whole rectangle.
                if (isInCursorDragThreshold(x, mCursorRect.left)) {
                    if (isInRange(y, mCursorRect.top, mCursorRect.bottom)) {
                        mDragging = DraggingTarget.LEFT;
                    }
                } else if (isInCursorDragThreshold(x, mCursorRect.right)) {
                    if (isInRange(y, mCursorRect.top, mCursorRect.bottom)) {
                        mDragging = DraggingTarget.RIGHT;
                    }
                } else if (isInCursorDragThreshold(y, mCursorRect.top)) {
                    if (isInRange(x, mCursorRect.left, mCursorRect.right)) {
                        mDragging = DraggingTarget.TOP;
                    }
                } else if (isInCursorDragThreshold(y, mCursorRect.bottom)) {
                    if (isInRange(x, mCursorRect.left, mCursorRect.right)) {
                        mDragging = DraggingTarget.BOTTOM;
                    }
                } else if (isInRange(x, mCursorRect.left, mCursorRect.right) &&
                        isInRange(y, mCursorRect.top, mCursorRect.bottom)) {
                    mDragging = DraggingTarget.IMAGE;
                }
                // For an edge drag the start is recorded as the edge itself. Only IMAGE drags use
                // these values, because moveCursorPosition places the edge at the absolute touch
                // coordinate.
                mDragStartX = x;
                mDragStartY = y;
                switch (mDragging) {
                    case LEFT:
                        mDragStartX = mCursorRect.left;
                        break;
                    case RIGHT:
                        mDragStartX = mCursorRect.right;
                        break;
                    case TOP:
                        mDragStartY = mCursorRect.top;
                        break;
                    case BOTTOM:
                        mDragStartY = mCursorRect.bottom;
                        break;
                    default:
                        break;
                }

                // Redraws so that the edge icons appear as soon as an edge is grabbed.
                draw(null);
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the target ends the gesture and hides the icons on the next draw.
                mDragging = null;
                draw(null);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging != null && mDragging != DraggingTarget.NONE) {
                    switch (mDragging) {
                        case IMAGE:
                            moveImagePosition(x - mDragStartX, y - mDragStartY);
                            break;
                        default:
                            moveCursorPosition(mDragging, x, y);
                            break;
                    }
                    // Updated after every move, so IMAGE deltas are measured from the previous
                    // event, not from the first touch.
                    mDragStartX = x;
                    mDragStartY = y;
                    draw(null);
                }
                break;
        }
        return true;
    }

    /**
     * Moves the whole crop rectangle, keeping it inside mTargetRect. A move that would bring an
     * edge within mCursorSnapEdge of the border puts it exactly on the border. Example: top 110,
     * border 100, snap 20, dy -5 gives 110-5-20 = 85 < 100, so dy becomes -10 and top lands on
     * 100.
     */
    private void moveImagePosition(int dx, int dy) {

        // boundary check
        if (dy < 0 && mCursorRect.top + dy - mCursorSnapEdge < mTargetRect.top) {
            dy = mTargetRect.top - mCursorRect.top;
        }
        if (dy > 0 && mCursorRect.bottom + dy + mCursorSnapEdge > mTargetRect.bottom) {
            dy = mTargetRect.bottom - mCursorRect.bottom;
        }
        if (dx < 0 && mCursorRect.left + dx - mCursorSnapEdge < mTargetRect.left) {
            dx = mTargetRect.left - mCursorRect.left;
        }
        if (dx > 0 && mCursorRect.right + dx + mCursorSnapEdge > mTargetRect.right) {
            dx = mTargetRect.right - mCursorRect.right;
        }

        mCursorRect.top += dy;
        mCursorRect.bottom += dy;
        mCursorRect.left += dx;
        mCursorRect.right += dx;
    }

    /**
     * First clamps the edge so the rectangle keeps at least mCursorDragThreshold of size, then
     * snaps it onto the image border when it comes within mCursorSnapEdge. Example: border left 0,
     * snap 20, touch x 15 sets left to 0.
     */
    private void moveCursorPosition(final DraggingTarget target, int x, int y) {

        if (target == DraggingTarget.LEFT || target == DraggingTarget.RIGHT) {
            if (target == DraggingTarget.LEFT) {
                if (x > mCursorRect.right - mCursorDragThreshold) {
                    x = mCursorRect.right - mCursorDragThreshold;
                }
                if (x < mTargetRect.left + mCursorSnapEdge) {
                    x = mTargetRect.left;
                }
                mCursorRect.left = x;
            } else {
                if (x < mCursorRect.left + mCursorDragThreshold) {
                    x = mCursorRect.left + mCursorDragThreshold;
                }
                if (x >= mTargetRect.right - mCursorSnapEdge) {
                    x = mTargetRect.right;
                }
                mCursorRect.right = x;
            }
        } else if (target == DraggingTarget.TOP) {
            if (y > mCursorRect.bottom - mCursorDragThreshold) {
                y = mCursorRect.bottom - mCursorDragThreshold;
            }
            if (y < mTargetRect.top + mCursorSnapEdge) {
                y = mTargetRect.top;
            }
            mCursorRect.top = y;
        } else {
            if (y < mCursorRect.top + mCursorDragThreshold) {
                y = mCursorRect.top + mCursorDragThreshold;
            }
            if (y >= mTargetRect.bottom - mCursorSnapEdge) {
                y = mTargetRect.bottom;
            }
            mCursorRect.bottom = y;
        }
    }

    /**
     * Inverts the mapping in prepareBitmap: each surface-pixel distance from the border is divided
     * by the display scale and rounded. Any margin below the snap distance in image pixels becomes
     * 0. The threshold is computed from rateX for all four sides. Example: rateX 0.5 and snap 20
     * give a threshold of 40, so a left gap of 15 surface pixels (30 image pixels) is stored as 0.
     */
    private void calculateCursorPosition() {
        // The image was never laid out, so the margins keep the values loaded in onCreate.
        if (mResizedSize == null) {
            return;
        }

        double rateX = mResizedSize.x * 1.0 / mImageSize.x;
        double rateY = mResizedSize.y * 1.0 / mImageSize.y;

        int threshold = (int) (mCursorSnapEdge / rateX + 0.5);
        mLeft = (int) ((mCursorRect.left - mTargetRect.left) / rateX + 0.5);
        if (mLeft < threshold) {
            mLeft = 0;
        }

        mRight = (int) ((mTargetRect.right - mCursorRect.right) / rateX + 0.5);
        if (mRight < threshold) {
            mRight = 0;
        }

        mTop = (int) ((mCursorRect.top - mTargetRect.top) / rateY + 0.5);
        if (mTop < threshold) {
            mTop = 0;
        }

        mBottom = (int) ((mTargetRect.bottom - mCursorRect.bottom) / rateY + 0.5);
        if (mBottom < threshold) {
            mBottom = 0;
        }
    }

    private boolean isInCursorDragThreshold(int x, int pos) {
        // Distance is measured along one axis only, and must be under half the drag threshold.
        return (Math.abs(x - pos) < mCursorDragThreshold / 2);
    }

    /**
     * The touch handler passes null and uses the view's own holder; surfaceChanged passes its
     * holder directly.
     */
    void draw(SurfaceHolder holder) {
        Point surfaceSize = mCroppingView.getSurfaceSize();
        // Width stays 0 until surfaceChanged has reported a size.
        if (surfaceSize.x <= 0) {
            return;
        }
        if (mBitmap == null) {
            // The bitmap is loaded lazily on the first draw that has a surface size, because
            // fitting it needs that size.
            if (!prepareBitmap(surfaceSize)) {
                return;
            }
        }

        if (holder == null) {
            holder = mCroppingView.getHolder();
        }
        int cursorY = (mCursorRect.top + mCursorRect.bottom) / 2;
        int cursorX = (mCursorRect.left + mCursorRect.right) / 2;
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas(null);
            if (canvas != null) {
                synchronized (holder) {
                    canvas.drawColor(mBgColor);
                    canvas.drawBitmap(mBitmap, null, mTargetRect, null);

                    // The margins are shaded as two full-height strips beside the crop, plus top
                    // and bottom strips between them, so no area is shaded twice.
                    canvas.drawRect(mTargetRect.left, mTargetRect.top,
                            mCursorRect.left, mTargetRect.bottom, mMarginPaint);
                    canvas.drawRect(mCursorRect.right, mTargetRect.top,
                            mTargetRect.right, mTargetRect.bottom, mMarginPaint);
                    canvas.drawRect(mCursorRect.left, mTargetRect.top,
                            mCursorRect.right, mCursorRect.top, mMarginPaint);
                    canvas.drawRect(mCursorRect.left, mCursorRect.bottom,
                            mCursorRect.right, mTargetRect.bottom, mMarginPaint);

                    canvas.drawRect(mCursorRect, mFramePaint);
                    // Edge icons appear only while an edge drag is active, not during an image
                    // drag or a missed touch.
                    if (mDragging != null && mDragging != DraggingTarget.NONE && mDragging != DraggingTarget.IMAGE) {
                        canvas.drawBitmap(mHCursorBitmap, mCursorRect.left - mCursorPositionDelta, cursorY - mCursorPositionDelta, null);
                        canvas.drawBitmap(mHCursorBitmap, mCursorRect.right - mCursorPositionDelta, cursorY - mCursorPositionDelta, null);
                        canvas.drawBitmap(mVCursorBitmap, cursorX - mCursorPositionDelta, mCursorRect.top - mCursorPositionDelta, null);
                        canvas.drawBitmap(mVCursorBitmap, cursorX - mCursorPositionDelta, mCursorRect.bottom - mCursorPositionDelta, null);
                    }
                }
            }
        } finally {
            // Only a canvas that was actually locked is posted back.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private boolean prepareBitmap(Point surfaceSize) {
        try {
            try {
                File file = getFileStreamPath(mFileName);
                mImageSize = ImageUtils.getImageSize(file);
                // The subsampling factor is derived from the image and surface sizes, so the
                // decoded bitmap is not much larger than the screen needs.
                int sampleSize = ImageUtils.getSampleSize(mImageSize, surfaceSize, false, mOrientation);
                ImageUtils.BitmapResult result = ImageUtils.readBitmap(file, sampleSize, true, mOrientation);
                if (result.errorStatus != null) {
                    // A read error is sent down the same toast-and-finish path as an I/O failure.
                    throw new IOException("Error");
                } else {
                    mBitmap = result.bitmap;
                }

                // When the orientation counts as landscape, width and height are swapped, so the
                // margins and scale rates use the same axes as the drawn bitmap.
                if (ImageUtils.isOrientationLandscape(mOrientation)) {
                    mImageSize = ImageUtils.swapXY(mImageSize);
                }
            } catch (IOException e) {
                Toast.makeText(this, R.string.msg_err_get_bitmap_smry, Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.msg_err_out_of_memory, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        // Fits the bitmap inside the surface while keeping its aspect ratio. Example: a 1000x2000
        // bitmap on a 1080x1920 surface first gives height 2160; that is too tall, so the size
        // becomes 960x1920, drawn at left 60, top 0.
        mResizedSize = new Point();
        mResizedSize.x = surfaceSize.x;
        mResizedSize.y = (int) ((mBitmap.getHeight() * 1.0 / mBitmap.getWidth()) * surfaceSize.x + 0.5);
        if (mResizedSize.y > surfaceSize.y) {
            mResizedSize.y = surfaceSize.y;
            mResizedSize.x = (int) ((mBitmap.getWidth() * 1.0 / mBitmap.getHeight()) * surfaceSize.y + 0.5);
        }
        int top = (surfaceSize.y - mResizedSize.y) / 2;
        int left = (surfaceSize.x - mResizedSize.x) / 2;
        mTargetRect = new Rect(left, top, left + mResizedSize.x, top + mResizedSize.y);

        // Runs only now, because checking the margins needs mImageSize.
        normalizeCropPosition();

        // Margins in image pixels are scaled into surface pixels and measured inward from each
        // side of mTargetRect.
        double rateY = mResizedSize.y * 1.0 / mImageSize.y;
        top = mTargetRect.top + (int) (mTop * rateY + 0.5);
        int bottom = mTargetRect.bottom - (int) (mBottom * rateY + 0.5);
        double rateX = mResizedSize.x * 1.0 / mImageSize.x;
        left = mTargetRect.left + (int) (mLeft * rateX + 0.5);
        int right = mTargetRect.right - (int) (mRight * rateX + 0.5);

        mCursorRect = new Rect(left, top, right, bottom);

        return true;
    }

    /**
     * Any negative margin, such as the -1 default, resets all four. Otherwise a pair is reset when
     * it leaves less than MINIMUM_CROPPED_SIZE. Example: image height 100, top 50, bottom 45 gives
     * 95 > 90, so top and bottom both become 0.
     */
    private void normalizeCropPosition() {

        if (mTop < 0 || mLeft < 0 || mRight < 0 || mBottom < 0) {
            mTop = 0;
            mLeft = 0;
            mRight = 0;
            mBottom = 0;

            return;
        }

        if (mTop + mBottom > mImageSize.y - MINIMUM_CROPPED_SIZE) {
            mTop = 0;
            mBottom = 0;
        }
        if (mLeft + mRight > mImageSize.x - MINIMUM_CROPPED_SIZE) {
            mLeft = 0;
            mRight = 0;
        }
    }

    private boolean isInRange(int value, int min, int max) {
        // Both bounds are inclusive.
        return min <= value && value <= max;
    }

    /**
     * Identifies what the current touch gesture moves.
     */
    private enum DraggingTarget {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        IMAGE,
        NONE,
    }

    @SuppressLint("ViewConstructor")
    public static class CroppingView extends SurfaceView implements SurfaceHolder.Callback {
        private final SurfaceHolder mHolder;
        private int mWidth;
        private int mHeight;
        private final CroppingActivity mActivity;

        public CroppingView(CroppingActivity activity, AttributeSet attrs) {
            super(activity, attrs);
            mActivity = activity;
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return mActivity.onSurfaceTouchEvent(event);
        }

        public Point getSurfaceSize() {
            return new Point(mWidth, mHeight);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mWidth = width;
            mHeight = height;

            // Each size change redraws; the first one also loads the bitmap and builds the crop
            // rectangle.
            mActivity.draw(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
