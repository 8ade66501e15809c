/*
 * Draws wallpaper pictures directly onto the SurfaceView's Canvas, so the surface-change, create,
 * destroy and release hooks have nothing to do. preparePictureResource calls readBitmap once per
 * picture to build a screen-fitted bitmap, or substitutes an error-message bitmap, then marks it
 * READY. draw and drawBlack lock the holder's canvas only while mSurfaceReady is set. drawCanvas
 * places the prepared bitmap by the horizontal scroll offset, centring it when it is smaller than
 * the screen. In low-resolution mode (mUseLowReso or mPreview), bitmaps are stored at 0.8 scale
 * and enlarged by 1/0.8 when drawn.
 */
package com.belnebex.imglivewp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

//描画処理（SurfaceView＋Canvas使用）
public class ImgLiveWpSVRenderer extends ImgLiveWpRenderer {

	//LowReso時（ミニプレビュー時等）の縮小率
	private final static double LOW_RESO_SCALE = 0.8;

	//コンストラクタ
	public ImgLiveWpSVRenderer(Context cxt, int statusBarH) {
		super(cxt, statusBarH);

	}

	@Override
	protected void onCreateRenderType(SurfaceHolder sh) {
		//処理なし
	}

	@Override
	protected boolean changeSurfaceRenderType(SurfaceInfo newInfo, boolean use16bitColor) {
		//処理なし
		return true;
	}

	@Override
	protected void destroyRenderType() {
		//処理なし
	}

	@Override
	protected void releasePictureResource(PictureInfo pic) {
		//処理なし

	}

