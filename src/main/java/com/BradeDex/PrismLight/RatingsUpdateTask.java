package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Background sync of puzzle ratings: uploads pending local ratings when credentials exist, then
 * refreshes global ratings, titles and top scores for every stored puzzle.
 */
final class RatingsUpdateTask extends AsyncTask {
	private RatingsTaskInput host;

	public RatingsUpdateTask(RatingsTaskInput host) {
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
		long lastUpdate = preferences.getLong("ratings_last_update", 0);
		// The preference is stored as a string, so a non-numeric value throws here. The default of
		// 86400000 ms is 24 hours.
		long frequency = Long.parseLong(preferences.getString(
				"update_frequency", "86400000"));

		// Determine if we are able to sync
		long elapsed = System.currentTimeMillis() - lastUpdate;
		// A negative elapsed time means the clock went back past the last update, so the sync is
		// skipped rather than treated as overdue. The override flag bypasses both checks.
		if (!override && (elapsed < frequency || elapsed < 0)) {
			// Not due yet, so report that nothing was updated
			return Boolean.valueOf(false);
		}

		// Open the puzzle store
		PuzzleStore puzzleStore = new PuzzleStore(context);
		boolean success = true;

		// Push new ratings
		if (username != null && !username.equals("") && password != null
				&& !password.equals("")) {
			Puzzle[] ratings = puzzleStore.getPuzzlesRatingsPending();
			if (ratings != null && ratings.length > 0) {
				Result result = OnlineService.ratePuzzles(ratings,
						credentials);
				if (result.success) {
					// Pending ratings are only marked uploaded after the service reports success,
					// so a failed upload is retried on the next run.
					puzzleStore.markRatingsUploaded(RatingUtils.toLocalIds(ratings));
				} else {
					success = false;
				}
			}
		}

		// Fetch current ratings
		Puzzle[] puzzles = puzzleStore.getAllPuzzles();
		// The fetch runs even without credentials, so anonymous users still receive global ratings,
		// titles and top scores.
		PuzzleInfoResult result = OnlineService.fetchPuzzleInfo(puzzles);
		if (result.success) {
			// Calculate local puzzle IDs
			PuzzleInfo[] puzzleInfo = result.puzzles;
			long[] puzzleIds = new long[puzzleInfo.length];
			for (int i = 0; i < puzzleInfo.length; i++) {
				// Server entries are mapped back to local rows through their global id.
				puzzleIds[i] = puzzleStore.findIdByGlobalId(puzzleInfo[i].globalId);

				// Update ratings (-1 means no rating)
				if (puzzleInfo[i].rating != -1.0F) {
					if (!puzzleStore.setGlobalRating(puzzleIds[i],
							puzzleInfo[i].rating)) {
						success = false;
					}
				}

				// Update titles
				if (puzzleInfo[i].title != null) {
					if (!puzzleStore.setGlobalTitle(puzzleIds[i],
							puzzleInfo[i].title)) {
						success = false;
					}
				}

				// Update top scores
				if (puzzleInfo[i].topScore != null) {
					if (!puzzleStore.setGlobalScore(puzzleIds[i],
							puzzleInfo[i].topScore)) {
						success = false;
					}
				}
			}
		} else {
			success = false;
		}

		// Return our success code
		return Boolean.valueOf(success);
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Returning false, including "not due yet", leaves the stored timestamp untouched, so the
		// next run retries.
		boolean success = ((Boolean) result).booleanValue();

		// Save the last update time
		if (success) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(host.context);
			SharedPreferences.Editor editor = preferences.edit();
			// This runs in onPostExecute, so the timestamp is written on the UI thread and only
			// after a fully successful run.
			editor.putLong("ratings_last_update", System.currentTimeMillis());
			editor.commit();
		}
	}
}
