package com.BradeDex.PrismLight;

/**
 * The touch a view is following: the board's cell, direction sector and remove button, or the
 * tool bin's arrow or cell.
 */
final class TouchState {
	boolean active;
	int row = -1;
	int col = -1;
	boolean toolsShown;
	int sector;
	boolean removeSelected;
	boolean upArrow;
	boolean downArrow;
	int cellIndex = -1;

	/**
	 * Forgets the touch on the tool bin.
	 */
	void reset() {
		// Row, column, sector and removeSelected are kept; only the tool bin touch is cleared.
		active = false;
		upArrow = false;
		downArrow = false;
		cellIndex = -1;
	}
}
