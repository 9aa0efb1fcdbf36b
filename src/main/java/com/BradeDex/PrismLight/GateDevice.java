package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Gate: side inputs are stored, and colour arriving head-on accumulates until it becomes exactly
 * red. The stored side inputs are then released, and later side inputs pass straight through.
 */
public final class GateDevice extends GameDevice {
	private BeamColor color;

	private Prism leftInput;

	private Prism rightInput;

	private Matrix transform;

	private Paint tintPaint;

	private boolean animating;

	/**
	 * Index into frames, cycled by draw(). It must stay below frames.size().
	 */
	private int frameIndex;

	public static Bitmap deviceBitmap;

	public static List<Bitmap> frames;

	public static Bitmap gemBitmap;

	public static Bitmap triggeredBitmap;

	public GateDevice(Context context, Direction orientation) {
		super(context, orientation);

		// Generate bitmaps (if necessary)
		if (deviceBitmap == null) {
			deviceBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.gate_device,
					Bitmap.Config.ARGB_8888, null, null);

			frames = new ArrayList<Bitmap>();
			frames.add(BitmapUtils.decodeResourceScaled(context.getResources(),
					R.drawable.gate_frame_1, Bitmap.Config.ARGB_8888, null,
					null));
			frames.add(BitmapUtils.decodeResourceScaled(context.getResources(),
					R.drawable.gate_frame_2, Bitmap.Config.ARGB_8888, null,
					null));
			frames.add(BitmapUtils.decodeResourceScaled(context.getResources(),
					R.drawable.gate_frame_3, Bitmap.Config.ARGB_8888, null,
					null));
			frames.add(BitmapUtils.decodeResourceScaled(context.getResources(),
					R.drawable.gate_frame_4, Bitmap.Config.ARGB_8888, null,
					null));

			gemBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.device_gem,
					Bitmap.Config.ARGB_8888, null, null);

			triggeredBitmap = BitmapUtils.decodeResourceScaled(
					context.getResources(), R.drawable.device_gem_triggered,
					Bitmap.Config.ARGB_8888, null, null);
		}

		// Set default tint
		tintPaint = new Paint();
		// The gem tint is always red, independent of the collected colour.
		tintPaint.setColorFilter(new PorterDuffColorFilter(Color.RED,
				PorterDuff.Mode.MULTIPLY));

		// Initialize the transform matrix
		this.transform = new Matrix();

		// Set default colors
		this.color = BeamColor.NONE;

		// Set animating
		this.animating = true;
	}

	@Override
	public final boolean draw(Canvas canvas, RectF tileRect) {
		boolean request = false;

		// Draw if device bitmap is still valid
		if (deviceBitmap != null && !deviceBitmap.isRecycled()) {
			if (rotation != Direction.INVALID) {
				// Get angle to render device from
				int angleInc = DirectionUtils.toIndex(rotation);
				fitBitmap(transform, deviceBitmap, tileRect, angleInc * 45f);

				// Draw device bitmap
				canvas.drawBitmap(deviceBitmap, transform, null);

				// Draw respective gem color based on triggered state
				if (!powered) {
					canvas.drawBitmap((animating ? frames.get(frameIndex)
							: frames.get(0)), transform, null);
				}
				canvas.drawBitmap((powered ? triggeredBitmap : gemBitmap),
						transform, tintPaint);
			}

			// Advance to the next animation frame
			frameIndex = (frameIndex + 1) % frames.size();

			// Only request redraws while unpowered and animating
			if (!powered && animating) {
				request = true;
			}
		}

		return request;
	}

	@Override
	public final Prism[] receive(Prism pulse) {
		// Record tick
		tick();

		// Any incoming prism has reached the gate: the prism does not make
		// it any further, while the gate collects its color
		pulse.finish();

		Prism[] prisms = null;

		// Determine the flow of the prism in terms of the rotation of the gate
		Direction flow = pulse.getDirection();
		if (flow == Direction.COUNTER_CLOCKWISE
				|| flow == Direction.CLOCKWISE) {
			// Resolve it into either clockwise or counter-clockwise
			flow = DirectionUtils.deflect(flow, pulse.getOrigin(),
					pulse.getEndPoint());
		}

		// If the gate faces against the flow
		if (rotation == DirectionUtils.opposite(flow)) {
			// Generate output from collected prisms after mixing color
			BeamColor existing = color;
			BeamColor input = pulse.getColor();
			// Colours accumulate as a bitwise OR. Once a non-red bit is added, the gate cannot
			// become powered again until reset().
			color = ColorHelper.fromMask(ColorHelper.toMask(existing)
					| ColorHelper.toMask(input));

			// Set power based on red channel
			powered = (color == BeamColor.RED);

			// Invoke propagation
			List<Prism> outputPrisms = new ArrayList<Prism>();

			// Only generate output if powered
			if (leftInput != null) {
				if (powered) {
					outputPrisms.add(Prism.duplicate(leftInput));
				}
			}
			if (rightInput != null) {
				if (powered) {
					outputPrisms.add(Prism.duplicate(rightInput));
				}
			}

			// With no stored inputs, or when unpowered, receiveAll gets an empty array and returns
			// null.
			prisms = receiveAll(outputPrisms.toArray(new Prism[0]));
		} else if (rotation == DirectionUtils.turnLeft(flow)) {
			// If we are accepting from the left side
			if (leftInput == null) {
				leftInput = Prism.duplicate(pulse);
			} else {
				// Further prisms from the same side merge into the one already stored.
				leftInput.mergeWith(pulse);
			}

			// Already powered, so pass-through
			if (powered) {
				prisms = receiveAll(new Prism[] { Prism.duplicate(pulse) });
			}
		} else if (rotation == DirectionUtils.turnRight(flow)) {
			// If we are accepting from the right side
			if (rightInput == null) {
				rightInput = Prism.duplicate(pulse);
			} else {
				rightInput.mergeWith(pulse);
			}

			// Already powered, so pass-through
			if (powered) {
				prisms = receiveAll(new Prism[] { Prism.duplicate(pulse) });
			}
		}

		return prisms;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		GateDevice copy = new GateDevice(context, rotation);

		// Copy relevant properties
		copy.powered = powered;
		copy.tintPaint = tintPaint;
		copy.color = color;
		// The stored input prisms are duplicated so later merges in one gate do not affect the other.
		copy.leftInput = leftInput == null ? null : Prism.duplicate(leftInput);
		copy.rightInput = rightInput == null ? null : Prism.duplicate(rightInput);
		copy.frameIndex = frameIndex;

		return copy;
	}

	@Override
	public final void release() {
		super.release();

		if (deviceBitmap != null) {
			deviceBitmap.recycle();
			deviceBitmap = null;
			gemBitmap.recycle();
			gemBitmap = null;
			triggeredBitmap.recycle();
			triggeredBitmap = null;
			// Every frame bitmap is recycled before the list itself is dropped.
			for (Bitmap frame : frames) {
				frame.recycle();
			}
			frames = null;
		}
	}

	@Override
	public final void reset() {
		super.reset();

		// Reset internal properties
		color = BeamColor.NONE;
		leftInput = null;
		rightInput = null;
		// The powered flag is cleared by super.reset().
		frameIndex = 0;
	}

	public final void stopAnimating() {
		this.animating = false;
	}
}
