/*
 * Uploads pending puzzle scores in the background, rate-limited by a stored timestamp.
 * doInBackground returns false without any work while the last successful run is newer than the
 * configured interval, unless the override preference is set. onPostExecute stores the current
 * time only when true comes back, so a skipped or failed run leaves the timestamp unchanged.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

final class ScoresUpdateTask extends AsyncTask {
	private RatingsTaskInput host;

	public ScoresUpdateTask(RatingsTaskInput host) {
		this.host = host;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		// Extract input arguments
		Context context = host.context;
		Credentials credentials = host.credentials;
		String username = credentials.username;
		String password = credentials.password;

		// Retrieve settings
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean override = preferences.getBoolean("sync_freq_override", false);
		long lastUpdate = preferences.getLong("scores_last_update", 0);
		long frequency = Long.parseLong(preferences.getString(
				"update_frequency", "86400000"));

		// Determine if we are able to sync
		long elapsed = System.currentTimeMillis() - lastUpdate;
		// With the default interval of 86400000 ms, an update 1000 ms ago is skipped, a stored 0
		// runs, and a negative elapsed time, from a clock set back, is also skipped.
		if (!override && (elapsed < frequency || elapsed < 0)) {
			// Not due yet, so report that nothing was updated
			return Boolean.valueOf(false);
		}

		// Open the puzzle store
		PuzzleStore puzzleStore = new PuzzleStore(context);
		boolean success = true;

		// Push new scores
		if (username != null && !username.equals("") && password != null
				&& !password.equals("")) {
			// Without credentials this block is passed over and success stays true, so the
			// timestamp still advances.
			Puzzle[] scores = puzzleStore.getPuzzlesScorePending();
			if (scores != null && scores.length > 0) {
				Result result = OnlineService.submitScores(scores,
						credentials);
				if (result.success) {
					puzzleStore.markScoresUploaded(RatingUtils.toLocalIds(scores));
				} else {
					success = false;
				}
			}
		}

		// Return our success code
		return Boolean.valueOf(success);
	}

	@Override
	protected final void onPostExecute(Object result) {
		boolean success = ((Boolean) result).booleanValue();

		// Save the last update time
		if (success) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(host.context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("scores_last_update", System.currentTimeMillis());
			editor.commit();
		}
	}
}
