/*
 * Holds the success flag and message from a performance upload call.
 */
package com.BradeDex.PrismLight;

public final class ServerResponse {
	
	boolean success;
	String message;
	
	public ServerResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
}
