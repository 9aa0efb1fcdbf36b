package com.BradeDex.PrismLight;

/**
 * Told by a {@link RatingView} the rating the player touched.
 */
public interface PostGameListener {
	/**
	 * @param rating From 0 to 4.
	 */
	public void setRating(int rating);
}
