/*
 * Acts as the entry side of a teleporter: a beam travelling along the device's rotation is
 * captured and stored. Beams travelling against the rotation add their color, and the device
 * becomes powered when the combined color is BLUE. Once a stored beam and an exit set through
 * setPosition both exist, a duplicate of the stored beam is sent out from that exit. The bitmaps
 * are static and shared by every instance; the stored beam, color and icon tint belong to each
 * device and are cleared by reset.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/**
 * The teleporter in.
 * 
 */
public final class TeleporterInDevice extends GameDevice {
	private Paint gemPaint;
	private BeamColor beamColor;
	private PointF position;
	private Direction direction;
	private Prism beam;
	private Paint iconPaint;

	private Matrix matrix;

	// Static images.
	public static Bitmap teleporterDevice;
	public static Bitmap teleporterIcon;
	public static Bitmap teleporterIconTriggered;
	public static Bitmap gemBitmap;
	public static Bitmap gemTriggeredBitmap;

	/**
	 * @param context
	 *            The {@link Context}.
	 * @param rotation
	 *            The rotation of the device.
	 */
	public TeleporterInDevice(Context context, Direction rotation) {
		super(context, rotation);

		// Only the first construction decodes images; release sets them to null, so a later
		// construction loads them again.
		if (teleporterDevice == null) {
			Resources res = context.getResources();

			teleporterDevice = BitmapUtils.decodeResourceScaled(res, R.drawable.teleporter_in_device, Bitmap.Config.ARGB_8888,
					null, null);
			teleporterIcon = BitmapUtils.decodeResourceScaled(res, R.drawable.teleporter_in_icon, Bitmap.Config.ARGB_8888,
					null, null);
			teleporterIconTriggered = BitmapUtils.decodeResourceScaled(res, R.drawable.teleporter_in_icon_triggered,
					Bitmap.Config.ARGB_8888, null, null);
			gemBitmap = BitmapUtils.decodeResourceScaled(res, R.drawable.device_gem, Bitmap.Config.ARGB_8888, null, null);
			gemTriggeredBitmap = BitmapUtils.decodeResourceScaled(res, R.drawable.device_gem_triggered,
					Bitmap.Config.ARGB_8888, null, null);
		}

		gemPaint = new Paint();
		gemPaint.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY));

		iconPaint = new Paint();

		beamColor = BeamColor.NONE;

		matrix = new Matrix();
	}

	/**
	 * @param pos
	 *            A point representing the end of the beam.
	 * @param dir
	 *            The direction of the beam.
	 */
	public void setPosition(PointF pos, Direction dir) {
		// The point is copied, so later changes to the caller's PointF do not move the exit.
		position = pos != null ? new PointF(pos.x, pos.y) : null;
		direction = dir;
	}

	@Override
	public boolean draw(Canvas canvas, RectF boundingBox) {
		if (teleporterDevice != null && !teleporterDevice.isRecycled()) {
			if (rotation != Direction.INVALID) {
				// Draw the base.
				int rot = DirectionUtils.toIndex(rotation);
				// Each rotation index step is 45 degrees, so EAST (index 2) is drawn turned 90
				// degrees.
				fitBitmap(matrix, teleporterDevice, boundingBox, rot * 45f);

				canvas.drawBitmap(teleporterDevice, matrix, null);
				canvas.drawBitmap(beam != null ? teleporterIconTriggered : teleporterIcon, matrix, iconPaint);
				canvas.drawBitmap(powered ? gemTriggeredBitmap : gemBitmap, matrix, gemPaint);
			}
		}

		return false; // Always have static images as background.
	}

	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish(); // Hard stop.

		Direction dir = beam.getDirection();
		if (dir == Direction.COUNTER_CLOCKWISE || dir == Direction.CLOCKWISE) {
			// A rotating direction is first resolved to a compass direction from the beam's
			// geometry, so that it can be compared with the rotation.
			dir = DirectionUtils.deflect(dir, beam.getOrigin(), beam.getEndPoint());
		}

		// With rotation NORTH, a beam heading SOUTH takes the powering branch and one heading
		// NORTH is stored; any other direction changes nothing and null is returned.
		Prism[] newBeams = null;

		// Where is beam entering the teleporter?
		if (rotation == DirectionUtils.opposite(dir)) {
			// Colors build up by OR-ing masks, so several beams arriving this way can reach BLUE
			// together; only reset clears beamColor.
			beamColor = ColorHelper.fromMask(ColorHelper.toMask(beamColor) | ColorHelper.toMask(beam.getColor()));
			powered = beamColor == BeamColor.BLUE;

			// Is there a beam contained within this teleporter, and is it powered?
			if (powered && this.beam != null && this.position != null) {
				// Release beam.
				this.beam.setOrigin(position);
				this.beam.setDirection(direction);
				newBeams = receiveAll(new Prism[] { Prism.duplicate(this.beam) });
			}
		}
		// Are we loading the beam?
		else if (rotation == dir) {
			if (this.beam == null) {
				this.beam = Prism.duplicate(beam);
			}
			else {
				this.beam.mergeWith(beam);
			}

			iconPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(this.beam.getColor()),
					PorterDuff.Mode.MULTIPLY));

			// A device that is already powered releases the beam at once, so powering and loading
			// can happen in either order.
			if (powered && this.position != null) {
				this.beam.setOrigin(position);
				this.beam.setDirection(direction);
				newBeams = receiveAll(new Prism[] { Prism.duplicate(this.beam) });
			}
		}

		return newBeams;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public GameDevice copy() {
		TeleporterInDevice inDevice = new TeleporterInDevice(context, rotation);
		inDevice.powered = powered;
		// gemPaint can be shared because nothing changes it after construction; iconPaint is
		// copied because receive and reset change its color filter.
		inDevice.gemPaint = gemPaint;
		inDevice.beamColor = beamColor;
		// The held beam is duplicated so later merges in one device do not affect the other.
		inDevice.beam = beam == null ? null : Prism.duplicate(beam);
		inDevice.direction = direction;
		inDevice.position = position != null ? new PointF(position.x, position.y) : null;
		inDevice.iconPaint = new Paint(iconPaint);
		return inDevice;
	}

	@Override
	public void release() {
		super.release();

		// Recycle bitmaps.
		if (teleporterDevice != null) {
			// The bitmaps are static, so recycling them affects every instance; draw checks
			// teleporterDevice before drawing.
			teleporterDevice.recycle();
			teleporterDevice = null;
			teleporterIcon.recycle();
			teleporterIcon = null;
			teleporterIconTriggered.recycle();
			teleporterIconTriggered = null;
			gemBitmap.recycle();
			gemBitmap = null;
			gemTriggeredBitmap.recycle();
			gemTriggeredBitmap = null;
		}
	}

	@Override
	public void reset() {
		super.reset();
		beamColor = BeamColor.NONE;
		// position and direction are left alone, so the exit point survives a reset.
		beam = null;
		iconPaint.setColorFilter(null);
	}
}