	@Override
	protected void draw(PictureInfo pic, float xOffset) {

		if(mSurfaceReady.get()) {
			Canvas canvas = null;
			try {
				// lockCanvas may return null when the surface cannot be drawn on, so drawing and
				// posting happen only for a non-null canvas.
				canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null) {
					drawCanvas(canvas, pic, xOffset);
				}
			} finally {
				// Posting in finally releases the lock even if drawCanvas throws; otherwise later
				// lockCanvas calls on the surface would fail.
				if (canvas != null)
					mSurfaceHolder.unlockCanvasAndPost(canvas);
			}

		}

	}

	private boolean isLowReso() {
		return mUseLowReso || mPreview;
	}


	@Override
	protected void drawBlack(PictureInfo pic) {

		if(mSurfaceReady.get()) {
			Canvas canvas = null;
			try {
				canvas = mSurfaceHolder.lockCanvas();
				if (canvas != null)
					canvas.drawColor(Color.BLACK);

			} finally {
				if (canvas != null)
					mSurfaceHolder.unlockCanvasAndPost(canvas);
			}

		}

	}

	private void drawCanvas(Canvas canvas, PictureInfo pic, float xOffset) {

		// The picture is pushed down by the status bar height only when the bar is excluded from
		// the drawing area.
		int statusBarH = mExcludeStatusBar ? mStatusBarHeight : 0;

		int htWithoutStatusBar = mHeight - statusBarH;

		//(縮小）画像が、スクリーンサイズより小さい場合
		if (pic.targetWidth<mWidth || pic.targetHeight<htWithoutStatusBar) {

			//背景を描画する
			canvas.drawColor(pic.borderColor);

		}
		
		double dstX = 0;
		double dstY = 0;

		// dstX is the picture x that lands at the screen's left edge. With targetWidth 1440,
		// screen 1080 and xOffset 0.5, dstX is 180, so the bitmap is drawn at left -180. With
		// targetWidth 900, dstX is -91 and the picture sits 91 pixels in.
		if (pic.targetWidth<mWidth) {
			dstX = - (mWidth - pic.targetWidth)/2d -1;
		} else {
			dstX = (pic.targetWidth - mWidth) * xOffset;
		}

		if (pic.targetHeight<htWithoutStatusBar) {
			dstY = - (htWithoutStatusBar - pic.targetHeight)/2d;
		}

		//LowReso時、縮小して描画する
		if(isLowReso()) {
			// Offsets are computed in full-size coordinates, so they are shrunk into the 0.8-scale
			// bitmap space. For example, 180 becomes 144, drawn at -144, and the 1.25 matrix maps
			// it back to -180.
			dstX *= LOW_RESO_SCALE;
			dstY *= LOW_RESO_SCALE;

			statusBarH = (int)(statusBarH * LOW_RESO_SCALE + 0.5);

			//縮小分を拡大して描画する
			Matrix matrix = new Matrix();

			matrix.postScale((float)(1.0/LOW_RESO_SCALE), (float)(1.0/LOW_RESO_SCALE));
			canvas.concat(matrix);

			BitmapDrawable d = new BitmapDrawable(pic.bitmap);

			int left = -(int)(0.5 + dstX);
			int top = (int)(statusBarH - dstY + 0.5);

			d.setBounds(left, top, left + pic.bitmap.getWidth(), top + pic.bitmap.getHeight());
			d.draw(canvas);


		} else {

			int left = -(int)(0.5 + dstX);
			int top = (int)(statusBarH - dstY + 0.5);

			canvas.drawBitmap(pic.bitmap, left, top, null);
		}
	}




	@Override
	protected void preparePictureResource(PictureInfo pic) {

		// A picture stays unready while its bitmap is null, so a NOT_READY result is retried on
		// the next call.
		if (pic.status != PictureStatus.READY) {
			if (pic.bitmap == null) {

				//Bitmap読み込み、拡大/縮小等処理
				ErrorStatus result = readBitmap(pic);

				if (result == ErrorStatus.NOT_READY || result==null) {

					//画像の読み込みに成功（もしくは、後で読み込み再試行）
					//成功時には、すでにpictureInfoにbitmapがセットされている。

					//（エラーではないため何もしない）

				} else {

					//結果を生成(エラーメッセージ)
					pic.bitmap = createErrorBitmap(pic, result);

					//準備完了
					pic.status = PictureStatus.READY;
				}

			}

			// Covers both a successful read, where readBitmap has already stored the bitmap, and
			// the error bitmap just created.
			if (pic.bitmap != null) {

				//準備完了
				pic.status = PictureStatus.READY;

			}

		}

	}

	//画像を読み込み、画面サイズに合わせて拡大/縮小する
	private ErrorStatus readBitmap(PictureInfo pictureInfo) {

		//成功時はnull、失敗時はエラーを返す

		//画像の読み込み
		int lim_height = mHeight;
		if (mExcludeStatusBar) lim_height -= mStatusBarHeight;

		// In low-resolution mode, readRawBitmap is asked for at least 0.8 of the screen size.
		int bmpMinHeight = isLowReso() ? (int)(lim_height * LOW_RESO_SCALE + 0.5) : lim_height ;
		int bmpMinWidth = isLowReso() ? (int)(mWidth * LOW_RESO_SCALE + 0.5) : mWidth ;
		BitmapResult br= readRawBitmap(pictureInfo, bmpMinHeight, bmpMinWidth);
		//読み込みエラーの場合
		if(br.errorStatus != null) {
			return br.errorStatus;
		}

		Bitmap imageBitmap = br.bitmap;


		int imageBmpWidth = imageBitmap.getWidth();
		int imageBmpHeight = imageBitmap.getHeight();

		double lowResoFactor = isLowReso() ? LOW_RESO_SCALE : 1.0;

		//拡大率（幅合わせ、または高さ合わせ）
		double factor =  pictureInfo.resizeToWidth ? (double)mWidth/imageBmpWidth : (double)lim_height/imageBmpHeight;


		//画像内の対象画像サイズ
		int targetBmpWidth = (int)(0.5 + imageBmpWidth * factor);
		int targetBmpHeight = (int)(0.5 + imageBmpHeight * factor);


		//LowReso時の縮小率を掛ける
		factor *= lowResoFactor;


		//最終出力サイズ(BITMAP内サイズ）
		int renderBmpWidth = (int)(0.5 + imageBmpWidth * factor);
		// target sizes are full-scale screen-space sizes used by drawCanvas for centring and
		// scrolling. render sizes are the real pixel size of the stored bitmap. For example, a
		// 2000x1000 image fitted to a height of 1920 gives target 3840x1920, and in low resolution
		// render 3072x1536.
		int renderBmpHeight = (int)(0.5 + imageBmpHeight * factor);

		//切り詰め前のサイズ
		int orgRenderBmpWidth = renderBmpWidth;
		int orgRenderBmpHeight = renderBmpHeight;

		int screenWidth = (int)(0.5 + mWidth * lowResoFactor);
		int screenHeight = (int)(0.5 + lim_height * lowResoFactor);

		//幅固定指定時、幅を画面に収める
		if (pictureInfo.imageFixed && renderBmpWidth>screenWidth) {
			// Clipping the width to the screen makes targetWidth equal mWidth, so drawCanvas gets
			// a zero scroll range.
			renderBmpWidth = screenWidth;
			targetBmpWidth = mWidth;
		}

		//幅合わせ指定時、高さを画面に収める
		if (pictureInfo.resizeToWidth && renderBmpHeight>screenHeight) {
			renderBmpHeight = screenHeight;
			targetBmpHeight = lim_height;
		}

		Bitmap renderBitmap = null;
		// A dimension that rounds to 0 cannot form a bitmap and is reported as ILLEGAL_IMAGE.
		if (renderBmpWidth>0 && renderBmpHeight>0) {

			try {
				//リサイズ済み
				renderBitmap = Bitmap.createBitmap(
						renderBmpWidth, renderBmpHeight, mUse16bitColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(renderBitmap);
				BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), imageBitmap);

				//画像サイズを描画範囲にセット
				drawable.setBounds(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());

				//拡大率100%以外、または切り詰める場合のみ、変換行列を設定する
				if (factor!=1.0 ||  renderBmpWidth<orgRenderBmpWidth || renderBmpHeight<orgRenderBmpHeight) {

					Matrix matrix = new Matrix();

					//拡大率が変わった場合のみ
					if (factor!=1.0) {
						matrix.setScale((float)factor, (float)factor);
					}

					float tx = 0, ty = 0;

					//切り詰めた分だけ中央寄せする
					if (renderBmpWidth<orgRenderBmpWidth) {
						// Shifts the scaled image so the centre of the clipped part remains. In
						// the example above, clipping 3072 to 864 gives tx -1104.
						tx = -(orgRenderBmpWidth - renderBmpWidth) / 2f;
					}

					if (renderBmpHeight<orgRenderBmpHeight) {
						ty = -(orgRenderBmpHeight - renderBmpHeight) / 2f;
					}


					//移動量がある場合のみ
					if(tx != 0 || ty != 0) {
						matrix.postTranslate(tx, ty);
					}
					// Drawable bounds stay at the source size, so this matrix alone does the
					// scaling and cropping into renderBitmap.
					canvas.concat(matrix);

				}

				drawable.draw(canvas);


			} catch (OutOfMemoryError e) {

				return ErrorStatus.OUT_OF_MEMORY;
			} finally {
				// The source bitmap is not needed once drawn, so it is recycled here even after an
				// OutOfMemoryError.
				imageBitmap.recycle();
				imageBitmap = null;

				System.gc();
			}

		} else {

			//画像サイズが不正
			if (!imageBitmap.isRecycled()) imageBitmap.recycle();
			imageBitmap = null;
			System.gc();
			return ErrorStatus.ILLEGAL_IMAGE;
		}

		// These fields are written only on success; error paths leave them to createErrorBitmap.
		pictureInfo.bitmap = renderBitmap;
		pictureInfo.targetWidth = targetBmpWidth;
		pictureInfo.targetHeight = targetBmpHeight;
		pictureInfo.imageWidth = renderBmpWidth;
		pictureInfo.imageHeight = renderBmpHeight;

		//正常に読み込みを終了した
		return null;

	}


	private Bitmap createErrorBitmap(PictureInfo pictureInfo, ErrorStatus errStatus) {

		// Target and image sizes equal the screen, so in drawCanvas dstX and dstY both come to 0
		// for any xOffset.
		Bitmap bitmap  = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);

		//エラーメッセージを書き込む
		drawErrorMessage(bitmap, errStatus);

		pictureInfo.bitmap = bitmap;
		pictureInfo.imageWidth = mWidth;
		pictureInfo.imageHeight =mHeight;
		pictureInfo.targetWidth = mWidth;
		pictureInfo.targetHeight =mHeight;

		return bitmap;
	}

}
