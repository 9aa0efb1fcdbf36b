package com.BradeDex.PrismLight;

import android.os.Handler;
import android.os.Message;

/**
 * Moves the credits to the next slide on message 0.
 */
final class CreditsHandler extends Handler {

	final Credits credits;

	CreditsHandler(Credits credits) {
		this.credits = credits;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// The index moves first so that showSlide shows the following slide.
			credits.slideIndex++;
			credits.showSlide();
			break;

		default:
			super.handleMessage(msg);
		}
	}
}
