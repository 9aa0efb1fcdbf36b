package com.BradeDex.PrismLight;

import android.content.Context;

/**
 * What the rating and score sync tasks work with.
 */
final class RatingsTaskInput {

	/**
	 * The rating and score tasks started together share both fields.
	 */
	final Context context;
	final Credentials credentials;

	RatingsTaskInput(Context context, Credentials credentials) {
		this.context = context;
		this.credentials = credentials;
	}

}
