package com.BradeDex.PrismLight;

/**
 * Listens to tools being placed on a {@link BoardView}.
 */
public interface MoveListener {
}
