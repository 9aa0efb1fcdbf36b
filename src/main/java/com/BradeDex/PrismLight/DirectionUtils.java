package com.BradeDex.PrismLight;

import android.graphics.PointF;

/**
 * Static utility methods for Direction operations.
 * 
 */
public final class DirectionUtils {
	/**
	 * Static utility method to translate {@link Direction} to an integer index (INVALID maps to -1).
	 * 
	 * @param direction
	 *            The direction to translate.
	 * @return The int representing the given Direction.
	 */
	public static int toIndex(Direction direction) {
		int directionAsInt = -1;

		// A null direction throws from the switch.
		switch (direction) {
		case NORTH:
			directionAsInt = 0;
			break;

		case NORTH_EAST:
			directionAsInt = 1;
			break;

		case EAST:
			directionAsInt = 2;
			break;

		case SOUTH_EAST:
			directionAsInt = 3;
			break;

		case SOUTH:
			directionAsInt = 4;
			break;

		case SOUTH_WEST:
			directionAsInt = 5;
			break;

		case WEST:
			directionAsInt = 6;
			break;

		case NORTH_WEST:
			directionAsInt = 7;
			break;

		case CLOCKWISE:
			directionAsInt = 8;
			break;

		case COUNTER_CLOCKWISE:
			directionAsInt = 9;
			break;
		}

		return directionAsInt;
	}

	/**
	 * Static utility method to translate integers to a {@link Direction} representation.
	 * 
	 * @param direction
	 *            An integer to be converted into a Direction.
	 * @return The Direction representing the passed in integer.
	 */
	public static Direction fromIndex(int direction) {
		Direction directionValue = Direction.INVALID;

		switch (direction) {
		case 0:
			directionValue = Direction.NORTH;
			break;

		case 1:
			directionValue = Direction.NORTH_EAST;
			break;

		case 2:
			directionValue = Direction.EAST;
			break;

		case 3:
			directionValue = Direction.SOUTH_EAST;
			break;

		case 4:
			directionValue = Direction.SOUTH;
			break;

		case 5:
			directionValue = Direction.SOUTH_WEST;
			break;

		case 6:
			directionValue = Direction.WEST;
			break;

		case 7:
			directionValue = Direction.NORTH_WEST;
			break;

		case 8:
			directionValue = Direction.CLOCKWISE;
			break;

		case 9:
			directionValue = Direction.COUNTER_CLOCKWISE;
			break;
		}

		return directionValue;
	}

	/**
	 * Static utility method to determine the approx angle the ray is deflected during collision.
	 * 
	 * @param collisionDirection
	 *            The direction the ray hits the rotating object.
	 * @param origin
	 *            The {@link PointF} that represents the beam's origin.
	 * @param endPoint
	 *            The {@link PointF} that represents the beam's end point.
	 * @return The reflected direction.
	 */
	public static Direction deflect(Direction collisionDirection, PointF origin, PointF endPoint) {
		Direction reflectedDir = Direction.INVALID;

		if (collisionDirection == Direction.INVALID) {
			reflectedDir = collisionDirection;
		}
		else if (collisionDirection == Direction.CLOCKWISE || collisionDirection == Direction.COUNTER_CLOCKWISE) {
			if (origin == null || endPoint == null) {
				reflectedDir = Direction.INVALID;
			}
			else {
				// The vector runs from the end point back to the origin.
				double dx = origin.x - endPoint.x;
				double dy = origin.y - endPoint.y;

				// Calculate the angle of the ray.
				double angle = (Math.toDegrees(Math.atan2(dx, dy)) + 270) % 360;

				// In every sector the two rotation senses give opposite compass directions.
				if (angle < 22.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.NORTH
							: Direction.SOUTH;
				}
				else if (angle < 67.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.NORTH_WEST
							: Direction.SOUTH_EAST;
				}
				else if (angle < 112.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.WEST : Direction.EAST;
				}
				else if (angle < 157.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.SOUTH_WEST
							: Direction.NORTH_EAST;
				}
				else if (angle < 202.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.SOUTH
							: Direction.NORTH;
				}
				else if (angle < 247.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.SOUTH_EAST
							: Direction.NORTH_WEST;
				}
				else if (angle < 292.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.EAST : Direction.WEST;
				}
				else if (angle < 337.5) {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.NORTH_EAST
							: Direction.SOUTH_WEST;
				}
				else {
					reflectedDir = collisionDirection == Direction.COUNTER_CLOCKWISE ? Direction.NORTH : Direction.SOUTH;
				}
			}
		}
		else {
			reflectedDir = collisionDirection;
		}

		return reflectedDir;
	}

	/**
	 * Determines if either Direction is along the same axis (North and South, East and West).
	 * 
	 * @param dir0
	 *            The first Direction.
	 * @param dir1
	 *            The second Direction.
	 * @return TRUE if either Direction is along the same axis (ie: North and South, East and West) or false if not.
	 */
	public static boolean matchesAxis(Direction dir0, Direction dir1) {
		// True for the same direction too, not only opposites.
		return dir0 != Direction.INVALID && dir1 != Direction.INVALID && (dir0 == dir1 || dir0 == opposite(dir1));
	}

	/**
	 * @param dir0
	 *            The rotation.
	 * @return The arc opposite of this rotation.
	 */
	public static Direction opposite(Direction dir0) {
		Direction directionValue = dir0;

		if (dir0 == Direction.INVALID) {
			directionValue = Direction.INVALID;
		}
		else if (dir0 == Direction.CLOCKWISE) {
			directionValue = Direction.COUNTER_CLOCKWISE;
		}
		else if (dir0 == Direction.COUNTER_CLOCKWISE) {
			directionValue = Direction.CLOCKWISE;
		}
		else {
			// Four steps of 45 degrees give the opposite, e.g. EAST (2) becomes WEST (6).
			directionValue = fromIndex((toIndex(dir0) + 4) % 8);
		}

		return directionValue;
	}

	/**
	 * @param dir0
	 *            The first direction.
	 * @param dir1
	 *            The second direction.
	 * @return TRUE if the first direction is 90 degrees clockwise or counterclockwise of the second.
	 */
	public static boolean isAdjacent(Direction dir0, Direction dir1) {
		return dir0 != Direction.INVALID && dir1 != Direction.INVALID && (dir0 == turnLeft(dir1) || dir0 == turnRight(dir1));
	}

	/**
	 * @param dir0
	 *            The current Direction.
	 * @return The Direction 90 degrees counterclockwise of the specified Direction.
	 */
	public static Direction turnLeft(Direction dir0) {
		Direction directionValue = dir0;
		if (dir0 == Direction.INVALID) {
			directionValue = Direction.INVALID;
		}
		else {
			// Adding 6 modulo 8 is two steps back, e.g. NORTH (0) gives WEST (6); CLOCKWISE (8)
			// wraps to NORTH.
			int left = (toIndex(dir0) + 6) % 8;
			directionValue = fromIndex(left);
		}

		return directionValue;
	}

	/**
	 * @param dir0
	 *            The current Direction.
	 * @return The Direction 90 degrees clockwise of the specified Direction.
	 */
	public static Direction turnRight(Direction dir0) {
		Direction directionValue = dir0;
		
		if (dir0 == Direction.INVALID) {
			directionValue = Direction.INVALID;
		}
		else {
			// Two steps of 45 degrees, e.g. WEST (6) gives NORTH (0); CLOCKWISE wraps to SOUTH.
			int right = (toIndex(dir0) + 2) % 8;
			directionValue = fromIndex(right);
		}

		return directionValue;
	}
}
