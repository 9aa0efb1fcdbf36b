package com.BradeDex.PrismLight;

/**
 * The colours of light. Each colour is a mix of the red (4), green (2) and blue (1) bits, and the
 * constants are declared in the order of their bits, so NONE is 0 and WHITE is 7.
 */
public enum BeamColor {
	/**
	 * Reordering these breaks ColorHelper, which uses each ordinal as the colour's bit mask.
	 */
	NONE, BLUE, GREEN, CYAN, RED, MAGENTA, YELLOW, WHITE
}
