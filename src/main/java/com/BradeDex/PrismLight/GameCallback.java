package com.BradeDex.PrismLight;

/**
 * Told by a {@link BoardView} when the beams have stopped and the board has been checked.
 */
public interface GameCallback {
	/**
	 * @param gameResult The score, or null when a goal was left dark.
	 * @param fpsSample The frame rates of the game, or null with no score.
	 */
	public void onPuzzleFinished(GameResult gameResult, FpsSample fpsSample);
}
