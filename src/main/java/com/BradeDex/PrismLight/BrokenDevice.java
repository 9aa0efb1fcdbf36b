package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws a destruction overlay over its tile and otherwise uses the base prism behaviour.
 */
public final class BrokenDevice extends GameDevice {
	private static Bitmap brokenBitmap;

	public BrokenDevice(Context context, Direction orientation) {
		super(context, orientation);

		// Create destruction bitmap, if necessary
		if (brokenBitmap == null) {
			brokenBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.broken,
					Bitmap.Config.ARGB_8888, null, null);
		}
	}

	@Override
	public final boolean drawOverlay(Canvas canvas, RectF tileRect) {
		// Draw destruction if bitmap is still valid
		if (brokenBitmap != null && !brokenBitmap.isRecycled()) {
			canvas.drawBitmap(brokenBitmap, null, tileRect, null);
		}

		// Does not request future draw calls
		return false;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		BrokenDevice copy = new BrokenDevice(context, rotation);

		// Copy relevant properties
		copy.powered = powered;

		return copy;
	}

	@Override
	public final void release() {
		if (brokenBitmap != null) {
			brokenBitmap.recycle();
			brokenBitmap = null;
		}
	}
}
