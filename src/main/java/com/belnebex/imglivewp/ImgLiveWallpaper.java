/*
 * Live wallpaper service that runs a migration on creation and gives each engine its own
 * WallpaperController. The engine forwards visibility, surface-change and redraw callbacks to the
 * controller after calling super. It also forwards commands from a CommandNotify receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package com.belnebex.imglivewp;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belnebex.imglivewp.util.MigrationUtils;

/**
 * ライブ壁紙サービス
 * 
 */
public class ImgLiveWallpaper extends WallpaperService {

	private static final String TAG = "wpc-live-wp";
	private static final boolean DEBUG = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// 古いバージョンからのマイグレーション
		boolean isMigrated;
		// Repeats while migrateFromOlderVersion reports it migrated something, waiting 250 ms
		// between passes; an interrupt only cuts the wait short.
		do {
			isMigrated = MigrationUtils.migrateFromOlderVersion(this);
			if (isMigrated) {
				try {
					// マイグレーション実施時は少し待ってからチェック
					Thread.sleep(250L);
				} catch (InterruptedException e) {
				}
			}
		} while (isMigrated);
	}

	@Override
	public Engine onCreateEngine() {
		return new WpChangerEngine();
	}

	class WpChangerEngine extends Engine {

		private WallpaperController mController;
		private CommandNotify.Receiver mCommandNotifyReceiver;

		public WpChangerEngine() {
			super();
			if (DEBUG) {
				Log.d(TAG, "Instantiated.");
			}
			// The controller exists from construction, before onCreate, and receives this engine.
			mController = new WallpaperController(this, getApplicationContext());
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			if (DEBUG) {
				Log.d(TAG, "onCreate");
			}
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(false);
			// Each engine registers its own receiver; the listener passes each command int to the
			// controller.
			mCommandNotifyReceiver = new CommandNotify.Receiver(ImgLiveWallpaper.this);
			mCommandNotifyReceiver.registerReceiver(
				ImgLiveWallpaper.this, new CommandNotify.CommandListener() {
					@Override
					public void onCommandReceived(int command) {
						mController.onCommandReceived(command);
					}
				});
		}

		@Override
		public void onDestroy() {
			if (DEBUG) {
				Log.d(TAG, "onDestroy");
			}
			// The receiver is unregistered before mController is set to null, because the listener
			// reads mController on each command.
			mCommandNotifyReceiver.unregisterReceiver(ImgLiveWallpaper.this);
			mCommandNotifyReceiver = null;
			mController.onDestroy();
			mController = null;
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (DEBUG) {
				Log.d(TAG, "onVisibilityChanged " + visible);
			}
			super.onVisibilityChanged(visible);
			// super runs first, then the controller sees the new visibility.
			mController.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			if (DEBUG) {
				Log.d(TAG, "onSurfaceChanged " + holder + "," + format + ","
						+ width + "," + height);
			}
			super.onSurfaceChanged(holder, format, width, height);
			// Format and size reach the controller unchanged, after the base engine has handled
			// them.
			mController.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
			if (DEBUG) {
				Log.d(TAG, "onSurfaceRedrawNeeded");
			}
			super.onSurfaceRedrawNeeded(holder);
			// The controller redraws after the base class has handled the request.
			mController.onSurfaceRedrawNeeded(holder);
		}

	}

}
