package com.BradeDex.PrismLight;

import android.content.DialogInterface;

/**
 * Retries the first run setup when the dialog button is clicked.
 */
final class RetryListener implements DialogInterface.OnClickListener {
	
	/**
	 * Read by RetryRunnable to reach the activity.
	 */
	final PrismLight activity;
	
	RetryListener(PrismLight activity) {
		this.activity = activity;
	}
	// Posts the retry to the activity's UI handler.
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.uiHandler.post(new RetryRunnable(this));
	}
}
