package com.BradeDex.PrismLight;

/**
 * Result returned from an {@link OnlineService} call.
 */
public class Result {
	
	public boolean success;
	/**
	 * Empty on success in every OnlineService call.
	 */
	public String message;
	
	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
}
