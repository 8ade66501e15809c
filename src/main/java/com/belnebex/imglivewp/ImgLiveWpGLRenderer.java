/*
 * Draws each picture as an OpenGL texture through a GLEngineSurface, which onCreateRenderType
 * creates and the other overrides then use for surface changes, drawing, texture deletion and
 * disposal. preparePictureResource reads the image and scales it into a bitmap whose sides are
 * powers of two, or builds an error bitmap if reading fails. It uploads that bitmap, then frees it
 * and marks the picture READY. Texture sides are capped at 2048, or 512 while previewing, and low
 * resolution mode limits the read size to half that cap.
 */
package com.belnebex.imglivewp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

/**
 * 画像をOpenGLのテクスチャとして描画するレンダラー
 */
public class ImgLiveWpGLRenderer extends ImgLiveWpRenderer {
	/**
	 * Null until onCreateRenderType runs, so every other override relies on that call coming
	 * first.
	 */
	private GLEngineSurface mGl = null;
	private static final int MAXIMUM_TEXTURE_SIZE = 2048;
	private static final int PREVIEW_TEXTURE_SIZE = 512;

	public ImgLiveWpGLRenderer(Context context, int statusBarHeight) {
		super(context, statusBarHeight);

	}

	@Override
	protected void onCreateRenderType(SurfaceHolder surfaceHolder) {
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mGl = new GLEngineSurface(surfaceHolder);
	}

	/**
	 * サーフェスを再設定する
	 */
	@Override
	protected boolean changeSurfaceRenderType(SurfaceInfo surfaceInfo, boolean use16bitColor) {
		return mGl.setSurface(surfaceInfo.surfaceHolder, surfaceInfo.width, surfaceInfo.height, use16bitColor);
	}

	@Override
	protected void destroyRenderType() {
		mGl.dispose();
	}

	@Override
	protected void releasePictureResource(PictureInfo pictureInfo) {
		if (pictureInfo.textureId != null) {
			mGl.deleteTexture(pictureInfo);
		}
		pictureInfo.textureId = null;
	}

	@Override
	protected void draw(PictureInfo pictureInfo, float xOffset) {
		mGl.draw(pictureInfo, xOffset, mExcludeStatusBar, mStatusBarHeight);
	}

	@Override
	protected void drawBlack(PictureInfo pictureInfo) {
		mGl.drawBlack();
	}

	@Override
	protected void preparePictureResource(PictureInfo pictureInfo) {
		// A READY picture is skipped; a bitmap left over because an earlier upload failed is
		// retried without reading the file again.
		if (pictureInfo.status != PictureStatus.READY) {
			// ファイル読み込みに失敗したらエラーメッセージをテクスチャに描画
			if (pictureInfo.bitmap == null) {
				ErrorStatus errorStatus = readBitmap(pictureInfo);
				// NOT_READY leaves bitmap null, so the file is read again on a later call; null
				// means readBitmap already stored a bitmap; any other status replaces the image
				// with an error message bitmap.
				if (errorStatus != ErrorStatus.NOT_READY && errorStatus != null) {
					pictureInfo.bitmap = createErrorBitmap(pictureInfo, errorStatus);
				}
			}
			if (pictureInfo.bitmap != null) {
				if (loadTexture(pictureInfo)) {
					// テクスチャ作成完了するとbitmapは破棄する
					pictureInfo.bitmap.recycle();
					pictureInfo.bitmap = null;
					pictureInfo.status = PictureStatus.READY;
					System.gc();
				}
			}
		}
	}

	/**
	 * テクスチャを作成する
	 *
	 * @param pictureInfo pictureInfo
	 */
	private boolean loadTexture(PictureInfo pictureInfo) {
		return mGl.loadTexture(pictureInfo);
	}

