/*
 * Decodes image files into bitmaps for display, with optional down-sampling, rotation and
 * memory-saving pixel formats, and writes bitmaps out as PNG. The decoders return a BitmapResult
 * that carries either the bitmap or an ErrorStatus, and createErrorBitmap renders such a status as
 * white text on black. Rotation angles come from MediaStore or EXIF in degrees. getSampleSize
 * turns the image size and a target size into the decode factor that readBitmap uses.
 * SingleImageProcessor decodes thumbnails on an AsyncTask and tags each ImageView with its file
 * path, so late results for a reused view are dropped.
 */
package com.belnebex.imglivewp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;

import com.belnebex.imglivewp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class ImageUtils {
    
    private static final String TAG = "wpc-image-util";
    
    private ImageUtils() {
    	
    }
    
    /**
     * The caller keeps ownership of the bitmap, which is neither recycled nor modified here.
     */
    public static boolean writeBitmap(File dst, Bitmap bitmap) {
        boolean result = false;
        OutputStream os = null;
        
        try {
            try {
                os = new BufferedOutputStream(new FileOutputStream(dst));
                
                // PNG is lossless, so the quality argument of 100 has no effect. The result
                // is false when compress fails or when the close that flushes the file fails.
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            catch (FileNotFoundException e) {
                // A target that cannot be opened for writing yields false rather than an
                // exception.
                result = false;
            }
        }
        finally {
            if (os != null)
                try {
                    os.close();
                }
                catch (IOException e) {
                    result = false;
                }
        }
        
        return result;
    }
    
    private static Bitmap getBitmap(InputStream is, boolean rgb565) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	
    	// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving memory. The decoder
    	// returns null for data it cannot decode.
    	opts.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    	
    	return BitmapFactory.decodeStream(is, null, opts);
    }
    
    private static Bitmap getResizedBitmap(InputStream is, int sampleSize, boolean rgb565) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
    	
        // A factor of 4 decodes a 4000x3000 image as 1000x750. The decoder rounds other values
        // down to a power of two.
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        
        return BitmapFactory.decodeStream(is, null, opts);
    }    
    
	/**
	 * Recycles src, so callers must only use the returned bitmap. If createBitmap runs out of
	 * memory, the error propagates before src is recycled.
	 */
	private static Bitmap rotateImage(Bitmap src, int angle) throws OutOfMemoryError{    
	    Matrix mtx = new Matrix();
	    mtx.postRotate(angle);
	
	    Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, false);
	    src.recycle();
	    System.gc();
	    
	    return result;
	}
	
	/**
	 * Rounds down to a multiple of 90 in 0..270 for inputs from -360 upward. For example, -90
	 * becomes 270 and 100 becomes 90.
	 */
	private static int normalizeOrientation(int orientation) {
		if (orientation < 0)
			orientation += 360;
		
		orientation %= 360;
		orientation -= orientation % 90;
		
		return orientation;
	}
	
    public static Point getImageSize(File src) throws FileNotFoundException, IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        
        InputStream is = null;
        
        try {
        	is = new BufferedInputStream(new FileInputStream(src));
    	    
        	BitmapFactory.decodeStream(is, null, opts);
        }
        finally {
        	// The stream is closed even if decoding throws. FileNotFoundException from opening the
        	// file reaches the caller.
        	if (is != null)
        		is.close();
        }
        
        return new Point(opts.outWidth, opts.outHeight);
    }
	
	public enum ErrorStatus {
		NOT_FOUND, NOT_SELECTED, OUT_OF_MEMORY, ILLEGAL_IMAGE
	}
	
	/**
	 * Holds either a decoded bitmap with a null status, or a failure status with a null bitmap.
	 * The read methods only use the bitmap constructor for non-null bitmaps.
	 */
	public static class BitmapResult {
		
		public Bitmap bitmap;
		public ErrorStatus errorStatus;
		
		public BitmapResult(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.errorStatus = null;
		}
		
		public BitmapResult(ErrorStatus errorStatus) {
			this.bitmap = null;
			this.errorStatus = errorStatus;
		}
	}	
	
	public static Bitmap createErrorBitmap(Context ctx, int width, int height, ErrorStatus errorStatus, String filePath) {
		
		Bitmap errBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		int titleRsrcId = 0;
		String message = null;
		
		// A null status means no specific failure was recorded, so a generic internal error text
		// is shown.
		if (errorStatus == null) {
			titleRsrcId = R.string.msg_err_internal;
			message = ctx.getString(R.string.msg_err_internal_smry);
		}
		else {
			switch (errorStatus) {
			case OUT_OF_MEMORY:
				titleRsrcId = R.string.msg_err_out_of_memory;
				message = ctx.getString(R.string.msg_err_out_of_memory_smry);
				break;
				
			case NOT_FOUND:
				titleRsrcId = R.string.msg_err_not_found;
				message = ctx.getString(R.string.msg_err_not_found_smry, filePath);
				break;
				
			case ILLEGAL_IMAGE:
				titleRsrcId = R.string.msg_err_illegal_image;
				message = ctx.getString(R.string.msg_err_illegal_image_smry);
				break;
				
			case NOT_SELECTED:
				titleRsrcId = R.string.msg_err_not_selected;
				message = ctx.getString(R.string.msg_err_not_selected_smry);
				break;
			}
		}
		
		Canvas canvas = new Canvas(errBitmap);
		Paint titlePaint = new Paint();
        TextPaint messagePaint = new TextPaint();
        
        titlePaint.setColor(Color.WHITE);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(ctx.getResources().getDimension(R.dimen.error_msg_text_size));

        messagePaint.setColor(Color.WHITE);
        messagePaint.setAntiAlias(true);
        messagePaint.setTextAlign(Paint.Align.LEFT);
        messagePaint.setTextSize(ctx.getResources().getDimension(R.dimen.error_smry_text_size));
        
        float titlePosX = 0f;
        // height / 2 is integer division. With height 800 and a 40 px title, the baseline is (400
        // - 40) / 2 = 180.
        float titlePosY = (height / 2 - titlePaint.getTextSize()) / 2f;
        
        canvas.drawColor(Color.BLACK);
        canvas.drawText(ctx.getString(titleRsrcId), titlePosX, titlePosY, titlePaint);
       
        // Wraps the message to the bitmap width, with normal line spacing plus 1 px and font
        // padding included.
        StaticLayout sl = new StaticLayout(message, messagePaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
        
        // StaticLayout draws from the canvas origin, so the origin moves to 4 px below the title.
        // In the example above, that is 180 + 40 + 4 = 224.
        canvas.translate(0, titlePosY + titlePaint.getTextSize() + 4);
        sl.draw(canvas);
		
        return errBitmap;
	}
	
    /**
     * Decodes at full size with no rotation. Undecodable data gives ILLEGAL_IMAGE, a missing file
     * NOT_FOUND, and OutOfMemoryError OUT_OF_MEMORY. Close errors are ignored.
     */
    public static BitmapResult readDirectBitmap(File src, boolean rgb565) {
    	
        InputStream is = null;
        
        try {
            try {
            	is = new BufferedInputStream(new FileInputStream(src));
            	
            	Bitmap bitmap = getBitmap(is, rgb565);
            	
            	if (bitmap == null)
            		return new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
            	
            	return new BitmapResult(bitmap);
            }
            catch (FileNotFoundException e) {
            	return new BitmapResult(ErrorStatus.NOT_FOUND);
            }
            catch (OutOfMemoryError e) {
            	return new BitmapResult(ErrorStatus.OUT_OF_MEMORY);        	
            }
        }
    	finally {
    		if (is != null) {
    			try {
    				is.close();
    			}
    			catch (IOException ie) {
    			}
    		}
    	}
    }
    
    public static int getSampleSize(Point size, Point maxSize, boolean usePortrait, int orientation) {

    	int x = size.x;
    	int y = size.y;
    	
    	// Quarter-turn orientations swap the sides, so the size is compared as it will be
    	// displayed.
    	if (orientation != 0 && orientation != 180) {
    		x = size.y;
    		y = size.x;
    	}
    	
    	// The division truncates. A 3000x4000 image with orientation 90 gives x = 4000; with
    	// maxSize.x = 1080 the result is 3. Results below 2, including 0 for small images, make
    	// readBitmap decode at full size.
    	if (usePortrait)
            return (int)((float)x / maxSize.x);
    	else
            return (int)((float)y / maxSize.y);
    }
    
    public static BitmapResult readBitmap(File src, int sampleSize, boolean rgb565, int orientation) {
    	
        InputStream is = null;
        
        try {
            try {
            	is = new BufferedInputStream(new FileInputStream(src));
            	
            	Bitmap bitmap;
            	
            	// Rotation happens after sampling, so it works on the smaller bitmap. An
            	// OutOfMemoryError from rotateImage is also caught below as OUT_OF_MEMORY.
            	if (sampleSize >= 2)
            		bitmap = getResizedBitmap(is, sampleSize, rgb565);
                else
                	bitmap = getBitmap(is, rgb565);
            	
            	if (bitmap == null)
            		return new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
            	
            	if (orientation != 0)
            		bitmap = rotateImage(bitmap, orientation);
            	
            	return new BitmapResult(bitmap);
            }
            catch (FileNotFoundException e) {
            	return new BitmapResult(ErrorStatus.NOT_FOUND);
            }
            catch (OutOfMemoryError e) {
            	return new BitmapResult(ErrorStatus.OUT_OF_MEMORY);        	
            }
        }
    	finally {
    		if (is != null) {
    			try {
    				is.close();
    			}
    			catch (IOException ie) {
    			}
    		}
    	}
    }
	
	/**
	 * Reads the MediaStore orientation column for the image. An invalid uri, an SQLite error, an
	 * empty result or an unreadable value all leave 0.
	 */
	public static int getOrientation(Context ctx, Uri imageUri) {

		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = MediaStore.Images.Media.query(contentResolver, imageUri, new String[] { MediaStore.Images.Media.ORIENTATION }, null, null);
		}
		catch (IllegalArgumentException e) {
		}
		catch (SQLiteException e) {
		}

		int orientation = 0;

		if (cursor != null) {
			
			if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
				try {
					orientation = cursor.getInt(0);
				}
				catch (Exception e) {
				}
			}

			// The cursor is closed whenever the query returned one.
			cursor.close();
		}
		
		return normalizeOrientation(orientation);
	}
    
	/**
	 * Reads the bounds first, then opens the file again for the real decode. Any I/O failure
	 * returns null. thumbnailSize must be positive, because 0 throws ArithmeticException, which is
	 * not caught.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String imageFile, int thumbnailSize) {
		
		File f = new File(imageFile);
		Point imageSize;
		BufferedInputStream is = null;
		
		try {
			imageSize = getImageSize(f);
			
			is = new BufferedInputStream(new FileInputStream(f));
			
			// The smaller ratio keeps both sides at or above thumbnailSize. For 4000x3000 and 200,
			// min(20, 15) = 15, which the decoder rounds down to 8, giving 500x375.
			int sampleSize = Math.min(imageSize.x / thumbnailSize, imageSize.y / thumbnailSize);
			
			return getResizedBitmap(is, sampleSize, true);
		}
		catch (FileNotFoundException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
		finally {
			if (is != null)
				try {
					is.close();
				}
				catch (IOException e) {
				}
		}
	}
	
	/**
	 * Loads one thumbnail per call into an ImageView without blocking the UI thread.
	 */
	public static class SingleImageProcessor {
		
		public void loadBitmap(File f, int orientation, ImageView iv, int thumbnailSize) {
			
			String filePath = f.getAbsolutePath();
			
	        // The tag is later compared with the task's path. Clearing the image stops the view
	        // from showing its previous picture while the new one loads.
	        iv.setTag(filePath);
	        
	        iv.setImageBitmap(null);
	        
			new SingleBitmapWorkerTask(iv, filePath, orientation, thumbnailSize).execute();
		}    
		
	    private class SingleBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
	    	
	        /**
	         * A weak reference lets the view be collected while the task is still running.
	         */
	        private final WeakReference<ImageView> mIvRef;
	        private final String mFilePath;
	        private final int mOrientation;
	        private final int mThumbnailSize;
	        
	        public SingleBitmapWorkerTask(ImageView iv, String filePath, int orientation, int thumbnailSize) {
	            mIvRef = new WeakReference<ImageView>(iv);
	            mFilePath = filePath;
	            mOrientation = orientation;
	            mThumbnailSize = thumbnailSize;
	        }

	        @Override
			protected Bitmap doInBackground(Void ... params) {
				
				// Runs on a worker thread. The result is null when the file is missing or
				// unreadable.
				Bitmap bitmap = decodeSampledBitmapFromFile(mFilePath, mThumbnailSize);
				
		        if (bitmap != null && mOrientation != 0)
		        	bitmap = rotateImage(bitmap, mOrientation);
		        
		        return bitmap;
			}	
			        
	        @Override
			protected void onPostExecute(Bitmap bitmap) {
	            if (isCancelled())
	                return;
	            
	            final ImageView iv = mIvRef.get();
	            
	            // Skip if the view has been reused for another file
	            if (bitmap != null && iv != null && mFilePath.equals(iv.getTag()))
	                iv.setImageBitmap(bitmap);
			}
	    }
	}	
	
    /**
     * Prefers an EXTRA_STREAM extra over the intent's data uri. Returns null when neither is
     * present. data itself must not be null.
     */
    public static Uri getImageUriFromIntent(Intent data) {
    	Uri srcUri = null;
    	
    	Bundle bundle = data.getExtras();
    	
    	if (bundle != null) {
    		srcUri = (Uri)bundle.get(Intent.EXTRA_STREAM);
    	}
    	
    	if (srcUri == null)
    		srcUri = data.getData();
    	
    	return srcUri;
    }
    
    /**
     * Returns a new Point and leaves the argument unchanged.
     */
    public static Point swapXY(Point point) {
    	return new Point(point.y, point.x);
    }
    
    /**
     * Maps the three EXIF rotation tags to degrees. Any other value, including mirrored
     * orientations or no tag, and any read error give 0.
     */
    public static int getOrientationFromExif(File imageFile) {
    	int orientation = 0;
    	
    	try {
			ExifInterface ei = new ExifInterface(imageFile.getAbsolutePath());
			int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
				
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
				
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		} catch (IOException e) {
		}
    	
    	return orientation;
    }
    
    /**
     * True for quarter turns, which swap an image's width and height.
     */
    public static boolean isOrientationLandscape(int orientation) {
    	return orientation == 90 || orientation == 270;
    }
}
