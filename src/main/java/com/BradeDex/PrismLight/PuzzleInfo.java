package com.BradeDex.PrismLight;

/**
 * What the online database knows of one puzzle.
 */
public final class PuzzleInfo {

	/**
	 * -1 means not known yet, both for the global id and for the rating.
	 */
	public long globalId = -1;
	public float rating = -1;
	public String title;
	public GameResult topScore;

}
