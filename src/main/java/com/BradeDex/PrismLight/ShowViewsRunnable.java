/*
 * Makes the four main menu buttons appear. It starts the same slide-in-from-top animation on each
 * button, then makes them visible. Because it touches views, it must run on the UI thread.
 */
package com.BradeDex.PrismLight;

import android.view.View;

/**
 * Shows the main menu buttons with a slide in animation.
 */
final class ShowViewsRunnable implements Runnable {
	
	final PrismLight activity;
	
	ShowViewsRunnable(PrismLight activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		activity.creditsButton.startAnimation(activity.slideInTopAnimation);
		activity.levelEditorButton.startAnimation(activity.slideInTopAnimation);
		activity.settingsButton.startAnimation(activity.slideInTopAnimation);
		activity.startGameButton.startAnimation(activity.slideInTopAnimation);
		activity.startGameButton.setVisibility(View.VISIBLE);
		activity.creditsButton.setVisibility(View.VISIBLE);
		activity.levelEditorButton.setVisibility(View.VISIBLE);
		activity.settingsButton.setVisibility(View.VISIBLE);
	}
}
