package com.BradeDex.PrismLight;

import android.content.Context;

/**
 * A device that absorbs prisms. Unlike the other absorbers, it does not count a tick.
 */
public final class SinkDevice extends GameDevice {
	public SinkDevice(Context context, Direction orientation) {
		super(context, orientation);
	}

	@Override
	public final Prism[] receive(Prism pulse) {
		// Everything that comes here, goes no further
		pulse.finish();
		return null;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		GameDevice copy = new SinkDevice(context, rotation);

		// Copy relevant properties
		copy.powered = powered;

		return copy;
	}
}
