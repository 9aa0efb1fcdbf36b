/*
 * Dialog click handler that turns weak sauce off. It hides the activity's weak sauce view and
 * writes false to the weak_sauce preference. It then shows a short toast confirming the change.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

/**
 * Hides the weak sauce view and turns the
 * weak sauce setting off.
 */
final class WeakSauceAvertedListener implements DialogInterface.OnClickListener {
	
	final PrismLight activity;
	final Context context;
	
	WeakSauceAvertedListener(PrismLight activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// GONE also removes the view from layout, not just from sight.
		activity.weakSauceView.setVisibility(View.GONE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("weak_sauce", false);
		// commit writes synchronously, so the setting is saved before the toast appears.
		editor.commit();
		Toast.makeText(context, "Phewww... weak sauce averted...", Toast.LENGTH_SHORT).show();
	}
	
}
