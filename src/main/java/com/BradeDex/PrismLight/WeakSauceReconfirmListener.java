/*
 * Dialog click handler that only shows a toast confirming weak sauce stays on.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Shows a toast confirming that weak sauce stays on.
 */
final class WeakSauceReconfirmListener implements DialogInterface.OnClickListener {
	
	final PrismLight activity;
	final Context context;
	
	WeakSauceReconfirmListener(PrismLight activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Neither the weak_sauce preference nor the weak sauce view is touched here.
		Toast.makeText(context, "WEAK SAUCE RECONFIRMED!!!", Toast.LENGTH_SHORT).show();
	}
	
}
