package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Handles a click on the fail dialog in PlayGame and
 * stops the dialog from being shown again.
 */
final class FailDialogListener implements DialogInterface.OnClickListener {
	
	final PlayGame game;
	final Context context;
	
	FailDialogListener(PlayGame game, Context context) {
		this.game = game;
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clears the flag for the running game at once. The committed "show_fail" preference keeps
		// the dialog hidden in later sessions.
		game.showFailHints = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_fail", false);
		editor.commit();
	}
	
}
