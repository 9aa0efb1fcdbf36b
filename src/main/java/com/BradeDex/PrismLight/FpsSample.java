package com.BradeDex.PrismLight;

/**
 * Simple container for playing and solving FPS samples.
 */
public final class FpsSample {
	
	/**
	 * Frames per second, computed by ScoreHandler from frame counts and milliseconds.
	 */
	public float playingFps;
	public float solvingFps;
	
}
