package com.BradeDex.PrismLight;

/**
 * Identifies which sides of the prism get dashes.
 */
public enum Side {
	
	/**
	 * No dashes.
	 */
	NONE,
	
	/**
	 * Dashes on the left only.
	 */
	LEFT,
	
	/**
	 * Dashes on the right only.
	 */
	RIGHT,
	
	/**
	 * Dashes on the left and right.
	 */
	BOTH
}
