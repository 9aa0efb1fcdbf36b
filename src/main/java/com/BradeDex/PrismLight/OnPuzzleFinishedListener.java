package com.BradeDex.PrismLight;

/**
 * Told by a {@link ToolsView} which tool the player picked.
 */
public interface OnPuzzleFinishedListener {
	/**
	 * @param tile The tool picked, or an {@link EmptyDevice} when none is.
	 */
	public void onTileSelected(GameDevice tile);
}
