package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A device that absorbs every prism. Its static bitmaps are shared by all instances.
 */
public final class BlackHoleDevice extends GameDevice {
	private static Bitmap holeBitmap;

	private static Bitmap accentBitmap;

	private static float spinSpeed = 1f;

	private static float accentSpeed = 0.33f;

	private boolean spinning;

	private float holeAngle;

	private float accentAngle;

	private Matrix transform;

	public BlackHoleDevice(Context context, Direction orientation) {
		super(context, orientation);

		// Create the bitmaps, if necessary
		if (holeBitmap == null) {
			holeBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.black_hole,
					Bitmap.Config.ARGB_8888, null, null);
			accentBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.black_hole_accents,
					Bitmap.Config.ARGB_8888, null, null);
		}

		// Keep it spinning
		this.spinning = true;

		// Initialize the transform matrix
		this.transform = new Matrix();

		// Initialize the animation angles
		this.holeAngle = 360f;
		this.accentAngle = 360f;
	}

	@Override
	public final boolean draw(Canvas canvas, RectF tileRect) {
		// Make sure the bitmaps are still valid
		if (holeBitmap == null) {
			return false;
		}

		// Scale the source bitmap to the destination rectangle
		fitBitmap(transform, holeBitmap, tileRect, (spinning ? holeAngle : 0f));
		canvas.drawBitmap(holeBitmap, transform, null);

		// Scale the accents to the destination rectangle
		fitBitmap(transform, holeBitmap, tileRect,
				(spinning ? accentAngle : 0f));
		canvas.drawBitmap(accentBitmap, transform, null);

		// Update the animation angles
		holeAngle -= spinSpeed;
		accentAngle -= accentSpeed;
		if (holeAngle < 0) {
			holeAngle = 360f;
		}
		if (accentAngle < 0) {
			accentAngle = 360f;
		}

		// Request future calls to this draw method
		return spinning;
	}

	@Override
	public final Prism[] receive(Prism pulse) {
		// Record tick
		tick();

		// Everything that comes here, goes no further
		pulse.finish();
		return null;
	}

	@Override
	public final Object clone() {
		// Copies keep only context and rotation. Animation angles and power restart.
		return new BlackHoleDevice(context, rotation);
	}

	@Override
	public final GameDevice copy() {
		return new BlackHoleDevice(context, rotation);
	}

	@Override
	public final void release() {
		super.release();

		// Dispose all images
		if (holeBitmap != null) {
			holeBitmap.recycle();
			holeBitmap = null;
			accentBitmap.recycle();
			accentBitmap = null;
		}
	}

	public final void stopSpinning() {
		this.spinning = false;
	}
}
