/*
 * Runs OnlineService.downloadPuzzle off the UI thread when the id is positive, then discards its
 * Result and returns null.
 */
package com.BradeDex.PrismLight;

import android.os.AsyncTask;

final class DownloadPuzzleTask extends AsyncTask {
	
	private long puzzleId;
	
	public DownloadPuzzleTask(long id) {
		puzzleId = id;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		if (puzzleId > 0) {
			OnlineService.downloadPuzzle(puzzleId);
		}
		return null;
	}
	
}
