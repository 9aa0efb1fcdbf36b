package com.BradeDex.PrismLight;

import android.os.Handler;
import android.os.Message;

/**
 * Redraws the board on message 0; used to hold the frame rate under its cap.
 */
final class RedrawHandler extends Handler {

	final BoardView view;

	RedrawHandler(BoardView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// invalidate only requests a redraw; onDraw runs later on the UI thread.
			view.invalidate();
			break;

		default:
			super.handleMessage(msg);
		}
	}
}
