package com.BradeDex.PrismLight;

import android.graphics.PointF;

/**
 * The centres of the eight cells around one board cell, and which of its four sides a black hole
 * blocks; used to bend beams.
 */
final class CellCorners {
	/**
	 * All eight points start null until the caller fills them in.
	 */
	PointF north;
	PointF northEast;
	PointF east;
	PointF southEast;
	PointF south;
	PointF southWest;
	PointF west;
	PointF northWest;
	boolean blockedNorth;
	boolean blockedEast;
	boolean blockedSouth;
	boolean blockedWest;
}
