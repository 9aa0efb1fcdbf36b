package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Handles processing for the final, goal destination in a puzzle.
 */
public final class GoalDevice extends GameDevice {
	/**
	 * Shared across all goals. Recycling in one goal's release() stops every goal from drawing.
	 */
	private static Bitmap deviceBitmap;

	private static Bitmap gemBitmap;

	private static Bitmap triggeredBitmap;

	private Paint gemPaint;

	private Paint triggeredPaint;

	private BeamColor color;

	/**
	 * The union of colours received so far. The goal is powered only when it equals the required
	 * colour exactly.
	 */
	private BeamColor received;

	public GoalDevice(Context context, Direction orientation, BeamColor color) {
		super(context, orientation);

		// Create the bitmap reference (if necessary)
		if (deviceBitmap == null) {
			deviceBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.goal_device,
					Bitmap.Config.ARGB_8888, null, null);
			gemBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.goal_gem,
					Bitmap.Config.ARGB_8888, null, null);
			triggeredBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.goal_triggered,
					Bitmap.Config.ARGB_8888, null, null);
		}

		// Create paint
		this.color = color;
		this.received = BeamColor.NONE;
		this.gemPaint = new Paint();
		gemPaint.setColorFilter(new PorterDuffColorFilter(
				ColorHelper.toArgb(color), PorterDuff.Mode.MULTIPLY));
		this.triggeredPaint = new Paint();
		// The glow uses screen blending, tinted by the required colour.
		triggeredPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		triggeredPaint.setColorFilter(new PorterDuffColorFilter(
				ColorHelper.toArgb(color), PorterDuff.Mode.MULTIPLY));
	}

	@Override
	public final boolean draw(Canvas canvas, RectF tileRect) {
		// Draw if goal bitmap is still valid and rotation is not invalid
		if (deviceBitmap != null && !deviceBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			// If powered, draw "on" effect
			if (powered) {
				canvas.drawBitmap(triggeredBitmap, null, tileRect,
						triggeredPaint);
			}

			// Draw device and gem tint
			canvas.drawBitmap(deviceBitmap, null, tileRect, null);
			canvas.drawBitmap(gemBitmap, null, tileRect, gemPaint);
		}

		// Does not request future draw calls
		return false;
	}

	@Override
	public final Prism[] receive(Prism pulse) {
		// Record tick
		tick();

		// Blend the colors received
		BeamColor existing = this.received;
		BeamColor input = pulse.getColor();
		// Example: RED then BLUE gives the bits of RED and BLUE ORed together, so a goal expecting
		// one of them alone turns off.
		this.received = ColorHelper.fromMask(ColorHelper.toMask(existing)
				| ColorHelper.toMask(input));

		// Set power based on the requirements of the color
		if (received == this.color) {
			powered = true;
		} else {
			powered = false;
		}

		// Finish the prism
		pulse.finish();

		// Any incoming prism has reached the goal; it goes no further
		return null;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		GoalDevice copy = new GoalDevice(context, rotation, color);

		// Copy relevant properties
		copy.gemPaint = gemPaint;
		copy.received = received;
		copy.powered = powered;

		return copy;
	}

	@Override
	public final void release() {
		super.release();

		if (deviceBitmap != null) {
			deviceBitmap.recycle();
			gemBitmap.recycle();
			triggeredBitmap.recycle();
			deviceBitmap = null;
			gemBitmap = null;
			triggeredBitmap = null;
		}
	}

	@Override
	public final void reset() {
		super.reset();

		// Reset color
		received = BeamColor.NONE;
	}

	public final BeamColor getColor() {
		return color;
	}
}
