package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The wormhole.
 * 
 */
public final class Wormhole extends GameDevice {
	private PointF exitPoint;

	// Static images.
	public static Bitmap wormholeImage;
	public static Bitmap wormholeForeground;

	/**
	 * @param context
	 *            The {@link Context}.
	 * @param rotation
	 *            The rotation of the device.
	 */
	public Wormhole(Context context, Direction rotation) {
		super(context, rotation);

		if (wormholeImage == null) {
			Resources res = context.getResources();

			wormholeImage = BitmapUtils.decodeResourceScaled(res, R.drawable.wormhole, Bitmap.Config.ARGB_8888, null,
					null);
			wormholeForeground = BitmapUtils.decodeResourceScaled(res, R.drawable.worm_hole_foreground,
					Bitmap.Config.ARGB_8888, null, null);
		}
	}

	/**
	 * @param point
	 *            A point representing the exit point if this has a mate.
	 */
	public void setExitPoint(PointF point) {
		exitPoint = point != null ? new PointF(point.x, point.y) : null;
	}

	@Override
	public boolean draw(Canvas canvas, RectF boundingBox) {
		// The foreground is drawn in draw() and the wormhole image in drawOverlay(), so the
		// overlay sits above other drawing.
		if (wormholeForeground != null) {
			canvas.drawBitmap(wormholeForeground, null, boundingBox, null);
		}

		return false; // Always have static images as background.
	}

	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish(); // Hard stop.

		Direction dir = beam.getDirection();
		if (dir == Direction.COUNTER_CLOCKWISE || dir == Direction.CLOCKWISE) {
			// Rotating directions are resolved to a compass direction so the exiting beam keeps a
			// fixed heading.
			dir = DirectionUtils.deflect(dir, beam.getOrigin(), beam.getEndPoint());
		}

		Prism[] newBeams = null;

		// Without an exit point the beam simply ends here.
		if (exitPoint != null) {
			// The incoming beam is moved and then duplicated, so the duplicate carries the exit
			// origin; the incoming beam then gets its own origin back.
			PointF entryPoint = beam.getOrigin();
			beam.setOrigin(exitPoint);
			beam.setDirection(dir);

			newBeams = receiveAll(new Prism[] { Prism.duplicate(beam) });
			beam.setOrigin(entryPoint);
		}

		return newBeams;
	}

	@Override
	public boolean drawOverlay(Canvas canvas, RectF boundingBox) {
		if (wormholeImage != null) {
			canvas.drawBitmap(wormholeImage, null, boundingBox, null);
		}

		return false; // Always have static images as background.
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public GameDevice copy() {
		Wormhole worm = new Wormhole(context, rotation);
		worm.powered = powered;
		worm.exitPoint = exitPoint != null ? new PointF(exitPoint.x, exitPoint.y) : null;
		return worm;
	}

	@Override
	public void release() {
		super.release();

		// Recycle bitmaps.
		if (wormholeImage != null) {
			wormholeImage.recycle();
			wormholeImage = null;
			wormholeForeground.recycle();
			wormholeForeground = null;
		}
	}

	@Override
	public void reset() {
		super.reset();
		exitPoint = null;
	}
}