	private ErrorStatus readBitmap(PictureInfo pictureInfo) {
		// The display height leaves out the status bar when mExcludeStatusBar is set, and it
		// bounds the size that readRawBitmap is asked for.
		int dispHeight = mHeight;
		if (mExcludeStatusBar) {
			dispHeight -= mStatusBarHeight;
		}

		int maxHeight;
		int maxWidth;
		if (mUseLowReso == false) {
			maxHeight = dispHeight;
			maxWidth = mWidth;
		} else {
			maxHeight = Math.min(dispHeight, getMaximumTextureSize() / 2);
			maxWidth = Math.min(mWidth, getMaximumTextureSize() / 2);
		}

		BitmapResult br = readRawBitmap(pictureInfo, maxHeight, maxWidth);

		if (br.errorStatus != null) {
			return br.errorStatus;
		}

		Bitmap srcBitmap = br.bitmap;

		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();

		double ratio;

		// By default the ratio fits the source to the display height, and with resizeToWidth it
		// fits the source to the screen width; e.g. a 1000x500 source on a 720x1280 display fitted
		// by height gives ratio 2.56 and 2560x1280.
		if (pictureInfo.resizeToWidth == false) {
			ratio = (double) dispHeight / (double) srcHeight;
		} else {
			ratio = (double) mWidth / (double) srcWidth;
		}
		int reHeight = (int) (srcHeight * ratio + 0.5);
		int reWidth = (int) (srcWidth * ratio + 0.5);

		int targetHeight = reHeight;
		int targetWidth = reWidth;
		// imageFixedの場合、画像の幅が画面サイズより大きい時は画面サイズで固定する(中心を固定)
		if (pictureInfo.imageFixed) {
			if (targetWidth > mWidth) {
				targetWidth = mWidth;
			}
		}
		// resizeToWidthの場合、画像高さが画面高さより大きい時は画面高さで固定する
		if (pictureInfo.resizeToWidth) {
			if (targetHeight > dispHeight) {
				targetHeight = dispHeight;
			}
		}
		// テクスチャサイズ(2のべき乗)を求める。低解像度モードでなければ表示サイズより1段階大きくなることがある
		int textureWidth = getTextureSize(targetWidth, !mUseLowReso);
		int textureHeight = getTextureSize(targetHeight, !mUseLowReso);

		// テクスチャに収まらない場合はテクスチャサイズに合わせた縮小率を求める
		int imageWidth = targetWidth;
		int imageHeight = targetHeight;
		double texRatioW = 1.0;
		double texRatioH = 1.0;
		// When the texture is smaller than the target, the image is shrunk again by texture over
		// target; e.g. a targetWidth of 2560 with a 2048 cap gives texRatioW 0.8 and imageWidth
		// 2048.
		if (textureWidth < targetWidth) {
			imageWidth = textureWidth;
			texRatioW = (double) textureWidth / targetWidth;
		}
		if (textureHeight < targetHeight) {
			imageHeight = textureHeight;
			texRatioH = (double) textureHeight / targetHeight;
		}

		double scaleRatioW = ratio * texRatioW;

		Bitmap scaledBitmap;
		try {
			double scaleRatioH = ratio * texRatioH;
			// The bitmap has the power-of-two texture size, and the part the image doesn't cover
			// is left as created.
			scaledBitmap = Bitmap.createBitmap(textureWidth, textureHeight, mUse16bitColor ? Bitmap.Config.RGB_565
					: Bitmap.Config.ARGB_8888);
			Canvas scCanvas = new Canvas(scaledBitmap);

			Resources res = mContext.getResources();
			BitmapDrawable drawable = new BitmapDrawable(res, srcBitmap);

			drawable.setBounds(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

			// 拡大縮小や位置調整が不要な場合は変換を省略する
			boolean scaleRequired = false;
			// The matrix is skipped only when the status bar is not excluded, both scale ratios
			// are 1, and the scaled size already matches the target width and display height.
			if (mExcludeStatusBar || scaleRatioW != 1.0 || scaleRatioH != 1.0 || reWidth != targetWidth
					|| reHeight != dispHeight) {
				scaleRequired = true;
			}

			if (scaleRequired) {
				Matrix matrix = new Matrix();

				if (scaleRatioW != 1.0 || scaleRatioH != 1.0) {
					// Maps source pixels straight to texture pixels, using the display-fit ratio
					// times the texture shrink.
					matrix.setScale((float) scaleRatioW, (float) scaleRatioH);
				}

				float centerDx = 0;
				float centerDy = 0;
				// 画像中心化処理
				if (reWidth > targetWidth) {
					centerDx = (float) (-(reWidth - targetWidth) / 2.0 * texRatioW);
				}
				if (reHeight > dispHeight) {
					centerDy = (float) (-(reHeight - dispHeight) / 2.0 * texRatioH);
				}
				if (centerDx != 0 || centerDy != 0) {
					matrix.postTranslate(centerDx, centerDy);
				}

				scCanvas.concat(matrix);
			}
			drawable.draw(scCanvas);
		} catch (OutOfMemoryError e) {
			return ErrorStatus.OUT_OF_MEMORY;
		} finally {
			// The source bitmap is recycled both on success and on OutOfMemoryError, so only
			// scaledBitmap outlives this call.
			srcBitmap.recycle();
			System.gc();
		}
		// The target sizes are the drawn area in screen pixels, and the image sizes are the part
		// of that area that fits in the texture.
		pictureInfo.bitmap = scaledBitmap;
		pictureInfo.targetWidth = targetWidth;
		pictureInfo.targetHeight = targetHeight;
		pictureInfo.imageWidth = imageWidth;
		pictureInfo.imageHeight = imageHeight;

		return null;
	}

	/**
	 * 最大テクスチャサイズを取得する プレビュー中はプレビュー用の最大テクスチャサイズを返す。
	 *
	 * @return int 最大テクスチャサイズ
	 */
	private int getMaximumTextureSize() {
		return mPreview ? PREVIEW_TEXTURE_SIZE : MAXIMUM_TEXTURE_SIZE;
	}

	/**
	 * 読み込みもしくはテクスチャ作成に失敗した時にエラーメッセージを出した ビットマップを生成する
	 *
	 * @param pictureInfo pictureInfo
	 * @param cause 原因
	 * @return Bitmap bitmap
	 */
	private Bitmap createErrorBitmap(PictureInfo pictureInfo, ErrorStatus cause) {
		// The error bitmap covers the full screen height, status bar included, is rounded up to
		// powers of two with oversampling, and is always 16-bit.
		int screenWidth = getTextureSize(mWidth, true);
		int screenHeight = getTextureSize(mHeight, true);
		Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.RGB_565);
		drawErrorMessage(bitmap, cause);
		pictureInfo.bitmap = bitmap;
		pictureInfo.imageWidth = mWidth;
		pictureInfo.imageHeight = mHeight;
		pictureInfo.targetWidth = pictureInfo.imageWidth;
		pictureInfo.targetHeight = pictureInfo.imageHeight;
		return bitmap;
	}

	/**
	 * 指定サイズ以上の最小の2のべき乗のテクスチャサイズ(最大テクスチャサイズまで)を返す
	 *
	 * @param p 指定サイズ
	 * @param oversampling この値がtrueの時指定サイズよりも1段階大きくなることがある
	 * @return テクスチャサイズ
	 */
	private int getTextureSize(int p, boolean oversampling) {
		// Doubles from 1 up to the first power of two that is at least p, stopping at the cap;
		// without oversampling it steps back one power when the result overshoots p. E.g. p=720
		// gives 1024 with oversampling and 512 without, p=3000 gives 2048 either way, and p of 1
		// or less gives 1.
		int max = getMaximumTextureSize();

		int texSize = 1;
		while (texSize < max) {
			if (p <= texSize) {
				break;
			}
			texSize *= 2;
		}

		if (texSize > 1 && !oversampling) {
			if (texSize > p) {
				texSize /= 2;
			}
		}

		return texSize;
	}
}
