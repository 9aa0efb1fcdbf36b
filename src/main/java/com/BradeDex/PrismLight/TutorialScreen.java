package com.BradeDex.PrismLight;

/**
 * One screen of a tutorial.
 */
final class TutorialScreen {

	/** The image drawn over the background, or -1 for text only. */
	final int imageResId;
	final String text;

	TutorialScreen(int imageResId, String text) {
		// Both values are stored as given, with no check for null text.
		this.imageResId = imageResId;
		this.text = text;
	}
}
