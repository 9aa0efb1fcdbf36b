package com.BradeDex.PrismLight;

/**
 * Simple container for a username/password combo.
 */
public final class Credentials {
	
	/**
	 * Both fields are sent unchanged as the username and password request parameters.
	 */
	String username;
	String password;
	
	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
}
