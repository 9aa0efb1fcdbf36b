/*
 * Models a mirror that reflects each incoming beam as one new beam and records the colors that
 * have struck each of its two faces, so drawOverlay can tint the reflections. receive resolves the
 * beam's heading, stops beams whose heading is adjacent to the rotation, ORs the beam's color into
 * the north or south light state, and returns a flipped duplicate sent back, turned left or turned
 * right. The four bitmaps are static and shared by every instance: the first constructor call
 * decodes them and release recycles them for all instances at once. reset clears both light states
 * so the next trace starts dark.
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

public final class MirrorPiece extends GameDevice {
	/**
	 * Static, so one decoded set serves every mirror; the set is loaded and cleared as a group,
	 * keyed on mirrorDeviceBitmap being null.
	 */
	public static Bitmap mirrorLenseBitmap;
	public static Bitmap mirrorDeviceBitmap;
	public static Bitmap northReflectionBitmap;
	public static Bitmap southReflectionBitmap;
	/**
	 * Both paints blend in SCREEN mode, and receive gives each a MULTIPLY filter of its face's
	 * light color, so a reflection lightens the frame with that tint.
	 */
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
	 * Creates a mirror piece with the given context and direction.
	 * 
	 * @param cont
	 *            The application context that can access application-specific
	 *            resources and call application-level operations.
	 * @param rot
	 *            The piece's initial rotation.
	 */
	public MirrorPiece(Context cont, Direction rot) {
		super(cont, rot);
		if (mirrorDeviceBitmap == null) {
			mirrorDeviceBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                      R.drawable.mirror_device,
			                                                      Bitmap.Config.ARGB_8888,
			                                                      null, null);
			mirrorLenseBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                                     R.drawable.mirror_lense,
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
	 * Draws the lense of the mirror piece.
	 */
	@Override
	public boolean draw(Canvas canvas, RectF rect) {
		if (mirrorLenseBitmap != null && !mirrorLenseBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			// The matrix is sized from mirrorDeviceBitmap, and the index times 45 gives eight
			// 45-step angles, e.g. index 3 gives 135.
			GameDevice.fitBitmap(matrix, mirrorDeviceBitmap, rect, index * 45f);
			canvas.drawBitmap(mirrorLenseBitmap, matrix, null);
		}
		return false;
	}
	
	/**
	 * Deflects the incoming beams in the appropriate directions.
	 */
	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish();
		
		Direction dir = beam.getDirection();
		// Rotational headings are resolved to a compass direction from the beam's origin and end
		// point, so the index arithmetic below always works on one of the eight directions.
		if (dir == Direction.COUNTER_CLOCKWISE || dir == Direction.CLOCKWISE)
			dir = DirectionUtils.deflect(dir, beam.getOrigin(),
			                             beam.getEndPoint());
		
		// A beam arriving on a heading adjacent to the rotation ends here with no output.
		if (DirectionUtils.isAdjacent(rotation, dir)) {
			beam.finish();
			return null;
		}
		
		// diff is the gap between the two indices on the eight-entry ring: below 2 means equal or
		// neighbouring, and 7 catches the wrap between 0 and 7, e.g. rotation 0 and heading 7 give
		// 7 and light the south face.
		int diff = Math.abs(DirectionUtils.toIndex(rotation)
				- DirectionUtils.toIndex(dir));
		
		if (diff < 2 || diff == 7) {
			southPaint.setColorFilter(new PorterDuffColorFilter(0x00000000,
			                                                    PorterDuff.Mode.MULTIPLY));
			// Colors accumulate by ORing channel masks, so a second beam adds its channels to
			// those already on this face.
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
		
		// A beam on the mirror's own axis is sent straight back the way it came.
		if (DirectionUtils.matchesAxis(rotation, dir)) {
			Prism temp = Prism.duplicate(beam);
			temp.setDirection(DirectionUtils.opposite(dir));
			temp.flipSides();
			return receiveAll(new Prism[] { temp });
		} else {
			// Test to see if the beam is entering the mirror through the front
			// or back side.
			Direction diag = DirectionUtils.fromIndex((DirectionUtils.toIndex(dir) + 1) % 8);
			// diag is one index past the heading, e.g. heading 2 gives diag 3; a rotation equal to
			// diag or its opposite turns the reflection left, any other rotation turns it right.
			if (rotation == diag || rotation == DirectionUtils.opposite(diag)) {
				Prism temp = Prism.duplicate(beam);
				temp.setDirection(DirectionUtils.turnLeft(dir));
				temp.flipSides();
				return receiveAll(new Prism[] { temp });
			} else {
				Prism temp = Prism.duplicate(beam);
				temp.setDirection(DirectionUtils.turnRight(dir));
				temp.flipSides();
				return receiveAll(new Prism[] { temp });
			}
		}
	}
	
	/**
	 * Draws the reflections on the mirror after the frame and logos have been
	 * drawn.
	 */
	@Override
	public boolean drawOverlay(Canvas canvas, RectF rect) {
		if (mirrorDeviceBitmap != null && !mirrorDeviceBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			GameDevice.fitBitmap(matrix, mirrorDeviceBitmap, rect, index * 45f);
			canvas.drawBitmap(mirrorDeviceBitmap, matrix, null);
			// Reflections are drawn after the frame so their SCREEN blend lightens it; a face with
			// no gathered color is skipped.
			if (northLight != BeamColor.NONE)
				canvas.drawBitmap(MirrorPiece.northReflectionBitmap, matrix,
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
		MirrorPiece copy = new MirrorPiece(context, rotation);
		copy.powered = powered;
		// Reflection colors and their paints are copied, so the copy keeps the current tints.
		copy.northPaint = new Paint(northPaint);
		copy.southPaint = new Paint(southPaint);
		copy.northLight = northLight;
		copy.southLight = southLight;
		return copy;
	}
	
	@Override
	public void release() {
		super.release();
		
		// Recycling the static bitmaps affects every MirrorPiece; draw and drawOverlay then skip
		// drawing, and the next constructor call decodes the set again.
		if (mirrorDeviceBitmap != null) {
			mirrorDeviceBitmap.recycle();
			mirrorDeviceBitmap = null;
			mirrorLenseBitmap.recycle();
			mirrorLenseBitmap = null;
			northReflectionBitmap.recycle();
			northReflectionBitmap = null;
			southReflectionBitmap.recycle();
			southReflectionBitmap = null;
		}
	}
	
	@Override
	public void reset() {
		// The paint filters are left as they are; with both lights NONE drawOverlay draws no
		// reflection, and the next hit in receive installs a new filter.
		northLight = BeamColor.NONE;
		southLight = BeamColor.NONE;
		
		super.reset();
	}
}
