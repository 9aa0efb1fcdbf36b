package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Imports the built-in puzzles again when the dialog button is clicked.
 */
final class ImportFixListener implements DialogInterface.OnClickListener {

	final StagePicker activity;
	final Context context;

	ImportFixListener(StagePicker activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each click builds a new PuzzleStore from the stored context.
		new PuzzleStore(context).populateStaticPuzzles();
	}
}
