/*
 * Base class for tile devices that records, per edge, which color channels and sides a beam has
 * already crossed, and uses that record to stop repeat beams. The default receive() counts a tick,
 * then either finishes a prism whose active channels are all recorded for its edge or records them
 * through propagate(). Subclasses pass their own output through receiveAll(), which filters and
 * records it the same way. The table and both counters build up across calls until reset() clears
 * them.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class GameDevice {
	protected Context context;

	protected boolean powered;

	protected Direction rotation;

	// [direction][red, green, blue channel][left, right side]
	private boolean[][][] connections;

	/**
	 * Raised by tick(), which each receive override calls first.
	 */
	private int tickCount;

	/**
	 * Raised once per prism that receiveAll() lets through.
	 */
	private int placedCount;

	public GameDevice(Context context, Direction orientation) {
		// One row for every Direction value, each with three channels by two sides; all flags
		// start false.
		this.connections = new boolean[Direction.values().length][3][2];
		this.context = context;
		this.rotation = orientation;
	}

	/**
	 * Puts the bitmap's center on the target's center, scales it to the target's size and rotates
	 * it about that center; for a 100x100 bitmap and target (0,0)-(50,50), the translate is
	 * (-25,-25), and scaling by 0.5 about (50,50) moves corner (0,0) to (25,25), which the
	 * translate brings to (0,0).
	 */
	static protected void fitBitmap(Matrix matrix, Bitmap bitmap, RectF target,
			float rotation) {
		matrix.reset();
		matrix.setTranslate(target.centerX() - bitmap.getWidth() / 2,
				target.centerY() - bitmap.getHeight() / 2);
		matrix.preScale(target.width() / bitmap.getWidth(), target.height()
				/ bitmap.getHeight(), bitmap.getWidth() / 2,
				bitmap.getHeight() / 2);
		// Post-concatenated, so the rotation in degrees turns the already placed image around the
		// target's center.
		matrix.postRotate(rotation, target.centerX(), target.centerY());
	}

	/**
	 * A channel with several primary components sets the flags of each, and a side other than LEFT
	 * or RIGHT sets both halves.
	 */
	private void connect(Direction edge, BeamColor channel, Side side) {
		// Ensure non-null parameters
		if (edge == Direction.INVALID || channel == BeamColor.NONE
				|| side == Side.NONE) {
			return;
		}

		// Connect the appropriate channels
		if (ColorHelper.hasRed(channel)) {
			if (side == Side.LEFT) {
				connections[DirectionUtils.toIndex(edge)][0][0] = true;
			} else if (side == Side.RIGHT) {
				connections[DirectionUtils.toIndex(edge)][0][1] = true;
			} else {
				connections[DirectionUtils.toIndex(edge)][0][0] = true;
				connections[DirectionUtils.toIndex(edge)][0][1] = true;
			}
		}
		if (ColorHelper.hasGreen(channel)) {
			if (side == Side.LEFT) {
				connections[DirectionUtils.toIndex(edge)][1][0] = true;
			} else if (side == Side.RIGHT) {
				connections[DirectionUtils.toIndex(edge)][1][1] = true;
			} else {
				connections[DirectionUtils.toIndex(edge)][1][0] = true;
				connections[DirectionUtils.toIndex(edge)][1][1] = true;
			}
		}
		if (ColorHelper.hasBlue(channel)) {
			if (side == Side.LEFT) {
				connections[DirectionUtils.toIndex(edge)][2][0] = true;
			} else if (side == Side.RIGHT) {
				connections[DirectionUtils.toIndex(edge)][2][1] = true;
			} else {
				connections[DirectionUtils.toIndex(edge)][2][0] = true;
				connections[DirectionUtils.toIndex(edge)][2][1] = true;
			}
		}
	}

	private void propagate(Prism prism) {
		// Corner directions are resolved as in isBlocked(), so connections are recorded under the
		// edge they are checked under.
		Direction edge = prism.getResolvedDirection();
		if (prism.redChannel.active) {
			connect(edge, BeamColor.RED, prism.redChannel.side);
		}
		if (prism.greenChannel.active) {
			connect(edge, BeamColor.GREEN, prism.greenChannel.side);
		}
		if (prism.blueChannel.active) {
			connect(edge, BeamColor.BLUE, prism.blueChannel.side);
		}
	}

	/**
	 * True only when every primary component of the channel has its flag set for the side, and a
	 * side other than LEFT or RIGHT needs both halves; once one check fails, the later ones are
	 * skipped.
	 */
	private boolean isConnected(Direction edge, BeamColor channel, Side side) {
		boolean connected = false;

		// Ensure non-null parameters
		if (edge == Direction.INVALID || channel == BeamColor.NONE
				|| side == Side.NONE) {
			// Counting these cases as not connected means isBlocked() never blocks such a prism,
			// and connect() records nothing for it either.
			return false;
		}

		// Check all necessary channels
		connected = true;
		if (ColorHelper.hasRed(channel)
				&& (side == Side.LEFT ? !(connections[DirectionUtils
						.toIndex(edge)][0][0])
						: (side == Side.RIGHT ? !(connections[DirectionUtils
								.toIndex(edge)][0][1])
								: !(connections[DirectionUtils.toIndex(edge)][0][0]) || !(connections[DirectionUtils
										.toIndex(edge)][0][1])))) {
			connected = false;
		}
		if (ColorHelper.hasGreen(channel)
				&& connected
				&& (side == Side.LEFT ? !(connections[DirectionUtils
						.toIndex(edge)][1][0])
						: (side == Side.RIGHT ? !(connections[DirectionUtils
								.toIndex(edge)][1][1])
								: !(connections[DirectionUtils.toIndex(edge)][1][0]) || !(connections[DirectionUtils
										.toIndex(edge)][1][1])))) {
			connected = false;
		}
		if (ColorHelper.hasBlue(channel)
				&& connected
				&& (side == Side.LEFT ? !(connections[DirectionUtils
						.toIndex(edge)][2][0])
						: (side == Side.RIGHT ? !(connections[DirectionUtils
								.toIndex(edge)][2][1])
								: !(connections[DirectionUtils.toIndex(edge)][2][0])
										|| !(connections[DirectionUtils
												.toIndex(edge)][2][1])))) {
			connected = false;
		}

		return connected;
	}

	/**
	 * A prism with no active channel passes every check and counts as blocked; one with an active
	 * channel on side NONE is never blocked.
	 */
	private boolean isBlocked(Prism prism) {
		// Resolve direction (in case it is a corner)
		Direction edge = prism.getDirection();
		if (edge == Direction.CLOCKWISE || edge == Direction.COUNTER_CLOCKWISE) {
			edge = DirectionUtils.deflect(edge, prism.getOrigin(),
					prism.getEndPoint());
		}

		// If any channel is not connected, return false
		boolean success = true;
		if (prism.redChannel.active) {
			if (!isConnected(edge, BeamColor.RED, prism.redChannel.side)) {
				success = false;
			}
		}
		if (prism.greenChannel.active && success) {
			if (!isConnected(edge, BeamColor.GREEN, prism.greenChannel.side)) {
				success = false;
			}
		}
		if (prism.blueChannel.active && success) {
			if (!isConnected(edge, BeamColor.BLUE, prism.blueChannel.side)) {
				success = false;
			}
		}
		return success;
	}

	public final void setRotation(Direction rotation) {
		this.rotation = rotation;
	}

	public final boolean isPowered() {
		return powered;
	}

	public boolean draw(Canvas canvas, RectF tileRect) {
		// Default implementation
		return false;
	}

	/**
	 * Because propagate() records the prism, a red prism on the LEFT side passes the first time,
	 * and the next red LEFT prism with the same direction is finished.
	 */
	public Prism[] receive(Prism prism) {
		// Record tick
		tick();

		// A prism whose channels are all connected already finishes here;
		// otherwise its channels get connected
		if (isBlocked(prism)) {
			prism.finish();
		} else {
			propagate(prism);
		}
		return null;
	}

	/**
	 * Returns null for null or empty input and when every prism is blocked, never an empty array;
	 * each accepted prism is recorded before the next is checked, so a repeat later in the same
	 * array is dropped.
	 */
	protected final Prism[] receiveAll(Prism[] prisms) {
		List<Prism> outputPrisms;
		Prism[] prismArray = null;

		if (prisms != null && prisms.length != 0) {
			outputPrisms = new ArrayList<Prism>();
			for (int i = 0; i < prisms.length; i++) {
				if (!isBlocked(prisms[i])) {
					outputPrisms.add(prisms[i]);
					propagate(prisms[i]);

					// Record placed prism
					placedCount++;
				}
			}
			if (outputPrisms.size() > 0) {
				prismArray = outputPrisms.toArray(new Prism[0]);
			}
		}

		return prismArray;
	}

	public final void tick() {
		tickCount++;
	}

	public boolean drawOverlay(Canvas canvas, RectF tileRect) {
		// Default implementation
		return false;
	}

	/**
	 * For example, three receive() calls and two placed prisms give 5.
	 */
	public final int getTotal() {
		return placedCount + tickCount;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public abstract GameDevice copy();

	/**
	 * Drops only the context here; overrides also recycle their bitmaps.
	 */
	public void release() {
		// Clear context reference
		this.context = null;
	}

	/**
	 * The tick and placed counters are reset here too, so each fire counts from zero.
	 */
	public void reset() {
		// Reset powered
		powered = false;

		// Reset counters
		tickCount = 0;
		placedCount = 0;

		// Reset internal connections
		for (int i = 0; i < Direction.values().length; i++) {
			// These bounds match the constructor's allocation of three channels by two sides.
			for (int j = 0; j < 3; j++) {
				this.connections[i][j][0] = false;
				this.connections[i][j][1] = false;
			}
		}
	}

	public final Direction getRotation() {
		return rotation;
	}
}
