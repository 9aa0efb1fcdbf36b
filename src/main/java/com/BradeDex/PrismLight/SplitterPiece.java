/*
 * Models a gated splitter: beams travelling along its rotation are stored, beams travelling
 * opposite to it supply power, and while it is powered it sends copies of the stored beam out to
 * the left and right of the rotation. Either input may arrive first; whichever completes the pair
 * triggers the output, and each later beam on either path emits again while both conditions hold.
 * draw switches the arrow and gem to their triggered images from the stored beam and the powered
 * flag. The bitmaps are static and shared by every instance.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

public final class SplitterPiece extends GameDevice {
	public static Bitmap splitterDeviceBitmap;
	public static Bitmap arrowBitmap;
	public static Bitmap arrowTriggeredBitmap;
	public static Bitmap gemBitmap;
	public static Bitmap gemTriggeredBitmap;
	private Paint gemPaint;
	private Paint arrowPaint;
	private Matrix matrix;
	/**
	 * Color gathered from beams travelling opposite to the rotation; the piece is powered only
	 * while this equals GREEN exactly.
	 */
	private BeamColor lightState;
	/**
	 * Merged copy of the beams travelling along the rotation; null until the first one arrives and
	 * again after reset.
	 */
	private Prism storedBeam;
	
	/**
	 * Creates a splitter piece with the given context and direction.
	 * 
	 * @param cont
	 *            The application context that can access application-specific
	 *            resources and call application-level operations.
	 * @param rot
	 *            The piece's initial rotation.
	 */
	public SplitterPiece(Context cont, Direction rot) {
		super(cont, rot);
		if (splitterDeviceBitmap == null) {
			splitterDeviceBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                        R.drawable.splitter_device,
			                                                        Bitmap.Config.ARGB_8888,
			                                                        null, null);
			arrowBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                               R.drawable.splitter_arrow,
			                                               Bitmap.Config.ARGB_8888,
			                                               null, null);
			arrowTriggeredBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                        R.drawable.splitter_arrow_triggered,
			                                                        Bitmap.Config.ARGB_8888,
			                                                        null, null);
			gemBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                             R.drawable.device_gem,
			                                             Bitmap.Config.ARGB_8888,
			                                             null, null);
			gemTriggeredBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                      R.drawable.device_gem_triggered,
			                                                      Bitmap.Config.ARGB_8888,
			                                                      null, null);
		}
		gemPaint = new Paint();
		// The gem is always tinted opaque green.
		gemPaint.setColorFilter(new PorterDuffColorFilter(0xff00ff00,
		                                                  PorterDuff.Mode.MULTIPLY));
		arrowPaint = new Paint();
		arrowPaint.setColorFilter(new PorterDuffColorFilter(0xffffffff,
		                                                    PorterDuff.Mode.MULTIPLY));
		lightState = BeamColor.NONE;
		matrix = new Matrix();
	}
	
	/**
	 * Renders the splitter device with its arrow and gem.
	 */
	@Override
	public boolean draw(Canvas canvas, RectF rect) {
		if (splitterDeviceBitmap != null && !splitterDeviceBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			GameDevice.fitBitmap(matrix, splitterDeviceBitmap, rect, index * 45f);
			canvas.drawBitmap(splitterDeviceBitmap, matrix, null);
			// The triggered arrow shows once a beam is stored, the triggered gem while powered.
			canvas.drawBitmap(storedBeam != null ? arrowTriggeredBitmap
																					: arrowBitmap,
			                  matrix, arrowPaint);
			canvas.drawBitmap(powered ? gemTriggeredBitmap : gemBitmap, matrix,
			                  gemPaint);
		}
		return false;
	}
	
	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish();
		
		Prism[] result = null;
		
		Direction dir = beam.getDirection();
		// Rotational headings are resolved from the beam's origin and end point before comparing
		// against the rotation.
		if (dir == Direction.COUNTER_CLOCKWISE || dir == Direction.CLOCKWISE)
			dir = DirectionUtils.deflect(dir, beam.getOrigin(),
			                             beam.getEndPoint());
		if (rotation == DirectionUtils.opposite(dir)) {
			lightState = ColorHelper.fromMask(ColorHelper.toMask(lightState)
					| ColorHelper.toMask(beam.getColor()));
			// powered is recomputed from the merged color on every power-side beam, so it can turn
			// off as well as on.
			powered = lightState == BeamColor.GREEN;
			if (powered && storedBeam != null) {
				Prism leftBeam = Prism.duplicate(storedBeam);
				Prism rightBeam = Prism.duplicate(storedBeam);
				leftBeam.setDirection(DirectionUtils.turnLeft(rotation));
				rightBeam.setDirection(DirectionUtils.turnRight(rotation));
				result = receiveAll(new Prism[] { leftBeam, rightBeam });
			}
		} else if (rotation == dir) {
			// The first beam is duplicated so later merges do not alter the caller's prism; later
			// beams merge into that copy, and the arrow is retinted to the merged color.
			if (storedBeam == null)
				storedBeam = Prism.duplicate(beam);
			else
				storedBeam.mergeWith(beam);
			arrowPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(storedBeam.getColor()),
			                                                    PorterDuff.Mode.MULTIPLY));
			if (powered) {
				// Both outputs are fresh duplicates, so storedBeam stays intact and can be emitted
				// again on a later arrival.
				Prism leftBeam = Prism.duplicate(storedBeam);
				Prism rightBeam = Prism.duplicate(storedBeam);
				leftBeam.setDirection(DirectionUtils.turnLeft(rotation));
				rightBeam.setDirection(DirectionUtils.turnRight(rotation));
				result = receiveAll(new Prism[] { leftBeam, rightBeam });
			}
		}
		
		// null when the beam arrives on any other heading or the pair is not yet complete.
		return result;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public GameDevice copy() {
		SplitterPiece copy = new SplitterPiece(context, rotation);
		copy.powered = powered;
		copy.gemPaint = new Paint(gemPaint);
		copy.arrowPaint = new Paint(arrowPaint);
		copy.lightState = lightState;
		// The stored beam is duplicated so the copy and the original never share a Prism.
		copy.storedBeam = storedBeam == null
																				? null
																				: Prism.duplicate(storedBeam);
		return copy;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Recycling the static bitmaps affects every SplitterPiece; draw then skips drawing until
		// a constructor decodes them again.
		if (splitterDeviceBitmap != null) {
			splitterDeviceBitmap.recycle();
			splitterDeviceBitmap = null;
			arrowBitmap.recycle();
			arrowBitmap = null;
			arrowTriggeredBitmap.recycle();
			arrowTriggeredBitmap = null;
			gemBitmap.recycle();
			gemBitmap = null;
			gemTriggeredBitmap.recycle();
			gemTriggeredBitmap = null;
		}
	}
	
	@Override
	public void reset() {
		// The superclass reset runs first and powered is not changed here; clearing the arrow
		// filter leaves the arrow drawn without any tint.
		super.reset();
		
		lightState = BeamColor.NONE;
		storedBeam = null;
		arrowPaint.setColorFilter(null);
	}
}
