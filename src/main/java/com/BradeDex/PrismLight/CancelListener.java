package com.BradeDex.PrismLight;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Sets a canceled result and finishes the activity
 * when the dialog button is clicked.
 */
final class CancelListener implements DialogInterface.OnClickListener {
	
	final PrismLight activity;
	
	CancelListener(PrismLight activity) {
		this.activity = activity;	
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Sets the result before finishing, so the activity that started this one receives
		// RESULT_CANCELED.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
	
}
