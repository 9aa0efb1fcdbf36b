package com.BradeDex.PrismLight;

/**
 * Represents possible orientations in game play.
 * 
 */
public enum Direction {
	/**
	 * Facing N.
	 */
	NORTH,

	/**
	 * Facing NE.
	 */
	NORTH_EAST,

	/**
	 * Facing E.
	 */
	EAST,

	/**
	 * Facing SE.
	 */
	SOUTH_EAST,

	/**
	 * Facing S.
	 */
	SOUTH,

	/**
	 * Facing SW.
	 */
	SOUTH_WEST,

	/**
	 * Facing W.
	 */
	WEST,

	/**
	 * Facing NW.
	 */
	NORTH_WEST,

	/**
	 * Rotating clockwise.
	 */
	CLOCKWISE,

	/**
	 * Rotating counterclockwise.
	 */
	COUNTER_CLOCKWISE,

	/**
	 * Unspecified state.
	 */
	INVALID
}
