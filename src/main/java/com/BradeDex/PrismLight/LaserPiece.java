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
 * A tile that is the source of a colored beam; any beam arriving at it ends here.
 */
public final class LaserPiece extends GameDevice {
	/**
	 * The bitmaps are static and shared by every laser; the first constructed instance decodes
	 * them and release() recycles them for all.
	 */
	public static Bitmap laserDeviceBitmap;
	public static Bitmap laserColorBitmap;
	public static Bitmap laserShadowBitmap;
	public BeamColor lightState;
	public Paint colorPaint;
	public Paint shadowPaint;
	private Matrix matrix;
	
	/**
	 * Creates a laser piece with the given context, direction, and beam color.
	 * 
	 * @param cont
	 *            The application context that can access application-specific
	 *            resources and call application-level operations.
	 * @param rot
	 *            The piece's initial rotation.
	 * @param light
	 *            The beam color the laser will emit.
	 */
	public LaserPiece(Context cont, Direction rot, BeamColor light) {
		super(cont, rot);
		// Only the device bitmap is tested, so the three bitmaps must always be loaded and cleared
		// together.
		if (laserDeviceBitmap == null) {
			laserDeviceBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                     R.drawable.laser_device,
			                                                     Bitmap.Config.ARGB_8888,
			                                                     null, null);
			laserColorBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                    R.drawable.laser_color,
			                                                    Bitmap.Config.ARGB_8888,
			                                                    null, null);
			laserShadowBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                     R.drawable.laser_shadow,
			                                                     Bitmap.Config.ARGB_8888,
			                                                     null, null);
		}
		lightState = light;
		colorPaint = new Paint();
		// Multiplying by the beam color tints the color layer to match the emitted light.
		colorPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(lightState),
		                                                    PorterDuff.Mode.MULTIPLY));
		shadowPaint = new Paint();
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		shadowPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(lightState),
		                                                     PorterDuff.Mode.MULTIPLY));
		matrix = new Matrix();
	}
	
	/**
	 * Renders the laser device with its colors and shadows.
	 */
	@Override
	public boolean draw(Canvas canvas, RectF rect) {
		// Rotation index times 45 gives the drawing angle, so the eight directions map to 0 to 315
		// degrees.
		if (laserDeviceBitmap != null && !laserDeviceBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			GameDevice.fitBitmap(matrix, laserDeviceBitmap, rect, index * 45f);
			// Shadow first, then the device, then the tinted color layer on top; reordering
			// changes which layer shows.
			canvas.drawBitmap(laserShadowBitmap, matrix, shadowPaint);
			canvas.drawBitmap(laserDeviceBitmap, matrix, null);
			canvas.drawBitmap(laserColorBitmap, matrix, colorPaint);
		}
		return false;
	}
	
	/**
	 * Any beam that reaches a laser object is ended.
	 */
	@Override
	public Prism[] receive(Prism beam) {
		// The beam stops here and produces no further beams.
		tick();
		beam.finish();
		return null;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public GameDevice copy() {
		LaserPiece copy = new LaserPiece(context, rotation, lightState);
		copy.powered = powered;
		return copy;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Clears the shared bitmaps for every laser instance; a later constructor reloads them.
		if (laserDeviceBitmap != null) {
			laserDeviceBitmap.recycle();
			laserDeviceBitmap = null;
			laserColorBitmap.recycle();
			laserColorBitmap = null;
			laserShadowBitmap.recycle();
			laserShadowBitmap = null;
		}
	}
	
	/**
	 * Creates a <code>Prism</code> beam from this laser source.
	 * 
	 * @return The <code>Prism</code> instance with all sides set, heading in
	 *         the laser's direction, and the color based on the laser's color
	 *         setting.
	 */
	public Prism createOutputBeam() {
		// The new beam has all three sides set and travels in the laser's facing direction.
		return new Prism(lightState, new Side[] { Side.BOTH, Side.BOTH,
				Side.BOTH }, rotation);
	}
	
	/**
	 * Marks the laser as powered.
	 */
	public void markDirty() {
		powered = true;
	}
}
