package com.BradeDex.PrismLight;

/**
 * Receives beams that finished animating and returns the beams they trigger, or null.
 */
public interface BeamHandler {
	/**
	 * This method is called when a beam has reached the end of its animation.
	 * 
	 * @param beam
	 *            The beam.
	 * @return The set of new beams triggered by the listener.
	 */
	public Prism[] handleBeam(Prism beam);

}
