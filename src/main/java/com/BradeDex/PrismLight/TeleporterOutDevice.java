/*
 * Exit side of a teleporter: it draws its image turned to its rotation and absorbs any beam that
 * reaches it, sending out nothing itself. The bitmap is static, loaded by the first constructor
 * and shared by every instance.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * The Teleporter Out device.
 *
 */
public final class TeleporterOutDevice extends GameDevice {
	private Matrix matrix;
	
	public static Bitmap teleporterOutImage;

	/**
	 * @param context
	 *            The {@link Context}.
	 * @param rotation
	 *            The rotation of the device.
	 */
	public TeleporterOutDevice(Context context, Direction rotation) {
		super(context, rotation);
		
		if (teleporterOutImage == null) {
			Resources res = context.getResources();
			
			teleporterOutImage = BitmapUtils.decodeResourceScaled(res, R.drawable.teleporter_out_device,
					Bitmap.Config.ARGB_8888, null, null);
		}
		
		this.matrix = new Matrix();
	}
	
	
	@Override
	public boolean draw(Canvas canvas, RectF boundingBox) {
		if (teleporterOutImage != null && !teleporterOutImage.isRecycled()) {
			if (rotation != Direction.INVALID) {
				// Draw the base.
				int rot = DirectionUtils.toIndex(rotation);
				fitBitmap(matrix, teleporterOutImage, boundingBox, rot * 45f);
				
				canvas.drawBitmap(teleporterOutImage, matrix, null);
			}
		}
		
		return false; // Always have static images as background.
	}

	@Override
	public Prism[] receive(Prism beam) {
		tick();
		// The incoming beam is finished and null is returned, so no beam continues past this
		// device.
		beam.finish(); // Hard stop.
        return null;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public GameDevice copy() {
		// Only rotation and powered carry over; the constructor builds a fresh matrix.
		TeleporterOutDevice outDevice = new TeleporterOutDevice(context, rotation);
		outDevice.powered = powered;

		return outDevice;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Recycle bitmaps.
		if (teleporterOutImage != null) {
			// Because the bitmap is static, recycling it affects every instance; draw skips it
			// while it is null or recycled, and the next constructor loads it again.
			teleporterOutImage.recycle();
			teleporterOutImage = null;
		}
	}
	
	@Override
	public void reset() {
		super.reset();
	}
}
