/*
 * Models a half mirror: each incoming beam is split into a part that keeps going and a part that
 * is reflected, using the same face-tinting and reflection rules as the mirror. receive stops
 * beams whose heading is adjacent to the rotation, ORs the beam's color into the north or south
 * light state, splits the beam with splitInTwo, drops any half whose color is NONE, redirects the
 * reflected half, and hands all survivors to receiveAll together. The bitmaps are static and
 * shared; the first constructor decodes them and release recycles them for all instances.
 */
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

import java.util.ArrayList;

public final class PolarizedPiece extends GameDevice {
	/**
	 * Loaded as a group keyed on polarizedDeviceBitmap. The reflection fields hold this class's
	 * own decoded copies of the drawables MirrorPiece also uses, so releasing one class does not
	 * recycle the other's.
	 */
	public static Bitmap polarizedDeviceBitmap;
	public static Bitmap polarizedLenseBitmap;
	public static Bitmap northReflectionBitmap;
	public static Bitmap southReflectionBitmap;
	public Paint northPaint;
	public Paint southPaint;
	/**
	 * Colors gathered on each face since the last reset; NONE means that face's reflection is not
	 * drawn.
	 */
	public BeamColor northLight;
	public BeamColor southLight;
	private Matrix matrix;
	
	/**
	 * Creates a polarized piece with the given context and direction.
	 * 
	 * @param cont
	 *            The application context that can access application-specific
	 *            resources and call application-level operations.
	 * @param rot
	 *            The piece's initial rotation.
	 */
	public PolarizedPiece(Context cont, Direction rot) {
		super(cont, rot);
		
		if (polarizedDeviceBitmap == null) {
			polarizedDeviceBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                         R.drawable.polarized_device,
			                                                         Bitmap.Config.ARGB_8888,
			                                                         null, null);
			polarizedLenseBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                        R.drawable.polarized_lense,
			                                                        Bitmap.Config.ARGB_8888,
			                                                        null, null);
			northReflectionBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                         R.drawable.mirror_north_reflection,
			                                                         Bitmap.Config.ARGB_8888,
			                                                         null,
			                                                         null);
			southReflectionBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                         R.drawable.mirror_south_reflection,
			                                                         Bitmap.Config.ARGB_8888,
			                                                         null,
			                                                         null);
		}
		northLight = BeamColor.NONE;
		southLight = BeamColor.NONE;
		northPaint = new Paint();
		northPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		
		southPaint = new Paint();
		southPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		matrix = new Matrix();
	}
	
	/**
	 * Draws the lense of the polarized piece.
	 */
	@Override
	public boolean draw(Canvas canvas, RectF rect) {
		if (polarizedLenseBitmap != null && !polarizedLenseBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			// The index times 45 gives eight 45-step angles, e.g. index 6 gives 270.
			GameDevice.fitBitmap(matrix, polarizedLenseBitmap, rect, index * 45f);
			canvas.drawBitmap(polarizedLenseBitmap, matrix, null);
		}
		return false;
	}
	
	/**
	 * Splits the incoming beam, passing one part through and deflecting the
	 * other in the appropriate direction.
	 */
	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish();
		
		// getResolvedDirection supplies the compass heading that the index arithmetic below relies
		// on.
		Direction dir = beam.getResolvedDirection();
		
		// A beam on a heading adjacent to the rotation ends here and is neither split nor
		// reflected.
		if (DirectionUtils.isAdjacent(rotation, dir)) {
			beam.finish();
			return null;
		}
		
		// diff is the gap between the indices on the eight-entry ring; below 2 or exactly 7 (the
		// wrap between 0 and 7) lights the south face, e.g. rotation 4 and heading 5 give 1.
		int diff = Math.abs(DirectionUtils.toIndex(rotation)
				- DirectionUtils.toIndex(dir));
		
		if (diff < 2 || diff == 7) {
			southPaint.setColorFilter(new PorterDuffColorFilter(0x00000000,
			                                                    PorterDuff.Mode.MULTIPLY));
			southLight = ColorHelper.fromMask(ColorHelper.toMask(southLight)
					| ColorHelper.toMask(beam.getColor()));
			southPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(southLight),
			                                                    PorterDuff.Mode.MULTIPLY));
		} else {
			northLight = ColorHelper.fromMask(ColorHelper.toMask(northLight)
					| ColorHelper.toMask(beam.getColor()));
			
			northPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.toArgb(northLight),
			                                                    PorterDuff.Mode.MULTIPLY));
		}
		
		Prism passing = new Prism();
		Prism reflected = new Prism();
		// splitInTwo fills the two empty prisms; only the reflected half is redirected below,
		// while the passing half keeps the direction splitInTwo gave it.
		beam.splitInTwo(reflected, passing);
		
		ArrayList<Prism> list = new ArrayList<Prism>();
		
		// Halves with no color are dropped, so the final array holds zero, one or two beams.
		if (passing.getColor() != BeamColor.NONE)
			list.add(passing);
		
		if (reflected.getColor() != BeamColor.NONE) {
			// Same rule as the mirror: a beam on the axis is reversed, otherwise diag, one index
			// past the heading (e.g. heading 0 gives 1), picks a left or right turn.
			if (DirectionUtils.matchesAxis(rotation, dir)) {
				Prism temp = Prism.duplicate(reflected);
				temp.setDirection(DirectionUtils.opposite(dir));
				temp.flipSides();
				list.add(temp);
			} else {
				// Test to see if the beam is entering the mirror through the
				// front or back side.
				Direction diag = DirectionUtils.fromIndex((DirectionUtils.toIndex(dir) + 1) % 8);
				if (rotation == diag || rotation == DirectionUtils.opposite(diag)) {
					Prism temp = Prism.duplicate(reflected);
					temp.setDirection(DirectionUtils.turnLeft(dir));
					temp.flipSides();
					list.add(temp);
				} else {
					Prism temp = Prism.duplicate(reflected);
					temp.setDirection(DirectionUtils.turnRight(dir));
					temp.flipSides();
					list.add(temp);
				}
			}
		}
		// The passing half, when present, comes first in the array handed to receiveAll.
		return receiveAll(list.toArray(new Prism[0]));
	}
	
	/**
	 * Draws the reflections on the mirror after the frame and logos have been
	 * drawn.
	 */
	@Override
	public boolean drawOverlay(Canvas canvas, RectF rect) {
		if (polarizedDeviceBitmap != null && !polarizedDeviceBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			GameDevice.fitBitmap(matrix, polarizedDeviceBitmap, rect, index * 45f);
			canvas.drawBitmap(polarizedDeviceBitmap, matrix, null);
			if (northLight != BeamColor.NONE)
				canvas.drawBitmap(PolarizedPiece.northReflectionBitmap, matrix,
				                  northPaint);
			if (southLight != BeamColor.NONE)
				canvas.drawBitmap(southReflectionBitmap, matrix, southPaint);
		}
		return false;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public GameDevice copy() {
		// Only power and the two light colors are copied; the copy keeps the fresh paints built by
		// its constructor, without the filters receive installs.
		PolarizedPiece copy = new PolarizedPiece(context, rotation);
		copy.powered = powered;
		copy.northLight = northLight;
		copy.southLight = southLight;
		return copy;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Recycling the static bitmaps affects every PolarizedPiece; draw and drawOverlay then
		// skip drawing until a constructor decodes them again.
		if (polarizedDeviceBitmap != null) {
			polarizedDeviceBitmap.recycle();
			polarizedDeviceBitmap = null;
			polarizedLenseBitmap.recycle();
			polarizedLenseBitmap = null;
			northReflectionBitmap.recycle();
			northReflectionBitmap = null;
			southReflectionBitmap.recycle();
			southReflectionBitmap = null;
		}
	}
	
	@Override
	public void reset() {
		// The lights are cleared before the superclass reset; the paint filters stay until receive
		// replaces them.
		northLight = BeamColor.NONE;
		southLight = BeamColor.NONE;
		
		super.reset();
	}
}
