package com.BradeDex.PrismLight;

import android.content.Context;

/**
 * Starts the background syncs of ratings, titles and scores with the online database.
 */
public final class RatingUtils {

	/**
	 * Uploads the pending ratings and scores, when the credentials are given, and fetches the
	 * global ratings, titles and top scores.
	 */
	public static void sync(Context context, String username, String password) {
		RatingsTaskInput input = new RatingsTaskInput(context, new Credentials(username, password));
		// Both tasks share one input, and so the same context and credentials.
		new RatingsUpdateTask(input).execute();
		new ScoresUpdateTask(input).execute();
	}

	/**
	 * The first run's sync, right after the built-in puzzles are imported: nothing has been
	 * played yet, so there are no scores to upload, only the global ratings, titles and top
	 * scores to fetch.
	 */
	public static void initialSync(Context context, String username, String password) {
		// No ScoresUpdateTask runs here, so nothing is uploaded and no top scores are fetched on
		// the first run.
		new RatingsUpdateTask(new RatingsTaskInput(context, new Credentials(username, password)))
				.execute();
	}

	/**
	 * @return The local ids of the puzzles.
	 */
	public static long[] toLocalIds(Puzzle[] puzzles) {
		// The ids keep the order of the array; an empty array gives an empty one.
		long[] ids = new long[puzzles.length];
		for (int i = 0; i < puzzles.length; i++) {
			ids[i] = puzzles[i].localId;
		}
		return ids;
	}

}
