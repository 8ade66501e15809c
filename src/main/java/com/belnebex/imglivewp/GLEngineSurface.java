/*
 * Holds an EGL display, context and window surface for a SurfaceHolder, and draws one textured
 * quad of a picture with the GL10 fixed-function API. setSurface is the entry point. Its first
 * call initializes the display. Each call then destroys any old context and surface and builds new
 * ones for the given holder and size. loadTexture uploads a bitmap into a new texture. draw clears
 * to the picture's border colour, sizes the quad to the target, samples a horizontal slice of the
 * texture chosen by xOffset, and swaps buffers. mGl10 is null whenever no usable context exists,
 * and each GL method returns early in that case.
 */
package com.belnebex.imglivewp;

import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLEngineSurface {

	private EGL10 mEgl;
	private EGLContext mEglContext = null;
	private EGLDisplay mEglDisplay = null;
	private EGLSurface mEglSurface = null;
	private EGLConfig mEglConfig = null;
	protected GL10 mGl10 = null;
	
	/**
	 * Window size set by setSurface, used as the viewport and compared against the picture's
	 * target size.
	 */
	private int mWindowWidth = -1;
	private int mWindowHeight = -1;
	/**
	 * Texture id last bound by draw; reset to -1 for a new context so the first draw rebinds and
	 * rebuilds the vertices.
	 */
	private int mPreviousTextureId = -1;
	private SurfaceHolder mHolder;

	public GLEngineSurface(SurfaceHolder surfaceHolder) {
		mHolder = surfaceHolder;
	}
	
	public boolean setSurface(SurfaceHolder surfaceHolder, int windowWidth, int windowHeight, boolean use16bitColor) {
		mWindowWidth = windowWidth;
		mWindowHeight = windowHeight;
		mHolder = surfaceHolder;
		// If initializeGL fails, mEgl is null and the result is false with no context;
		// destroyGLContext always returns true, so a context and surface are always rebuilt for
		// the new holder.
		return (mEgl == null ? initializeGL() : destroyGLContext()) &&
				(mEgl == null || initializeGLContext(use16bitColor));
	}
	
	private boolean initializeGL() {
		// OpenGL 初期化
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
			// Nulling mEgl makes the next setSurface retry initialization.
			mEgl = null;
			mEglDisplay = null;
			return false;
		}
	
		// The array receives the EGL major and minor version; its initial values are overwritten.
		if (!mEgl.eglInitialize(mEglDisplay, new int[] { -1, -1 })) {
			mEgl = null;
			mEglDisplay = null;
			return false;
		}
		return true;
	}
	
	private boolean initializeGLContext(boolean use16bitColor) {
		mEglConfig = chooseConfig(use16bitColor);
	
		// Create an OpenGL | ES context
		if (mEglConfig == null) {
			return false;
		}
		
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		if (mEglContext == EGL10.EGL_NO_CONTEXT) {
			return false;
		}

		// Unbinds whatever is current on this thread before the window surface is created.
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		
		// Create Window Surface
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mHolder, null);
		if (mEglSurface == EGL10.EGL_NO_SURFACE) {
			return false;
		}

		// The GL object is taken before binding and cleared again if binding fails, so the draw
		// and texture methods keep skipping.
		mGl10 = (GL10) mEglContext.getGL();
		
		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
			mGl10 = null;
			return false;
		}
		
		mPreviousTextureId = -1;
		
		return true;
	}
	
	private EGLConfig chooseConfig(boolean use16bitColor) {
		int specRedSize;
		int specGreenSize;
		int specBlueSize;
		int specAlphaSize = 0;
		int specDepthSize = 0;
		int specStencilSize = 0;
		// These are minimum sizes passed to eglChooseConfig; for 16-bit, 4/4/4 admits both RGB565
		// and RGB444 configs.
		if (use16bitColor) {
			specRedSize = 4;
			specGreenSize = 4;
			specBlueSize = 4;
		} else {
			specRedSize = 8;
			specGreenSize = 8;
			specBlueSize = 8;
		}
		int redSize = specRedSize;
		int greenSize = specGreenSize;
		int blueSize = specBlueSize;
		// The target used for scoring is 5/6/5 for 16-bit and equals the 8/8/8 minimum otherwise.
		if (use16bitColor) {
			redSize = 5;
			greenSize = 6;
			blueSize = 5;
		}

		int[] configSpec = new int[] {
			EGL10.EGL_RED_SIZE, specRedSize,
			EGL10.EGL_GREEN_SIZE, specGreenSize,
			EGL10.EGL_BLUE_SIZE, specBlueSize,
			EGL10.EGL_ALPHA_SIZE, specAlphaSize,
			EGL10.EGL_DEPTH_SIZE, specDepthSize,
			EGL10.EGL_STENCIL_SIZE, specStencilSize,
			EGL10.EGL_NONE
		};

		// No error checking performed, minimum required code to elucidate logic
		int[] numConfigsBuf = new int[1];
		// With a null array this call only counts the matching configs.
		mEgl.eglChooseConfig(mEglDisplay, configSpec, null, 0, numConfigsBuf);
		final int numberOfConfigs = numConfigsBuf[0];

		if (numberOfConfigs <= 0) {
			return chooseDefaultConfig();
		}

		final EGLConfig[] configs = new EGLConfig[numberOfConfigs];
		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, numberOfConfigs,
				numConfigsBuf);

		EGLConfig closestConfig = null;
		int closestDistance = 100000;
		for (final EGLConfig config : configs) {
			final int d = findConfigAttrib(config, EGL10.EGL_DEPTH_SIZE, 0);
			final int s = findConfigAttrib(config, EGL10.EGL_STENCIL_SIZE, 0);
			final int a = findConfigAttrib(config, EGL10.EGL_ALPHA_SIZE, 0);
			final int r = findConfigAttrib(config, EGL10.EGL_RED_SIZE, 0);
			final int g = findConfigAttrib(config, EGL10.EGL_GREEN_SIZE, 0);
			final int b = findConfigAttrib(config, EGL10.EGL_BLUE_SIZE, 0);
			// Colour mismatch is weighted by 100, then extra depth, stencil and alpha bits are
			// added. For a 5/6/5 target, RGB565 with depth 16 scores 16, while RGB888 with depth 0
			// scores (3+2+3)*100 = 800. Strict < keeps the first of tied configs.
			int distance = (Math.abs(r - redSize) + Math.abs(g - greenSize) + Math
					.abs(b - blueSize)) * 100;
			distance += d + s + a;
			if (distance < closestDistance) {
				closestDistance = distance;
				closestConfig = config;
			}
		}

		// Falls back when no config scored below the starting value of 100000.
		if (closestConfig == null) {
			closestConfig = chooseDefaultConfig();
		}

		return closestConfig;
	}
	
	/**
	 * An empty attribute list matches any config and the first one is returned; if none is
	 * written, configs[0] stays null, and initializeGLContext treats null as failure.
	 */
	private EGLConfig chooseDefaultConfig() {
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] configSpec = new int[] { EGL10.EGL_NONE };
		final int[] numConfigsBuf = new int[1];
		if (!mEgl.eglChooseConfig(mEglDisplay, configSpec, configs,
				configs.length, numConfigsBuf)) {
			return null;
		}
		return configs[0];
	}

	private int findConfigAttrib(EGLConfig config, int attribute,
			int defaultValue) {
		final int[] value = new int[1];
		// A failed query returns defaultValue, so it counts as 0 in the distance.
		if (mEgl.eglGetConfigAttrib(mEglDisplay, config, attribute, value)) {
			return value[0];
		}
		return defaultValue;
	}

	/**
	 * Unbinds before destroying the surface and context, and always returns true so setSurface
	 * goes on to recreate them.
	 */
	private boolean destroyGLContext() {
		if (mEglSurface != null) {
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}

		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
		mGl10 = null;
		return true;
	}

	public void dispose() {
		destroyGLContext();
		if (mEglDisplay != null) {
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
	}
	
	public boolean loadTexture(ImgLiveWpRenderer.PictureInfo pictureInfo) {
		if (mGl10 == null) return false;
		
		final int textureWidth = pictureInfo.bitmap.getWidth();
		final int textureHeight = pictureInfo.bitmap.getHeight();

		// Texture size is taken from the bitmap, which may be larger than the image area that draw
		// samples.
		pictureInfo.textureWidth = textureWidth;
		pictureInfo.textureHeight = textureHeight;
		final int[] textureIDBuffer = new int[1];
		
		// Texturing is enabled only around the upload; draw enables it again for its own draw
		// call.
		mGl10.glEnable(GL10.GL_TEXTURE_2D);
		
		mGl10.glGenTextures(1, textureIDBuffer, 0);
		mGl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIDBuffer[0]);

		// Uploads mip level 0 in the bitmap's own format; no mipmaps are built, which matches the
		// linear minifying filter.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pictureInfo.bitmap, 0);

		mGl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		mGl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		mGl10.glDisable(GL10.GL_TEXTURE_2D);

		// The new id array replaces pictureInfo.textureId, and deleteTexture acts on whichever
		// array is current.
		pictureInfo.textureId = textureIDBuffer;
		pictureInfo.vertexFbInitialized = false;
		
		return true;
	}
	
	public void deleteTexture(ImgLiveWpRenderer.PictureInfo pictureInfo) {
		if (mGl10 == null) return;

		mGl10.glDeleteTextures(1, pictureInfo.textureId, 0);
		System.gc();
	}
	
	public void drawBlack() {
		if (mGl10 == null) return;
		
		mGl10.glViewport(0, 0, mWindowWidth, mWindowHeight);

		// clear back ground
		mGl10.glClearColor(0f, 0f, 0f, 1f);
		mGl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		// Presents the cleared frame.
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}
	
	public void draw(ImgLiveWpRenderer.PictureInfo pictureInfo, float xOffset, boolean excludeStatusBar, int statusBarHeight) {
		if (mGl10 == null) return;
		
		mGl10.glViewport(0, 0, mWindowWidth, mWindowHeight);

		// clear back ground
		float cr = (float) ((pictureInfo.borderColor >> 16) & 0xFF) / 255f;
		float cg = (float) ((pictureInfo.borderColor >> 8) & 0xFF) / 255f;
		float cb = (float) (pictureInfo.borderColor & 0xFF) / 255f;
		mGl10.glClearColor(cr, cg, cb, 1f);
		mGl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		// Rebinds only when the id changes; a new texture also forces the vertices to be rebuilt,
		// since its target size may differ.
		if (mPreviousTextureId != pictureInfo.textureId[0]) {
			mGl10.glBindTexture(GL10.GL_TEXTURE_2D, pictureInfo.textureId[0]);
			pictureInfo.vertexFbInitialized = false;
			mPreviousTextureId = pictureInfo.textureId[0];
		}
		
		if (!pictureInfo.vertexFbInitialized) {
	
			// The quad spans clip coordinates -1..1; a dimension whose target fits the window is
			// shrunk and centred, e.g. width 540 on a 1080 window gives x from -0.5 to 0.5.
			float widthRatio = 1f;
			float heightRatio = 1f;
			float top = 1f;
			float bottom = -1f;
			if (pictureInfo.targetWidth <= mWindowWidth) {
				widthRatio = (float)pictureInfo.targetWidth / mWindowWidth;
			}
			if (pictureInfo.targetHeight < mWindowHeight) {
				heightRatio = (float)pictureInfo.targetHeight / mWindowHeight;
				// With the status bar excluded, both edges move down by statusBarHeight /
				// windowHeight in clip units.
				if (excludeStatusBar) {
					final float statusBarRatio = (float)statusBarHeight / mWindowHeight;
					top = heightRatio - statusBarRatio;
					bottom = -heightRatio - statusBarRatio;
				} else {
					top = heightRatio;
					bottom = -heightRatio;
				}
			}
	
			// Order is top-left, bottom-left, top-right, bottom-right, drawn as a two-triangle
			// strip; tcfb must keep the same corner order.
			final float[] vfb = new float[] {
				-widthRatio, top, 0,
				-widthRatio, bottom, 0,
				widthRatio, top, 0,
				widthRatio, bottom, 0
			};
			// Resetting the position after put lets GL read from the first element.
			pictureInfo.vertexFb.position(0);
			pictureInfo.vertexFb.put(vfb);
			// 位置リセット
			pictureInfo.vertexFb.position(0);
			pictureInfo.vertexFbInitialized = true;
		}
		
		// テクスチャ描画部分の開始 左上隅と右下隅の点の位置を計算する
		float tcLeft = 0f, tcTop = 0f, tcRight, tcBottom;
		
		// Samples only the image rows inside the texture, e.g. an 800-high image in a 1024 texture
		// gives 0.78125.
		tcBottom = (float) pictureInfo.imageHeight/ (float) pictureInfo.textureHeight;
		
		// A picture no wider than the window cannot scroll, so xOffset is ignored.
		if (pictureInfo.targetWidth <= mWindowWidth) {
			xOffset = 0f;
		}
		
		if (pictureInfo.targetWidth >= mWindowWidth) {
			final float textureRatio = (float)pictureInfo.imageWidth / (float)pictureInfo.textureWidth;
			final float scrollRatio = (float)mWindowWidth / (float)pictureInfo.targetWidth;
			// Scroll window example: a 1000-wide image in a 1024 texture gives textureRatio
			// ~0.977. A target of 2160 on a 1080 window gives scrollRatio 0.5, so xOffset 1
			// samples 0.488..0.977, the right half.
			tcLeft = xOffset * (textureRatio * (1 - scrollRatio));
			tcRight = tcLeft + scrollRatio * textureRatio;
		} else {
			// A narrower target shows the whole image width, centred by the vertex coordinates.
			tcRight = (float)pictureInfo.imageWidth / (float)pictureInfo.textureWidth;
		}
		
		final float[] tcfb = new float[] {
			tcLeft, tcTop, //x,y
			tcLeft, tcBottom, //x,y
			tcRight, tcTop,
			tcRight, tcBottom,
		};

		pictureInfo.texCoordFb.position(0);
		pictureInfo.texCoordFb.put(tcfb);
		pictureInfo.texCoordFb.position(0);
		
		// Client arrays and texturing are enabled only for this draw call and disabled afterwards.
		mGl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		mGl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		mGl10.glVertexPointer(3, GL10.GL_FLOAT, 0, pictureInfo.vertexFb);
        mGl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pictureInfo.texCoordFb);
        
        mGl10.glEnable(GL10.GL_TEXTURE_2D);

		mGl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		mGl10.glDisable(GL10.GL_TEXTURE_2D);
        
        mGl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        mGl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}
	
}
