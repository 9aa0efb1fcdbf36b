package com.BradeDex.PrismLight;

/**
 * This class acts as a data structure to store the data member of the
 * individual channels of a prism. This includes the active flag and the
 * dash side of each channel.
 */
public final class ChannelState {

    // channel state
    boolean active;
    /**
     * NONE, LEFT, RIGHT or BOTH; the prism keeps NONE for inactive channels.
     */
    Side side;
}
