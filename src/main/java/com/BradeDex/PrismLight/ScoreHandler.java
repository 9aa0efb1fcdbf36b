/*
 * Handles message code 0 by scanning the board for a win and building a score. Messages with other
 * codes go to Handler's default handling. The board is won when it has at least one goal and every
 * goal is powered. The score then counts unlocked non-empty tiles and the solve time, adds
 * bonuses, and passes it with an fps sample to the solved listener.
 */
package com.BradeDex.PrismLight;

import android.os.Handler;
import android.os.Message;

/**
 * Handles messages sent to the view to check for a win and evaluate the score.
 */
final class ScoreHandler extends Handler {
	
	final BoardView view;
	
	ScoreHandler(BoardView view) {
		this.view = view;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Check for a win and report the score.
		case 0:
			if (view.solvedListener != null) {
				boolean won = true;
				boolean goalPresent = false;
				int prismTotal = 0;
				int bonusTileTotal = 0;
				// Loops stop as soon as an unpowered goal clears won; prism and bonus totals are
				// then partial but unused.
				for (int x = 0; x < view.rows && won; x++) {
					for (int y = 0; y < view.cols && won; y++) {
						if (view.tiles[x][y] instanceof GoalDevice) {
							goalPresent = true;
							if (!view.tiles[x][y].isPowered()) {
								won = false;
							}
						}
						if (view.tiles[x][y] instanceof PrismPiece && ((PrismPiece)view.tiles[x][y]).isDone()) {
							prismTotal++;
						}
						if (view.bonusTiles != null && view.bonusTiles[x][y]) {
							bonusTileTotal += view.tiles[x][y].getTotal();
						}
					}
				}
				if (won && goalPresent) {
					GameResult score = new GameResult();
					score.playerName = null;
					score.penalty = view.getSolveSeconds();
					score.cost = 0;
					boolean perfect = true;
					// Only the interior is scored; the outer two rows and columns on each side are
					// skipped.
					for (int x = 2; x < view.rows - 2; x++) {
						for (int y = 2; y < view.cols - 2; y++) {
							if (!(view.tiles[x][y] instanceof EmptyDevice) && !view.locked[x][y]) {
								score.cost++;
							}
							if (perfect && view.tiles[x][y] instanceof MirrorPiece && !view.locked[x][y]) {
								perfect = false;
							}
						}
					}
					// Example: perfect, 2 finished prisms and bonus tiles totalling 3 add 500 +
					// 1000 + 750 = 2250.
					if (perfect) {
						score.bonus += 500;
					}
					score.bonus += prismTotal * 500;
					score.bonus += bonusTileTotal * 250;
					FpsSample sample = new FpsSample();
					// Frames over elapsed time times 1000; for example, 1200 frames over 40000
					// gives 30.
					sample.playingFps = (float)view.playFrames / (float)view.playTime * 1000.0f;
					sample.solvingFps = (float)view.solveFrames / (float)view.solveTime * 1000.0f;
					view.solvedListener.onPuzzleFinished(score, sample);
				}
				else {
					// A null score and sample tell the listener the board is not solved.
					view.solvedListener.onPuzzleFinished(null, null);
				}
			}
			break;
		
		default:
			super.handleMessage(msg);
		}
	}
	
}
