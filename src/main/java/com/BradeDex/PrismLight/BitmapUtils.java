package com.BradeDex.PrismLight;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Utility class for <code>Bitmap</code>s and related functions.
 */
public final class BitmapUtils {
	/**
	 * Safely creates a <code>Bitmap</code> with minimum down-sampling as
	 * needed.
	 * 
	 * @param width
	 *            The desired <code>Bitmap</code>'s width.
	 * @param height
	 *            The desired <code>Bitmap</code>'s height.
	 * @param config
	 *            The desired color configuration of the <code>Bitmap</code>.
	 * @param sampleSize
	 *            A pass-by-ref integer array to retrieve the sample size.
	 * @return The <code>Bitmap</code> if it was created successfully. null
	 *         otherwise.
	 */
	public static Bitmap createBitmapWithDownsample(int width, int height,
	                                                Bitmap.Config config,
	                                                int[] sampleSize) {
		// An empty array has no slot to report the sample size through, so nothing is allocated.
		if (sampleSize.length <= 0)
			return null;
		
		Bitmap result = null;
		
		// Every attempt starts at full size; each OutOfMemoryError raises the divisor by one, e.g.
		// 1000x600 retries at 500x300, then 333x200.
		sampleSize[0] = 1;
		// Stops once the divisor reaches either dimension, so the bitmap never shrinks below one
		// pixel per side; if that happens first, null is returned.
		while (result == null && sampleSize[0] < width && sampleSize[0] < height) {
			try {
				result = Bitmap.createBitmap(width / sampleSize[0],
				                             height / sampleSize[0], config);
			} catch (OutOfMemoryError e) {
				sampleSize[0]++;
			}
		}
		
		return result;
	}
	
	/**
	 * Safely decodes a resource as a <code>Bitmap</code> with minimum
	 * down-sampling as needed. The down-sampling can be controlled with the
	 * resulting bitmaps maximum width and height. Even with specified maximum
	 * bounds, the down-sampling can increase further if memory is low.
	 * 
	 * @param res
	 *            The <code>Resources</code> instance used to decode the
	 *            resource.
	 * @param id
	 *            The id of the resource to decode into a <code>Bitmap</code>.
	 * @param config
	 *            The desired color configuration of the <code>Bitmap</code>.
	 * @param maxWidth
	 *            The maximum width of the resulting <code>Bitmap</code>.
	 * @param maxHeight
	 *            The maximum height of the resulting <code>Bitmap</code>.
	 * @return The decoded <code>Bitmap</code>.
	 */
	public static Bitmap decodeResourceScaled(Resources res, int id,
	                                          Bitmap.Config config, Float maxWidth,
	                                          Float maxHeight) {
		// Two passes: a bounds-only decode reads the image size without allocating pixels, then
		// the real decode uses the chosen sample size.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inSampleSize = 1;
		options.inDither = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		
		// Must be cleared before the real decode, or decodeResource keeps returning no bitmap.
		options.inJustDecodeBounds = false;
		int width = options.outWidth;
		int height = options.outHeight;
		
		// Steps the sample size up by one until the scaled width fits, e.g. 1000 wide with
		// maxWidth 300 stops at 4 (250).
		if (maxWidth != null) {
			while (width / options.inSampleSize > maxWidth.intValue())
				options.inSampleSize++;
		}
		
		// Continues from whatever the width pass chose, so the final sample size satisfies both
		// limits.
		if (maxHeight != null) {
			while (height / options.inSampleSize > maxHeight.intValue())
				options.inSampleSize++;
		}
		
		Bitmap result = null;
		boolean memoryError = false;
		
		// Loops until a bitmap is returned, increasing the sample size after each
		// OutOfMemoryError; a null return without an error repeats with the same options.
		do {
			try {
				result = BitmapFactory.decodeResource(res, id, options);
			} catch (OutOfMemoryError e) {
				memoryError = true;
				options.inSampleSize++;
			}
		} while (result == null);
		
		// Logged only when memory forced extra down-sampling beyond the requested bounds.
		if (memoryError)
			Log.e("Laser", "OutOfMemoryError occurred\n\tReverted to sample "
					+ "size of " + options.inSampleSize);
		return result;
	}
	
	/**
	 * Creates the <code>Matrix</code> to scale the bitmap to fit the specified
	 * boundaries.
	 * 
	 * @param bmpWidth
	 *            The bitmap's width.
	 * @param bmpHeight
	 *            The bitmap's height.
	 * @param objWidth
	 *            The width to fit the bitmap.
	 * @param objHeight
	 *            The height to fit the bitmap.
	 * @param center
	 *            If center is set, the bitmap is centered within its bounds.
	 * @return A new <code>Matrix</code> object.
	 */
	public static Matrix createFitMatrix(int bmpWidth, int bmpHeight,
	                                     int objWidth, int objHeight,
	                                     boolean center) {
		// Uses the smaller of the two scale factors for both axes so the bitmap keeps its aspect
		// ratio and fits wholly inside the bounds.
		final Matrix result = new Matrix();
		float scaleX = (float) objWidth / bmpWidth;
		float scaleY = (float) objHeight / bmpHeight;
		float dx = 0;
		float dy = 0;
		
		// The spare space on the unconstrained axis is split evenly, e.g. a 100x100 bitmap in
		// 300x200 scales by 2 and gets dx = (300 - 200) / 2 = 50.
		if (scaleY < scaleX) {
			dx = (objWidth - bmpWidth * scaleY) / 2.0f;
			scaleX = scaleY;
		} else if (scaleX < scaleY) {
			dy = (objHeight - bmpHeight * scaleX) / 2.0f;
			scaleY = scaleX;
		}
		
		result.setScale(scaleX, scaleY);
		// With equal scale factors both offsets stay zero and no translation is added.
		if (center && (dx > 0 || dy > 0))
			result.postTranslate(dx, dy);
		
		return result;
	}
}
