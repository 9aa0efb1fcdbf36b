package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * A colour filter: incoming prisms end here, and a recoloured copy leaves unless the prism arrives
 * from an adjacent direction.
 */
public final class FilterDevice extends GameDevice {
	private BeamColor color;

	private BeamColor blendColor;

	private Paint lensPaint;

	private Paint screenPaint;

	private Matrix transform;

	public static Bitmap deviceBitmap;

	public static Bitmap lensBitmap;

	public static Bitmap shadowBitmap;

	public FilterDevice(Context context, Direction orientation, BeamColor color) {
		super(context, orientation);

		// Load bitmaps (if necessary)
		if (deviceBitmap == null) {
			deviceBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.filter_device,
					Bitmap.Config.ARGB_8888, null, null);
			lensBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.filter_lense,
					Bitmap.Config.ARGB_8888, null, null);
			shadowBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.filter_shadow,
					Bitmap.Config.ARGB_8888, null, null);
		}

		// Set filter-specific properties
		this.color = color;
		// The precomputed blend of white with the filter colour is mixed with each incoming
		// colour. A NONE result yields no output.
		this.blendColor = ColorHelper.blend(BeamColor.WHITE, color);
		this.lensPaint = new Paint();
		lensPaint.setColorFilter(new PorterDuffColorFilter(
				ColorHelper.toArgb(color), PorterDuff.Mode.MULTIPLY));
		this.screenPaint = new Paint();
		// The shadow uses screen blending, tinted by the filter colour, to draw a glow while
		// powered.
		screenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		screenPaint.setColorFilter(new PorterDuffColorFilter(
				ColorHelper.toArgb(color), PorterDuff.Mode.MULTIPLY));

		// Initialize the transform matrix
		this.transform = new Matrix();
	}

	@Override
	public final boolean draw(Canvas canvas, RectF tileRect) {
		// Avoid drawing if bitmap is no longer valid
		if (deviceBitmap == null || deviceBitmap.isRecycled()
				|| rotation == Direction.INVALID) {
			return false;
		}

		// Get angle to render device from
		int frame = DirectionUtils.toIndex(rotation);
		// Each direction index advances the sprite by 45 degrees.
		fitBitmap(transform, deviceBitmap, tileRect, frame * 45f);

		// Draw shadow and device images
		if (powered) {
			canvas.drawBitmap(shadowBitmap, transform, screenPaint);
		}
		canvas.drawBitmap(deviceBitmap, transform, null);
		canvas.drawBitmap(lensBitmap, transform, lensPaint);

		// Does not request future draw calls
		return false;
	}

	@Override
	public final Prism[] receive(Prism prism) {
		// Record tick
		tick();

		// The incoming prism ends here; output goes out as a new prism
		prism.finish();

		Prism[] result = null;
		if (DirectionUtils.isAdjacent(prism.getResolvedDirection(), rotation)) {
			// The prism stops here
			prism.finish();
		} else {
			// Retrieve the prism's color
			BeamColor prismColor = prism.getColor();

			// Blend the colors
			BeamColor resultColor = ColorHelper.blend(prismColor, blendColor);

			// If blend is successful, we are powered and our result is captured
			if (resultColor != BeamColor.NONE) {
				powered = true;

				// Duplicate pulse (keep the original intact)
				Prism clone = Prism.duplicate(prism);

				// Set color
				clone.setColor(resultColor, new Side[] { prism.redChannel.side,
						prism.greenChannel.side, prism.blueChannel.side });

				// Place the new prism
				result = receiveAll(new Prism[] { clone });
			}

			// If blend failed, no output is produced
		}

		return result;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		FilterDevice copy = new FilterDevice(context, rotation, color);

		// Copy relevant properties
		copy.powered = powered;

		return copy;
	}

	@Override
	public final void release() {
		super.release();

		// The three bitmaps are loaded together, so deviceBitmap alone guards all of them.
		if (deviceBitmap != null) {
			deviceBitmap.recycle();
			deviceBitmap = null;
			lensBitmap.recycle();
			lensBitmap = null;
			shadowBitmap.recycle();
			shadowBitmap = null;
		}
	}

	public final BeamColor getColor() {
		return color;
	}
}
