/*
 * Drives a live wallpaper's image display: lifecycle, surface, offset, double-tap, preference and
 * screen lock/unlock events are turned into DrawMessage codes, and a dedicated handler thread
 * handles them one at a time in handleDrawMessage. Subclasses do the actual rendering through the
 * abstract hooks (surface setup, resource preparation, drawing, release), while this class decides
 * which PictureInfo is current, the normal one or the lock-screen one, and decodes bitmaps with
 * sampling and rotation for them. In multiple mode, prepareNextPicture picks the next file from a
 * folder and stores its path and change time in private preferences, which needsUpdate and
 * readRawBitmap later read back. Fields written by preference callbacks and read on the draw
 * thread are guarded by mLockObject. The INIT message queued by onCreate must be handled before
 * the others, because it loads preferences and creates both PictureInfo objects.
 */
package com.belnebex.imglivewp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own preference listener; init registers it and destroy unregisters it.
 */
public abstract class ImgLiveWpRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
  public enum PictureType { PORTRAIT, LANDSCAPE, LOCK }
  /**
   * NOT_READY until preparePictureResource succeeds; RETRYING marks a failed draw that
   * handleDrawMessage retries after READ_BITMAP_RETRY_DELAY_MS.
   */
  enum PictureStatus { NOT_READY, READY, RETRYING }

  /**
   * Each constant's ordinal is sent as Message.what to mDrawHandler, and handleDrawMessage maps it
   * back through DRAW_MESSAGE_VALUES.
   */
  private enum DrawMessage {
    INIT, DRAW, INVISIBLE, VISIBLE, SURFACE_CHANGED, DESTROY, OFFSETS_CHANGED, RELOAD,
    DRAW_DELAYED, DRAW_AFTER_LOCKED, LOCKED, UNLOCKED,
    NEXT_IMAGE, NEXT_IMAGE_LANDSCAPE, NEXT_IMAGE_LOCK, TIMER
  }

  /**
   * Failure reasons from readRawBitmap; drawErrorMessage turns each into a message and summary,
   * with NO_FILE and NOT_READY sharing one pair.
   */
  protected enum ErrorStatus {
    NO_FILE, OUT_OF_MEMORY, ILLEGAL_IMAGE, NO_MULTI_FILE, NOT_READY
  }

  /**
   * Parsed by PagesDialogPreference.getPageValues: 5 home pages, with scrolling allowed from page
   * 2 to page 4.
   */
  private static final String DEFAULT_PAGES_STRING_VALUE = "5,2,4"; // maxPages,from,to
  /**
   * Delay between draw attempts while the current picture is RETRYING.
   */
  private static final long READ_BITMAP_RETRY_DELAY_MS = 5 * 1000;
  /**
   * Short delay for the extra DRAW_DELAYED redraws after visibility, unlock and image changes;
   * doubled for the second redraw.
   */
  private static final long REDRAW_DELAY_MS = 10;
  /**
   * Cached once so each message lookup reuses the same array instead of calling values() again.
   */
  private static final DrawMessage[] DRAW_MESSAGE_VALUES = DrawMessage.values();
  private static final int DEFAULT_BORDER_COLOR = 0xFF000000; // black
  /**
   * Centre offset, used in preview and for fixed images.
   */
  static final float DEFAULT_OFFSET = 0.5f;

  /**
   * restartTimer calls engine.isVisible() when the timer trigger is on, so this must be assigned
   * before that happens.
   */
  ImgLiveWallpaper.WpChangerEngine engine;

  private boolean mMultipleMode;

  private String mImageDir;
  private String mImageDirLandscape;
  private String mImageDirLock;

  private boolean mMultipleTriggerTap;
  private boolean mMultipleTriggerTimer;
  private boolean mMultipleTriggerOnOff;
  private String mMultipleOrder;
  private float mMultipleInterval;

  protected Context mContext;
  protected boolean mPreview;
  private SharedPreferences mPrefs;
  private SharedPreferences mPrivatePrefs;

  /**
   * Zero until the first valid surface arrives; onSharedPreferenceChanged checks it before
   * replaying a surface change.
   */
  protected int mWidth = 0;
  protected int mHeight;
  protected int mFormat;
  protected int mStatusBarHeight;

  protected boolean mUse16bitColor = true;
  protected boolean mUseLowReso = false;
  protected boolean mExcludeStatusBar = false;

  // portrait or default
  protected boolean mImageFixed = false;
  protected boolean mResizeToWidth = false;
  protected int mBorderColor = DEFAULT_BORDER_COLOR;
  // landscape
  protected boolean mAnotherImageInLandscape = false;
  protected boolean mResizeToWidthInLandscape = false;
  protected boolean mImageFixedInLandscape = false;
  protected int mBorderColorInLandscape = DEFAULT_BORDER_COLOR;
  // lock state
  protected boolean mAnotherImageInLock = false;
  protected boolean mResizeToWidthInLock = false;
  protected int mBorderColorInLock = DEFAULT_BORDER_COLOR;

  /**
   * Set in init from KeyguardManager and refreshed in drawBody when a separate lock image is
   * enabled.
   */
  private boolean mLocked;

  protected boolean mLimitScroll = false;
  protected int mHomePages = 0;
  protected int mScrollFrom = 0;
  protected int mScrollTo = 0;
  /**
   * mMinOffset and mOffsetRatio are derived in readPrefs and used by onOffsetsChanged to map the
   * launcher offset into the allowed page range.
   */
  protected float mMinOffset = 0.0f;
  protected float mOffsetRatio = 1.0f;

  // horizontal offset: 0.0f means left, 1.0f means right
  private float mOffset = DEFAULT_OFFSET;
  /**
   * Starts at -1 so the first offset, which lies between 0 and 1, differs and is forwarded.
   */
  private float mPreviousVirtualOffset = -1.0f;

  private Paint mMessagePaint = new Paint();
  private Paint mSummaryPaint = new Paint();

  /**
   * Its thread only posts TIMER messages; it is created and cancelled under mLockObject.
   */
  private Timer mTimer;

  /* SurfaceChange and PreferenceChange run in different threads.
   * Values shared between them are guarded by this lock. */
  private Object mLockObject = new Object();

  /**
   * mPictureInfo serves portrait or landscape; mLockPictureInfo serves the separate lock image and
   * has a null pictureType when that feature is off.
   */
  private PictureInfo mPictureInfo;
  private PictureInfo mLockPictureInfo;

  /**
   * Every draw message is handled on mDrawThread through this handler, so drawing and loading
   * never run concurrently with each other.
   */
  protected Handler mDrawHandler;
  private HandlerThread mDrawThread;

  /**
   * Cleared from the caller's thread on surface change or destruction, and set on the draw thread
   * by changeSurface once the subclass accepts the surface; drawBody skips drawing while it is
   * false.
   */
  protected AtomicBoolean mSurfaceReady = new AtomicBoolean(false);

  protected SurfaceHolder mSurfaceHolder;

  private LockedBroadcastReceiver mLockedReceiver;
  private UnlockedBroadcastReceiver mUnlockedReceiver;

  /**
   * Accepts a name whose text after the last dot, lowercased with Locale.US, is in
   * DISPLAY_FILE_EXTENSIONS, so "photo.JPG" is tested as "jpg"; names without a dot are rejected.
   */
  private static final FilenameFilter IMAGE_FILENAME_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      boolean result;
      int point = filename.lastIndexOf('.');
      if (point < 0) {
        result = false;
      } else {
        String str = filename.substring(point + 1).toLowerCase(Locale.US);

        result = DirectorySelectDialogManager.DISPLAY_FILE_EXTENSIONS.contains(str);
      }
      return result;
    }
  };

  public ImgLiveWpRenderer(Context context, int statusBarHeight) {
    mContext = context;
    mStatusBarHeight = statusBarHeight;

    // The thread lives until destroy quits its looper.
    mDrawThread = new HandlerThread("draw");
    mDrawThread.start();
    mDrawHandler = new Handler(mDrawThread.getLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        return handleDrawMessage(msg);
      }
    });

    // Both receivers hold only the handler; they are registered in onCreate and unregistered in
    // onDestroy.
    mLockedReceiver = new LockedBroadcastReceiver(mDrawHandler);
    mUnlockedReceiver = new UnlockedBroadcastReceiver(mDrawHandler);
  }

  /**
   * Registers the screen-off and user-present receivers, lets the subclass set up the holder, then
   * queues INIT.
   */
  public void onCreate(SurfaceHolder surfaceHolder, boolean preview) {
    mPreview = preview;
    mSurfaceHolder = surfaceHolder;

    IntentFilter lockFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    mContext.registerReceiver(mLockedReceiver, lockFilter);

    IntentFilter unlockFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    mContext.registerReceiver(mUnlockedReceiver, unlockFilter);

    // Runs on the calling thread, before INIT reaches the draw thread.
    onCreateRenderType(mSurfaceHolder);

    mDrawHandler.sendEmptyMessage(DrawMessage.INIT.ordinal());
  }

  public void onSurfaceCreated(SurfaceHolder holder) {
    // Redraw is done in VISIBLE.
  }

  /**
   * Visibility only toggles the timer and drawing; the handler does the work.
   */
  public void onVisibilityChanged(boolean visible) {
    mDrawHandler.sendEmptyMessage((visible ? DrawMessage.VISIBLE : DrawMessage.INVISIBLE).ordinal());
  }

  public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The values are packed into SurfaceInfo because the handler reads them later, on another
    // thread.
    SurfaceInfo surfaceInfo = new SurfaceInfo(holder, format, width, height);
    // Cleared at once so a draw handled before SURFACE_CHANGED does not touch a surface that is
    // being resized.
    mSurfaceReady.set(false);
    mDrawHandler.obtainMessage(DrawMessage.SURFACE_CHANGED.ordinal(), surfaceInfo).sendToTarget();
  }

  public void onSurfaceDestroyed(SurfaceHolder holder) {
    mSurfaceReady.set(false);
  }

  public void onDestroy() {
    // destroy quits the looper, so any messages still queued behind DESTROY are discarded.
    mDrawHandler.sendEmptyMessage(DrawMessage.DESTROY.ordinal());

    mContext.unregisterReceiver(mLockedReceiver);
    mContext.unregisterReceiver(mUnlockedReceiver);
  }

  /**
   * Converts the launcher's horizontal offset into a virtual offset and forwards it only when it
   * changes.
   */
  public void onOffsetsChanged(float xOffset, float yOffset,
                               float xOffsetStep, float yOffsetStep,
                               int xPixelOffset, int yPixelOffset) {
    OffsetsInfo offsetsInfo = new OffsetsInfo(xOffset, yOffset,
        xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

    // The preview has no pages to scroll, so it is pinned to the centre.
    if (mPreview) {
      offsetsInfo.xOffset = DEFAULT_OFFSET;
    }

    float virtualOffset = offsetsInfo.xOffset;
    if (mLimitScroll && (mHomePages > 1)) {
      // Requirement:
      // With 5 pages and allow scroll between 2 and 4, offsets are:
      //   1 2 3 4 5
      //   0 1 2 3 4 /(5 - 1)
      //  -1 0 1 2 3 - 1
      //  -1 0 1 2 3 *(4 - 2 + 1)
      //      0 1 2   *(4 - 2 + 0)
      virtualOffset = (virtualOffset - mMinOffset) * mOffsetRatio ;
      // Clamping keeps pages outside the allowed range showing the nearest edge of the image.
      if (virtualOffset < 0) {
        virtualOffset = 0;
      } else if (virtualOffset > 1) {
        virtualOffset = 1;
      }
    }
    // Skipping equal values keeps repeated offset events from flooding the draw queue.
    if (mPreviousVirtualOffset != virtualOffset) {
      offsetsInfo.xOffset = virtualOffset;

      // save the virtual offset before msg handling to avoid concurrent invocation.
      mPreviousVirtualOffset = virtualOffset;
      mDrawHandler.obtainMessage(DrawMessage.OFFSETS_CHANGED.ordinal(), offsetsInfo).sendToTarget();
    }
  }

  /**
   * Returns true when the tap is consumed, which requires multiple mode with the tap trigger
   * enabled.
   */
  public boolean onDoubleTap(MotionEvent e) {
    boolean result = false;

    if (mMultipleMode && mMultipleTriggerTap) {
      // The initial value covers the switch; each case overwrites it.
      DrawMessage message = DrawMessage.NEXT_IMAGE;
      switch (getCurrentPictureType()) {
        case PORTRAIT:
          message = DrawMessage.NEXT_IMAGE;
          break;
        case LANDSCAPE:
          message = DrawMessage.NEXT_IMAGE_LANDSCAPE;
          break;
        case LOCK:
          // The lock case sends LOCKED, whose needsUpdate(LOCK, true) check accepts the tap
          // trigger before loading a new lock image.
          message = DrawMessage.LOCKED;
          break;
      }
      mDrawHandler.sendEmptyMessage(message.ordinal());
      result = true;
    }

    return result;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Preferences are reread under the lock because the draw thread reads the same fields.
    synchronized (mLockObject) {
      readPrefs();
    }

    // Replays the last surface change with stored size and format so the subclass rebuilds with
    // the new colour depth; before any surface exists mWidth is 0 and nothing is sent.
    if (mContext.getString(R.string.pref_key_use_16bit).equals(key)) {
      if (mWidth > 0) {
        SurfaceInfo surfaceInfo = new SurfaceInfo(mSurfaceHolder, mFormat, mWidth, mHeight);
        mDrawHandler.obtainMessage(DrawMessage.SURFACE_CHANGED.ordinal(), surfaceInfo).sendToTarget();
      }
    } else if ("key_image_dir".equals(key)) {
      mDrawHandler.sendEmptyMessage(DrawMessage.NEXT_IMAGE.ordinal());
    } else if ("key_image_dir_landscape".equals(key)) {
      mDrawHandler.sendEmptyMessage(DrawMessage.NEXT_IMAGE_LANDSCAPE.ordinal());
    } else if ("key_image_dir_lock".equals(key)) {
      mDrawHandler.sendEmptyMessage(DrawMessage.NEXT_IMAGE_LOCK.ordinal());
    } else if (mContext.getString(R.string.pref_key_multiple_interval).equals(key)
        || mContext.getString(R.string.pref_key_multiple_trigger_onoff).equals(key)
        || mContext.getString(R.string.pref_key_multiple_trigger_tap).equals(key)
        || mContext.getString(R.string.pref_key_multiple_trigger_timer).equals(key)
        || mContext.getString(R.string.pref_key_multiple_order).equals(key)) {
      // Only the timer trigger and interval affect the timer; the other multiple-mode keys are
      // just read on next use.
      if (mContext.getString(R.string.pref_key_multiple_trigger_timer).equals(key)
          || mContext.getString(R.string.pref_key_multiple_interval).equals(key)) {
        // reset the timer
        restartTimerWithLock();
      }
    } else {
      // Any other setting reloads both pictures with the new values and redraws.
      mDrawHandler.sendEmptyMessage(DrawMessage.RELOAD.ordinal());
    }
  }

  protected boolean isPortrait() {
    // A square surface counts as landscape.
    return mHeight > mWidth;
  }

  protected PictureInfo getCurrentPictureInfo() {
    // The lock picture is used only while locked and only when a separate lock image is enabled.
    return mLocked && mAnotherImageInLock ? mLockPictureInfo : mPictureInfo;
  }

  protected PictureType getCurrentPictureType() {
    return mLocked && mAnotherImageInLock ?
        PictureType.LOCK : (isPortrait() || !mAnotherImageInLandscape) ?
        PictureType.PORTRAIT : PictureType.LANDSCAPE;
  }

  /**
   * Runs on the draw thread; the return value is false for every message.
   */
  protected boolean handleDrawMessage(Message msg) {
    DrawMessage message = DRAW_MESSAGE_VALUES[msg.what];

    switch (message) {
      case INIT:
        init();
        break;
      case DRAW:
      case DRAW_DELAYED:
        draw();
        // drawBody marks a failed load RETRYING; a unique delayed redraw means repeated failures
        // keep at most one retry queued.
        if (getCurrentPictureInfo().status == PictureStatus.RETRYING) {
          sendRedraw(READ_BITMAP_RETRY_DELAY_MS, true);
        }
        break;
      case INVISIBLE:
        stopTimerWithLock();
        break;
      case VISIBLE:
        // If the interval elapsed while hidden, the screen is blanked and a new image loaded;
        // otherwise it draws now plus two short delayed redraws.
        restartTimerWithLock();
        if (needsUpdate(getCurrentPictureType(), false)) {
          drawBeforeLoading();
          mDrawHandler.sendEmptyMessage(getNextImageMessage(true).ordinal());
        } else {
          mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
          // Some devices take time to return visible=false. Redraw after it sets to visible.
          // 10ms can be safely assumed to have no effect to the system.
          sendRedraw(REDRAW_DELAY_MS, true);
          // render at twice in case ondraw is failed.
          sendRedraw(REDRAW_DELAY_MS * 2, false);
        }
        break;
      case SURFACE_CHANGED:
        // A false result means the surface was invalid or rejected, and nothing is drawn.
        boolean result = changeSurface((SurfaceInfo) msg.obj);
        if (result) {
          // onOffRotation is true here, so the on/off trigger also changes the image when the
          // surface changes, such as on rotation.
          if (needsUpdate(getCurrentPictureType(), true)) {
            mDrawHandler.sendEmptyMessage(getNextImageMessage(true).ordinal());
          } else {
            mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
          }
        }
        break;
      case DESTROY:
        destroy();
        break;
      case OFFSETS_CHANGED:
        PictureInfo pictureInfo = getCurrentPictureInfo();
        // A fixed image ignores scrolling: mOffset is left unchanged and nothing is redrawn.
        if (pictureInfo != null && pictureInfo.imageFixed) {
          break;
        }
        changeOffsets((OffsetsInfo) msg.obj);
        // A READY picture no wider than the surface is not redrawn on scroll; otherwise a DRAW is
        // queued.
        if (pictureInfo == null || pictureInfo.status != PictureStatus.READY ||
            pictureInfo.targetWidth > mWidth) {
          mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
        }
        break;
      case RELOAD:
        reload();
        // reload clears pending draws, so this DRAW is queued after it.
        mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
        break;
      case DRAW_AFTER_LOCKED:
        drawAfterLocked();
        break;
      case LOCKED:
        // With a separate lock image, a due change loads a new lock image; otherwise the lock
        // image is drawn after the delay, through DRAW_AFTER_LOCKED.
        if (mAnotherImageInLock) {
          if (needsUpdate(PictureType.LOCK, true)) {
            // on/off trigger
            drawBeforeLoading(); // if error happened, clear the error message
            mDrawHandler.sendEmptyMessage(DrawMessage.NEXT_IMAGE_LOCK.ordinal());
          } else {
            // wait for a while for the screen to be darkened
            sendRedrawAfterLocked(REDRAW_DELAY_MS);
          }
        } else {
          // Without a lock image, the on/off trigger changes the normal image;
          // getNextImageMessage(false) ignores the lock state.
          if (needsUpdate(getCurrentPictureType(), true)) {
            // on/off trigger
            drawBeforeLoading(); // if error happened, clear the error message
            mDrawHandler.sendEmptyMessage(getNextImageMessage(false).ordinal());
          }
        }
        break;
      case UNLOCKED:
        // Nothing happens on unlock unless a separate lock image is used.
        if (mAnotherImageInLock) {
          // Honor device rotation
          PictureType pictureType = isPortrait() || !mAnotherImageInLandscape ?
              PictureType.PORTRAIT : PictureType.LANDSCAPE;
          if (needsUpdate(pictureType, true)) {
            // on/off trigger
            drawBeforeLoading(); // if error happened, clear the error message
            mDrawHandler.sendEmptyMessage(getNextImageMessage(false).ordinal());
          } else {
            // The redraw runs drawBody, which rereads the keyguard state and switches back to the
            // normal picture.
            sendRedraw(REDRAW_DELAY_MS, true);
          }
        }
        break;
      case NEXT_IMAGE:
        // Chooses and records the next file, releases the old bitmap, then draws with two
        // follow-up redraws as in VISIBLE.
        prepareNextPicture(PictureType.PORTRAIT);
        reload();
        mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
        sendRedraw(REDRAW_DELAY_MS, true);
        sendRedraw(REDRAW_DELAY_MS * 2, false);
        break;
      case NEXT_IMAGE_LANDSCAPE:
        prepareNextPicture(PictureType.LANDSCAPE);
        reload();
        mDrawHandler.sendEmptyMessage(DrawMessage.DRAW.ordinal());
        sendRedraw(REDRAW_DELAY_MS, true);
        sendRedraw(REDRAW_DELAY_MS * 2, false);
        break;
      case NEXT_IMAGE_LOCK:
        prepareNextPicture(PictureType.LOCK);
        reload();
        // The lock image is drawn through DRAW_AFTER_LOCKED so that drawBody treats the screen as
        // locked.
        sendRedrawAfterLocked(REDRAW_DELAY_MS);
        break;
      case TIMER:
        // The timer ticks more often than the interval; needsUpdate decides whether the interval
        // has really elapsed.
        if (needsUpdate(getCurrentPictureType(), false)) {
          mDrawHandler.sendEmptyMessage(getNextImageMessage(true).ordinal());
        }
        break;
    }

    return false; // do not stop
  }

  private DrawMessage getNextImageMessage(boolean checkLock) {
      // Picks the lock message only when checkLock is set and the lock image is in use; otherwise
      // landscape when not portrait and a landscape image is enabled, else portrait.
      return checkLock && mLocked && mAnotherImageInLock ? DrawMessage.NEXT_IMAGE_LOCK :
          !isPortrait() && mAnotherImageInLandscape ?
              DrawMessage.NEXT_IMAGE_LANDSCAPE : DrawMessage.NEXT_IMAGE;
  }

  /**
   * Cases: an empty folder setting, a path that is not a directory, or a folder without images
   * stores a null path; a missing folder returns without storing anything, so neither the path nor
   * the change time changes.
   */
  private void prepareNextPicture(PictureType pictureType) {
    // find the next file and cache into prefs
    synchronized(mLockObject) {
      String prefKey = null;
      String dir = null;
      switch (pictureType) {
        case PORTRAIT:
          prefKey = "key_last_file_name";
          dir = mImageDir;
          break;
        case LANDSCAPE:
          prefKey = "key_last_file_name_landscape";
          dir = mImageDirLandscape;
          break;
        case LOCK:
          prefKey = "key_last_file_name_lock";
          dir = mImageDirLock;
          break;
      }

      File[] targets = null;
      String targetPath = null;
      if (TextUtils.isEmpty(dir)) {
        targetPath = null;
      } else {
        File dirFile = new File(dir);

        // Returning here also leaves the change timestamp as it was, so needsUpdate keeps
        // reporting the change as due.
        if (!dirFile.exists()) {
          // keep the existing image
          return;
        }
        if (!dirFile.isDirectory()) {
          targetPath = null;
        } else {
          targets = dirFile.listFiles(IMAGE_FILENAME_FILTER);

          if ((targets == null) || (targets.length == 0)) {
            targetPath = null;
          } else if (targets.length == 1) {
            targetPath = targets[0].getAbsolutePath();
          } else {
            // The previous path is null when nothing was stored yet; any file then differs from
            // it.
            String path = mPrivatePrefs.getString(prefKey, null);
            if (mContext.getString(R.string.res_multiple_order_random).equals(mMultipleOrder)) {
              Random r = new Random();
              // Picks again until the choice differs from the last file; there are at least two
              // files here, so another choice exists.
              do {
                targetPath = targets[r.nextInt(targets.length)].getAbsolutePath();
              } while (targetPath.equals(path));
            } else {
              Arrays.sort(targets, DirectorySelectDialogManager.FILE_NAME_COMPARATOR);
              // Sequential order: files a, b, c with last b gives c; last c wraps to a; if the
              // last path is not found, i ends at 3 and also wraps to a.
              int i = 0;
              for (i = 0; i < targets.length; i++) {
                if (targets[i].getAbsolutePath().equals(path)) {
                  break;
                }
              }
              if (++i >= targets.length) {
                i = 0;
              }
              targetPath = targets[i].getAbsolutePath();
            }
          }
        }
      }

      // The timestamp records when this slot last changed, which needsUpdate compares with the
      // interval; commit writes synchronously.
      SharedPreferences.Editor editor = mPrivatePrefs.edit();
      editor.putString(prefKey, targetPath);
      editor.putLong(getPrefKeyLastChangedMsForPictureType(pictureType), System.currentTimeMillis());
      editor.commit();
    }
  }

  /**
   * Timer trigger: true when the slot's last change is older than the interval minus one second,
   * which also holds when no timestamp exists. Otherwise, for on/off or rotation events, the lock
   * slot accepts tap or on/off triggers and the others on/off only.
   */
  private boolean needsUpdate(PictureType pictureType, boolean onOffRotation) {
    boolean result = false;

    synchronized(mLockObject) {
      if (mMultipleMode) {
        if (mMultipleTriggerTimer) {
          long lastChangedMs = mPrivatePrefs.getLong(getPrefKeyLastChangedMsForPictureType(pictureType), 0);
          long currentMs = System.currentTimeMillis();
          // With a 5 minute interval the threshold is 300000 - 1000 = 299000 ms, so a tick
          // arriving a little early still counts.
          if (currentMs - lastChangedMs > (long)(mMultipleInterval * 60 * 1000) - 1000) {
            result = true;
          }
        }
        if (!result && onOffRotation) {
          if (pictureType == PictureType.LOCK) {
            result = mMultipleTriggerTap || mMultipleTriggerOnOff;
          } else {
            result = mMultipleTriggerOnOff;
          }
        }
      }
    }

    return result;
  }

  private String getPrefKeyLastChangedMsForPictureType(PictureType pictureType) {
    String result = null;
    switch (pictureType) {
      case PORTRAIT:
        result = "key_last_changed_ms";
        break;
      case LANDSCAPE:
        result = "key_last_changed_ms_landscape";
        break;
      case LOCK:
        result = "key_last_changed_ms_lock";
        break;
    }
    return result;
  }

  /**
   * Pending DRAW, DRAW_DELAYED and DRAW_AFTER_LOCKED are removed so only this one delayed locked
   * draw remains.
   */
  private void sendRedrawAfterLocked(long delay) {
    mDrawHandler.removeMessages(DrawMessage.DRAW.ordinal());
    mDrawHandler.removeMessages(DrawMessage.DRAW_AFTER_LOCKED.ordinal());
    mDrawHandler.removeMessages(DrawMessage.DRAW_DELAYED.ordinal());
    mDrawHandler.sendEmptyMessageDelayed(DrawMessage.DRAW_AFTER_LOCKED.ordinal(), delay);
  }

  /**
   * A unique request replaces earlier delayed redraws; a non-unique one adds another, which is how
   * the handler queues two redraws at 10 and 20 ms.
   */
  private void sendRedraw(long delay, boolean unique) {
    if (unique) {
      mDrawHandler.removeMessages(DrawMessage.DRAW_DELAYED.ordinal());
    }
    mDrawHandler.sendEmptyMessageDelayed(DrawMessage.DRAW_DELAYED.ordinal(), delay);
  }

  /**
   * Runs on the draw thread as the first message; the listener is registered before readPrefs so
   * later changes are not missed.
   */
  private void init() {
    mMessagePaint.setColor(Color.WHITE);
    mMessagePaint.setAntiAlias(true);
    mMessagePaint.setTextSize(mContext.getResources().getDimension(R.dimen.error_msg_text_size));
    mSummaryPaint.setColor(Color.WHITE);
    mSummaryPaint.setAntiAlias(true);
    mSummaryPaint.setTextSize(mContext.getResources().getDimension(R.dimen.error_smry_text_size));

    mPrefs = mContext.getSharedPreferences("com.belnebex.imglivewp.prefs", Context.MODE_PRIVATE);
    mPrefs.registerOnSharedPreferenceChangeListener(this);

    mPrivatePrefs = mContext.getSharedPreferences("com.belnebex.imglivewp.private_prefs", Context.MODE_PRIVATE);

    synchronized (mLockObject) {
      readPrefs();

      KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
      // Initial lock state; drawBody refreshes it later only when the lock image is enabled.
      mLocked = keyguardManager.inKeyguardRestrictedInputMode();

      mPictureInfo = new PictureInfo();
      mLockPictureInfo = new PictureInfo();

      preparePictureInfo();
      // Runs under the same lock as readPrefs, so the timer uses the interval just read.
      restartTimer();
    }
  }

  private void stopTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  /**
   * The WithLock variants serve callers that do not already hold mLockObject.
   */
  private void stopTimerWithLock() {
    synchronized (mLockObject) {
      stopTimer();
    }
  }

  private void restartTimerWithLock() {
    synchronized (mLockObject) {
      restartTimer();
    }
  }

  /**
   * Period is 10 seconds, or the interval itself when it is under one minute: 0.5 gives 30000 ms,
   * 2 gives 10000 ms; the first tick comes after one period. No timer runs while hidden.
   */
  private void restartTimer() {
    stopTimer();
    if (mMultipleTriggerTimer && engine.isVisible()) {
      mTimer = new Timer();
      TimerTask task = new TimerTask() {

        @Override
        public void run() {
          mDrawHandler.sendEmptyMessage(DrawMessage.TIMER.ordinal());
        }
      };
      long interval = 10 * 1000;
      if (mMultipleInterval < 1) {
        interval = (long)(mMultipleInterval * 60 * 1000);
      }

      mTimer.schedule(task, interval, interval);
    }
  }

  /**
   * Both callers hold mLockObject while this runs.
   */
  private void readPrefs() {
    mMultipleMode = mPrefs.getBoolean(mContext.getString(R.string.pref_key_multiple_mode), false);

    mImageDir = mPrefs.getString("key_image_dir", null);
    mImageDirLandscape = mPrefs.getString("key_image_dir_landscape", null);
    mImageDirLock = mPrefs.getString("key_image_dir_lock", null);

    mMultipleTriggerTap = mPrefs.getBoolean(mContext.getString(R.string.pref_key_multiple_trigger_tap), false);
    mMultipleTriggerTimer = mPrefs.getBoolean(mContext.getString(R.string.pref_key_multiple_trigger_timer), false);
    mMultipleTriggerOnOff = mPrefs.getBoolean(mContext.getString(R.string.pref_key_multiple_trigger_onoff), false);

    mMultipleOrder = mPrefs.getString(mContext.getString(R.string.pref_key_multiple_order),
        mContext.getString(R.string.res_multiple_order_default));

    // the interval is stored as a string
    String defaultMultipleInterval =  mContext.getString(R.string.res_multiple_interval_default);
    // The interval is stored as text in minutes; an unparsable value falls back to the resource
    // default.
    try {
      mMultipleInterval = Float.parseFloat(mPrefs.getString(
          mContext.getString(R.string.pref_key_multiple_interval), defaultMultipleInterval));
    } catch (NumberFormatException e) {
      // fall back to the default interval
      mMultipleInterval = Float.parseFloat(defaultMultipleInterval);

    }

    mExcludeStatusBar = mPrefs.getBoolean(mContext.getString(R.string.pref_key_exclude_status_bar), false);
    mUse16bitColor = mPrefs.getBoolean(mContext.getString(R.string.pref_key_use_16bit), true);
    mUseLowReso = mPrefs.getBoolean(mContext.getString(R.string.pref_key_low_reso), false);
    mImageFixed = mPrefs.getBoolean(mContext.getString(R.string.pref_key_fix_image), false);
    mResizeToWidth = mPrefs.getBoolean(mContext.getString(R.string.pref_key_resize_to_width), false);
    mBorderColor = mPrefs.getInt("key_border_color", DEFAULT_BORDER_COLOR);

    mAnotherImageInLandscape = mPrefs.getBoolean(mContext.getString(R.string.pref_key_another_in_land), false);
    mImageFixedInLandscape = mPrefs.getBoolean(mContext.getString(R.string.pref_key_fix_land_image), false);
    mResizeToWidthInLandscape = mPrefs.getBoolean(mContext.getString(R.string.pref_key_resize_to_width_land), false);
    mBorderColorInLandscape = mPrefs.getInt("key_border_color_landscape", DEFAULT_BORDER_COLOR);

    mAnotherImageInLock = mPrefs.getBoolean(mContext.getString(R.string.pref_key_another_in_lock), false);
    mResizeToWidthInLock = mPrefs.getBoolean(mContext.getString(R.string.pref_key_resize_to_width_lock), false);
    mBorderColorInLock = mPrefs.getInt("key_border_color_lock", DEFAULT_BORDER_COLOR);

    mLimitScroll = mPrefs.getBoolean(mContext.getString(R.string.pref_key_scroll_range), false);

    String pagesStr = mPrefs.getString(mContext.getString(R.string.pref_key_scroll_page), null);
    if (TextUtils.isEmpty(pagesStr)) {
      pagesStr = DEFAULT_PAGES_STRING_VALUE;
    }
    int[] pages = PagesDialogPreference.getPageValues(pagesStr); // maxPages,from,to
    mHomePages = pages[0];
    mScrollFrom = pages[1];
    mScrollTo = pages[2];

    // update mMinOffset and mOffsetRatio
    if ((mHomePages <= 1) || (mScrollFrom <= 0) || (mScrollTo <= 0)) {
      mMinOffset = 0.0f;
      mOffsetRatio = 1.0f;
    } else {
      float step = 1.0f / (mHomePages - 1);
      mMinOffset = step * (mScrollFrom - 1);
      // From equal to to gives a ratio of 0, so with limiting on every offset maps to 0.
      mOffsetRatio = mScrollTo == mScrollFrom ? 0 : (float)(mHomePages - 1) / (mScrollTo - mScrollFrom);
    }
  }

  /**
   * Returns false for an unusable surface. On success the size and format are stored and both
   * pictures are released and rebuilt so they load again for the new size.
   */
  private boolean changeSurface(SurfaceInfo surfaceInfo) {
    boolean result = false;
    synchronized (mLockObject) {
      if ((surfaceInfo.surfaceHolder == null)
          || (surfaceInfo.surfaceHolder.getSurface() == null)
          || (!surfaceInfo.surfaceHolder.getSurface().isValid())
          || (surfaceInfo.width <= 0)
          || (surfaceInfo.height <= 0)) {
        // something triggered the invocation of the function while the surface is not ready.
        // abort the operation.
        return result;
      }

      mWidth = surfaceInfo.width;
      mHeight = surfaceInfo.height;
      mFormat = surfaceInfo.format;

      // The subclass decides whether the surface is usable; mSurfaceReady is set only when it
      // accepts.
      result = changeSurfaceRenderType(surfaceInfo, mUse16bitColor);
      if (result) {
        releasePicture();
        preparePictureInfo();
        mSurfaceReady.set(true);
      }
    }

    return result;
  }

  /**
   * Refreshes display settings for both picture slots from current preferences and orientation;
   * resizeToWidth takes effect only for fixed images in portrait and landscape.
   */
  private void preparePictureInfo() {
    if (mAnotherImageInLandscape && !isPortrait()) {
      mPictureInfo.pictureType = PictureType.LANDSCAPE;
      mPictureInfo.imageFixed = mImageFixedInLandscape;
      mPictureInfo.resizeToWidth = mResizeToWidthInLandscape && mImageFixedInLandscape;
      mPictureInfo.borderColor = mBorderColorInLandscape;
    } else {
      mPictureInfo.pictureType = PictureType.PORTRAIT;
      mPictureInfo.imageFixed = mImageFixed;
      mPictureInfo.resizeToWidth = mResizeToWidth && mImageFixed;
      mPictureInfo.borderColor = mBorderColor;
    }

    // This value is kept only when the lock image is off; otherwise it is overwritten below.
    mLockPictureInfo.resizeToWidth = mResizeToWidth;
    if (!mAnotherImageInLock) {
      mLockPictureInfo.pictureType = null;
    } else {
      mLockPictureInfo.pictureType = PictureType.LOCK;
      // The lock image is fixed, so scrolling never moves it.
      mLockPictureInfo.imageFixed = true;
      mLockPictureInfo.resizeToWidth = mResizeToWidthInLock;
      mLockPictureInfo.borderColor = mBorderColorInLock;
    }
  }

  /**
   * Cancels pending reloads and draws, drops loaded pictures, rebuilds their settings and restarts
   * the timer; callers queue their own draw afterwards.
   */
  private void reload() {
    synchronized (mLockObject) {
      mDrawHandler.removeMessages(DrawMessage.RELOAD.ordinal());
      mDrawHandler.removeMessages(DrawMessage.DRAW.ordinal());
      mDrawHandler.removeMessages(DrawMessage.DRAW_DELAYED.ordinal());
      mDrawHandler.removeMessages(DrawMessage.DRAW_AFTER_LOCKED.ordinal());

      releasePicture();
      preparePictureInfo();
      restartTimer();
    }
  }

  private void destroy() {
    // Preferences stop notifying before the pictures and renderer are torn down.
    mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    synchronized (mLockObject) {
      releasePicture();
      destroyRenderType();
      stopTimer();
    }

    mDrawThread.quit();
  }

  private void releasePicture() {
    releaseSinglePicture(mPictureInfo);
    releaseSinglePicture(mLockPictureInfo);
  }

  /**
   * The subclass release runs only for READY pictures; any bitmap is recycled either way and
   * status returns to NOT_READY so the next draw prepares again.
   */
  private void releaseSinglePicture(PictureInfo pictureInfo) {
    if (pictureInfo != null) {
      if (pictureInfo.status == PictureStatus.READY) {
        releasePictureResource(pictureInfo);
      }
      if (pictureInfo.bitmap != null) {
        pictureInfo.bitmap.recycle();
        pictureInfo.bitmap = null;
        System.gc();
      }
      pictureInfo.status = PictureStatus.NOT_READY;
    }
  }
 
  private void changeOffsets(OffsetsInfo offsetsInfo) {
    mOffset = offsetsInfo.xOffset;
  }

  private void drawAfterLocked() {
    drawBody(true);
  }

  private void draw() {
    drawBody(false);
  }

  /**
   * Any queued DRAW is removed because this call covers it. While the surface is not ready nothing
   * is drawn and status stays unchanged.
   */
  private void drawBody(boolean afterLocked) {
    synchronized (mLockObject) {
      mDrawHandler.removeMessages(DrawMessage.DRAW.ordinal());

      // afterLocked forces the locked state even if the keyguard check has not yet reported it.
      if (mAnotherImageInLock) {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // If the lock screen is not the slide-out screen, i.e., has PIN code,
        // the screen will be dark at the time to pin-code request.
        // the screen will be brighten up at the same time to request wallpaper drawing.
        // So here distinguishes the lock activated event and lock release event
        // by the caller.
        mLocked = keyguardManager.inKeyguardRestrictedInputMode() || afterLocked;
      }

      PictureInfo pictureInfo = getCurrentPictureInfo();

      if (mSurfaceReady.get()) {
        if (pictureInfo.status != PictureStatus.READY) {
          // drawBody treats the picture as loaded only if this hook leaves status READY.
          preparePictureResource(pictureInfo);
        }

        if (pictureInfo.status != PictureStatus.READY) {
          drawBlack(pictureInfo);
          // The handler sees RETRYING after this draw and schedules another attempt.
          pictureInfo.status = PictureStatus.RETRYING;
          // retry in draw handler
        } else {
          // Fixed pictures are drawn at the centre offset; others follow the latest scroll
          // position.
          draw(pictureInfo, pictureInfo.imageFixed ? DEFAULT_OFFSET : mOffset);
        }
      }
    }
  }

  /**
   * Blanks the current picture before a new image loads, which also clears any error text on
   * screen.
   */
  private void drawBeforeLoading() {
    synchronized (mLockObject) {
      PictureInfo pictureInfo = getCurrentPictureInfo();
      drawBlack(pictureInfo);
    }
  }

  protected abstract void onCreateRenderType(SurfaceHolder surfaceHolder);

  /**
   * Its result decides whether the surface counts as ready.
   */
  protected abstract boolean changeSurfaceRenderType(SurfaceInfo surfaceInfo, boolean use16bitColor);

  protected abstract void destroyRenderType();

  protected abstract void preparePictureResource(PictureInfo pictureInfo);

  protected abstract void drawBlack(PictureInfo pictureInfo);

  protected abstract void draw(PictureInfo pictureInfo, float offset);

  protected abstract void releasePictureResource(PictureInfo pictureInfo);

  /**
   * Multiple mode reads the stored file, returning NO_MULTI_FILE when none is stored and NOT_READY
   * when the folder is missing. Sizes must be positive. The decode is sampled down by the whole
   * factor by which the image exceeds the target, then rotated by the stored orientation.
   */
  protected BitmapResult readRawBitmap(PictureInfo pictureInfo, int shortLen, int longLen) {
    PictureType pictureType = pictureInfo.pictureType;

    BitmapResult result = null;
    InputStream in = null;
    try {
      ImageFileUtil.CurrentImageInfo currentImageInfo = new ImageFileUtil.CurrentImageInfo(pictureType, !mMultipleMode);
      if (mMultipleMode) {
        currentImageInfo.file = getCurrentFileInMultiMode(pictureType);
        if (currentImageInfo.file == null) {
          result = new BitmapResult(ErrorStatus.NO_MULTI_FILE);
          return result;
        }
      }

      if (mMultipleMode) {
        String dir = mImageDir;
        switch (currentImageInfo.pictureType) {
          case PORTRAIT:
            dir = mImageDir;
            break;
          case LANDSCAPE:
            dir = mImageDirLandscape;
            break;
          case LOCK:
            dir = mImageDirLock;
            break;
        }
        if ((dir != null) && !(new File(dir).exists())) {
          // the selected folder does not exist (yet)
          result = new BitmapResult(ErrorStatus.NOT_READY);
          return result;
        }
      }

      // Check the size before reading bitmap
      int[] size = ImageFileUtil.getImageSize(mContext, currentImageInfo);
      if ((size[0] <= 0) || (size[1] <= 0)) {
        result = new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
        return result;
      }

      int orientation = 0;
      if (!mMultipleMode) {
        orientation = ImageFileUtil.getCacheOrientation(mContext, pictureType);
      } else {
        orientation = ImageFileUtil.getOrientationForFile(mContext, currentImageInfo.file);
      }

      in = ImageFileUtil.getInputStream(mContext, currentImageInfo);
      Bitmap imageBitmap = null;

      // Swapping for 0 or 180 gives h and w the opposite pairing of the two size entries from the
      // one used for 90 or 270.
      if ((orientation == 0) || (orientation == 180)) {
        int temp = size[0];
        size[0] = size[1];
        size[1] = temp;
      }

      int h = size[0];
      int w = size[1];

      // Integer part of the ratio: h 4000 with shortLen 1080 gives 3.7, so 3; a factor of 0 or 1
      // means a full decode.
      int div = 0;
      if (!pictureInfo.resizeToWidth) {
        div = (int)(((double)h) / shortLen);
      } else {
        div = (int)(((double)w) / longLen);
      }

      if (div >= 2) {
        // The third argument is !mUse16bitColor, so the 16-bit setting selects RGB_565.
        imageBitmap = getResizedBitmap(in, div, !mUse16bitColor);
      } else {
        imageBitmap = getBitmap(in, !mUse16bitColor);
      }

      if (imageBitmap == null) {
        result = new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
      } else {
        if (orientation != 0) {
          // rotateImage recycles the decoded bitmap, so only the rotated result is kept.
          imageBitmap = rotateImage(imageBitmap, orientation);
          System.gc();
        }

        result = new BitmapResult(imageBitmap, orientation);
      }
    } catch (FileNotFoundException e) {
      // invisible folder or incorrect setting
      result = new BitmapResult(ErrorStatus.NO_FILE);
    } catch (IOException e) {
      result = new BitmapResult(ErrorStatus.NO_FILE);
    } catch (OutOfMemoryError e) {
      result = new BitmapResult(ErrorStatus.OUT_OF_MEMORY);
    } finally {
      // The stream is closed on every path; a failure to close is ignored.
      if (in != null) {
        try {in.close();} catch (IOException e) {}
      }
    }

    return result;
  }

  /**
   * Reads the path stored by prepareNextPicture for this slot; returns null when none or a null
   * path was stored.
   */
  private File getCurrentFileInMultiMode(PictureType pictureType) {
    File result = null;

    String prefKey = null;
    switch (pictureType) {
      case PORTRAIT:
        prefKey = "key_last_file_name";
        break;
      case LANDSCAPE:
        prefKey = "key_last_file_name_landscape";
        break;
      case LOCK:
        prefKey = "key_last_file_name_lock";
    }

    String path = mPrivatePrefs.getString(prefKey, null);
    if (path != null) {
      result = new File(path);
    }

    return result;
  }

  private Bitmap getBitmap(InputStream imageIn, boolean highQuality) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // highQuality picks ARGB_8888; otherwise RGB_565, which uses half the memory per pixel.
    options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

    return BitmapFactory.decodeStream(imageIn, null, options);
  }

  private Bitmap getResizedBitmap(InputStream imageIn, int sampleSize, boolean highQuality) {
    // 1/n
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Each side is decoded at about 1/sampleSize of its size.
    options.inSampleSize = sampleSize;
    options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

    return BitmapFactory.decodeStream(imageIn, null, options);
  }

  /**
   * Returns a new rotated bitmap and recycles the input, so callers must not use the passed bitmap
   * afterwards; OutOfMemoryError propagates to readRawBitmap.
   */
  protected Bitmap rotateImage(Bitmap bitmap, int orientation) throws OutOfMemoryError {
    Matrix m = new Matrix();
    m.postRotate(orientation);
    Bitmap newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    bitmap.recycle();
    return newImage;
  }

  /**
   * Paints the bitmap black and writes the message and summary at the left edge; a null status
   * shows the internal error text.
   */
  protected Bitmap drawErrorMessage(Bitmap bitmap, ErrorStatus errorStatus) {
    int msgId = 0;
    int smryId = 0;
    if (errorStatus == null) {
      msgId = R.string.msg_err_internal;
      smryId = R.string.msg_err_internal_smry;
    } else {
      switch(errorStatus) {
        case NO_FILE:
        case NOT_READY:
          msgId = R.string.msg_err_no_file;
          smryId = R.string.msg_err_no_file_smry;
          break;
        case OUT_OF_MEMORY:
          msgId = R.string.msg_err_out_of_memory;
          smryId = R.string.msg_err_out_of_memory_smry;
          break;
        case ILLEGAL_IMAGE:
          msgId = R.string.msg_err_illegal_image;
          smryId = R.string.msg_err_illegal_image_smry;
          break;
        case NO_MULTI_FILE:
          msgId = R.string.msg_err_no_file_multiple;
          smryId = R.string.msg_err_no_file_multiple_smry;
          break;
      }
    }

    Canvas c = new Canvas(bitmap);

    // Height 1920 with text size 40 gives y = (960 - 40) / 2 = 460, and the summary goes at 460 +
    // 40 + 2 = 502.
    float y = (mHeight/2 - mMessagePaint.getTextSize()) / 2;
    c.drawColor(Color.BLACK);
    c.drawText(mContext.getString(msgId), 0, y, mMessagePaint);
    c.drawText(mContext.getString(smryId), 0, y + mMessagePaint.getTextSize() + 2, mSummaryPaint); // with 2px offset

    return bitmap;
  }

  /**
   * Per-slot state shared between this class and the subclass hooks; vertexFb holds 4 vertices of
   * 3 floats and texCoordFb 4 pairs of texture coordinates.
   */
  static class PictureInfo {
    private static final int VERTICES_LENGTH = 4 * 3;
    private static final int UV_LENGTH = 4 * 2;

    public PictureType pictureType;
    public Bitmap bitmap;
    public boolean imageFixed = false;
    public boolean resizeToWidth = false;
    public int borderColor = DEFAULT_BORDER_COLOR;
    public PictureStatus status = PictureStatus.NOT_READY;
    public long firstTryTs = 0;

    public int imageWidth;
    public int imageHeight;
    public int targetWidth;
    public int targetHeight;

    public int[] textureId = null;
    public int textureWidth;
    public int textureHeight;

    /**
     * 12 floats at 4 bytes each gives a 48-byte direct buffer in native byte order, the form
     * needed to pass it outside the Java heap.
     */
    public FloatBuffer vertexFb = ByteBuffer.allocateDirect(VERTICES_LENGTH * (Float.SIZE / Byte.SIZE))
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    public boolean vertexFbInitialized = false;
    public FloatBuffer texCoordFb = ByteBuffer.allocateDirect(UV_LENGTH * (Float.SIZE / Byte.SIZE))
        .order(ByteOrder.nativeOrder()).asFloatBuffer();

    @Override
    public String toString() {
      return new StringBuilder()
          .append("[PictureInfo:")
          .append("[").append(bitmap == null ? "null" : (bitmap.getWidth() + "," + bitmap.getHeight() + ":" + bitmap.getRowBytes())).append("],")
          .append(textureId).append(",")
          .append(targetWidth).append(",")
          .append(targetHeight).append(",")
          .append(imageWidth).append(",")
          .append(imageHeight)
          .append("]")
          .toString();
    }
  }

  /**
   * changeOffsets uses only xOffset; the other values are carried along unchanged.
   */
  private static class OffsetsInfo {
    public float xOffset;
    public float yOffset;
    public float xStep;
    public float yStep;
    public int xPixels;
    public int yPixels;

    public OffsetsInfo(float xo, float yo, float xs, float ys, int xp, int yp) {
      xOffset = xo;
      yOffset = yo;
      xStep = xs;
      yStep = ys;
      xPixels = xp;
      yPixels = yp;
    }
  }

  /**
   * Snapshot of a surface change, taken on the caller's thread and read later on the draw thread.
   */
  protected static class SurfaceInfo {
    public SurfaceHolder surfaceHolder;
    public int format;
    public int width;
    public int height;

    @Override
    public String toString() {
      return new StringBuilder()
          .append("[SurfaceInfo:")
          .append(surfaceHolder).append(",")
          .append(format).append(",")
          .append(width).append(",")
          .append(height).append("]")
          .toString();
    }

    public SurfaceInfo(SurfaceHolder sh, int f, int w, int h) {
      surfaceHolder = sh;
      format = f;
      width = w;
      height = h;
    }
  }

  /**
   * Holds either a bitmap with its orientation or an error status; the other fields keep their
   * defaults.
   */
  public static class BitmapResult {
    public Bitmap bitmap;
    public int orientation;
    public ErrorStatus errorStatus;

    public BitmapResult(Bitmap bmp, int orien) {
      bitmap = bmp;
      orientation = orien;
    }

    public BitmapResult(ErrorStatus err) {
      errorStatus = err;
    }
  }

  /**
   * Screen-off and user-present broadcasts become LOCKED and UNLOCKED messages on the draw thread.
   */
  public static class LockedBroadcastReceiver extends BroadcastReceiver {
    private Handler mDrawHandler;

    public LockedBroadcastReceiver(Handler handler) {
      mDrawHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      mDrawHandler.sendEmptyMessage(DrawMessage.LOCKED.ordinal());
    }
  }

  public static class UnlockedBroadcastReceiver  extends BroadcastReceiver {
    private Handler mDrawHandler;

    public UnlockedBroadcastReceiver(Handler handler) {
      mDrawHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      mDrawHandler.sendEmptyMessage(DrawMessage.UNLOCKED.ordinal());
    }
  }
}
