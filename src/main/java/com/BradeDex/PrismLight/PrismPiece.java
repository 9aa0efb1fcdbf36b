/*
 * Models a prism that splits a colored beam entering against its rotation into red, green and blue
 * beams, and passes a single channel out along its rotation when a beam arrives from one of three
 * side headings. receive sets collecting on a split and emitting on any single-channel path, and
 * isDone reports when both have happened. The bitmap is static and shared by every instance.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;

public final class PrismPiece extends GameDevice {
	public static Bitmap prismBitmap;
	/**
	 * Both flags are only ever set to true in this class and copy does not carry them, so a copy
	 * starts with both false.
	 */
	private boolean collecting;
	private boolean emitting;
	private Matrix matrix;
	
	/**
	 * Creates a prism piece with the given context and direction.
	 * 
	 * @param cont
	 *            The application context that can access application-specific
	 *            resources and call application-level operations.
	 * @param rot
	 *            The piece's initial rotation.
	 */
	public PrismPiece(Context cont, Direction rot) {
		super(cont, rot);
		if (prismBitmap == null)
			prismBitmap = BitmapUtils.decodeResourceScaled(cont.getResources(),
			                                               R.drawable.prism,
			                                               Bitmap.Config.ARGB_8888,
			                                               null, null);
		matrix = new Matrix();
	}
	
	/**
	 * Renders the prism real quick.
	 */
	@Override
	public boolean draw(Canvas canvas, RectF rect) {
		if (prismBitmap != null && !prismBitmap.isRecycled()
				&& rotation != Direction.INVALID) {
			int index = DirectionUtils.toIndex(rotation);
			GameDevice.fitBitmap(matrix, prismBitmap, rect, index * 45f);
			canvas.drawBitmap(prismBitmap, matrix, null);
		}
		return false;
	}
	
	/**
	 * Splits or collapses the incoming beams based on the current rotation and
	 * direction of the incoming beam.
	 */
	@Override
	public Prism[] receive(Prism beam) {
		tick();
		beam.finish();
		
		Direction dir = beam.getResolvedDirection();
		
		// A beam heading opposite to the rotation is split; a colorless beam skips this branch and
		// is tested against the other headings instead.
		if (rotation == DirectionUtils.opposite(dir)
				&& beam.getColor() != BeamColor.NONE) {
			collecting = true;
			ArrayList<Prism> list = new ArrayList<Prism>();
			Prism red = new Prism();
			Prism green = new Prism();
			Prism blue = new Prism();
			// Each channel leaves on its own heading: red turns right of the rotation, green goes
			// opposite it and blue turns left. If the split fails the list stays empty.
			if (beam.splitIntoChannels(red, green, blue)) {
				if (red.getColor() != BeamColor.NONE) {
					red.setDirection(DirectionUtils.turnRight(rotation));
					list.add(red);
				}
				if (green.getColor() != BeamColor.NONE) {
					green.setDirection(DirectionUtils.opposite(rotation));
					list.add(green);
				}
				if (blue.getColor() != BeamColor.NONE) {
					blue.setDirection(DirectionUtils.turnLeft(rotation));
					list.add(blue);
				}
			}
			return receiveAll(list.toArray(new Prism[0]));
		} else if (dir == DirectionUtils.turnLeft(rotation)) {
			emitting = true;
			Prism temp = Prism.extractRed(beam);
			if (temp != null) {
				temp.setDirection(rotation);
				return receiveAll(new Prism[] { temp });
			}
		} else if (dir == rotation) {
			emitting = true;
			Prism temp = Prism.extractGreen(beam);
			if (temp != null) {
				temp.setDirection(rotation);
				return receiveAll(new Prism[] { temp });
			}
		} else if (dir == DirectionUtils.turnRight(rotation)) {
			emitting = true;
			Prism temp = Prism.extractBlue(beam);
			if (temp != null) {
				temp.setDirection(rotation);
				return receiveAll(new Prism[] { temp });
			}
		}
		return null;
	}
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public GameDevice copy() {
		PrismPiece copy = new PrismPiece(context, rotation);
		copy.powered = powered;
		return copy;
	}
	
	@Override
	public void release() {
		super.release();
		
		if (prismBitmap != null) {
			prismBitmap.recycle();
			prismBitmap = null;
		}
	}

	/**
	 * True once this prism has both split a beam and emitted a single channel.
	 */
	public boolean isDone() {
		return collecting && emitting;
	}
}
