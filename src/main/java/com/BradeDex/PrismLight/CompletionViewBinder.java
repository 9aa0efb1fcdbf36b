package com.BradeDex.PrismLight;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Binds a recent puzzle's completion code to its icon and its rating to its rating bar; the text
 * views are bound as usual.
 */
final class CompletionViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view.getId() == R.id.completion_status) {
			// parseInt throws unless the text is a number; codes other than 1 to 3 clear the icon.
			int code = Integer.parseInt(textRepresentation);
			((ImageView) view).setImageBitmap(code == 3 ? RecentPuzzles.topPlayerIcon
					: code == 2 ? RecentPuzzles.finishedIcon
					: code == 1 ? RecentPuzzles.attemptedIcon : null);
			return true;
		} else if (view.getId() == R.id.rating_online) {
			((RatingView) view).setRating(Math.round(((Float) data).floatValue()));
			return true;
		}
		// False lets SimpleAdapter bind every other view itself.
		return false;
	}
}
