package com.BradeDex.PrismLight;

/**
 * Static helpers for {@link BeamColor}: the red (4), green (2) and blue (1) bit mask of a colour,
 * its channels, blending and its ARGB value.
 */
public final class ColorHelper {
	public static int toMask(BeamColor color) {
		// Valid only while BeamColor keeps its bit order, for example RED as ordinal 4.
		return color.ordinal();
	}

	/**
	 * Only the lowest three bits are used.
	 */
	public static BeamColor fromMask(int mask) {
		// The mask keeps any int, even a negative one, within the eight constants; 12 & 7 is 4,
		// which is RED.
		return BeamColor.values()[mask & 7];
	}

	public static boolean hasRed(BeamColor color) {
		return (toMask(color) & 4) != 0;
	}

	public static boolean hasGreen(BeamColor color) {
		return (toMask(color) & 2) != 0;
	}

	public static boolean hasBlue(BeamColor color) {
		return (toMask(color) & 1) != 0;
	}

	/**
	 * Keeps only the channels both colours share, as light through a filter; magenta through
	 * yellow gives red.
	 */
	public static BeamColor blend(BeamColor first, BeamColor second) {
		// NONE on either side gives NONE; WHITE leaves the other colour unchanged.
		return fromMask(toMask(first) & toMask(second));
	}

	/**
	 * Opaque ARGB with each present channel at full strength; NONE is black.
	 */
	public static int toArgb(BeamColor color) {
		return 0xff000000 | (hasRed(color) ? 0xff0000 : 0) | (hasGreen(color) ? 0xff00 : 0)
				| (hasBlue(color) ? 0xff : 0);
	}
}
