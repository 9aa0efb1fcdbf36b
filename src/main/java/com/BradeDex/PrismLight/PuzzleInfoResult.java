package com.BradeDex.PrismLight;

/**
 * Result returned from a {@link OnlineService} call.
 */
public final class PuzzleInfoResult extends Result {
	
	/**
	 * Null whenever success is false.
	 */
	public PuzzleInfo[] puzzles;
	
	public PuzzleInfoResult(boolean success, String message, PuzzleInfo[] puzzles) {
		super(success, message);
		this.puzzles = puzzles;
	}
	
}
