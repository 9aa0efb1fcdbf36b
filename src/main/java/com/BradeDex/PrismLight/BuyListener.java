package com.BradeDex.PrismLight;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's page of the full version when the dialog button is clicked.
 */
final class BuyListener implements DialogInterface.OnClickListener {

	final PrismLight activity;

	BuyListener(PrismLight activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button index opens the store search; which button was pressed is not checked.
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pub:Lanternworks")));
	}
}
