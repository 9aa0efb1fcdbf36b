/*
 * A device with no behaviour of its own, keeping GameDevice's default receive and draw; a copy
 * keeps context, rotation and powered but starts with empty connections.
 */
package com.BradeDex.PrismLight;

import android.content.Context;

public final class EmptyDevice extends GameDevice {
	public EmptyDevice(Context context, Direction orientation) {
		super(context, orientation);
	}

	@Override
	public final Object clone() {
		return copy();
	}

	@Override
	public final GameDevice copy() {
		// Use copy constructor
		EmptyDevice copy = new EmptyDevice(context, rotation);

		// Copy relevant properties
		copy.powered = powered;

		return copy;
	}
}
