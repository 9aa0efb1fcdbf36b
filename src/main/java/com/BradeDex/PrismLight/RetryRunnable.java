/*
 * Reruns first-run setup through setupFirstRun(true) on the activity that posted it.
 */
package com.BradeDex.PrismLight;

final class RetryRunnable implements Runnable {
	
	final RetryListener listener;
	
	RetryRunnable(RetryListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.activity.setupFirstRun(true);
	}
}
