package com.BradeDex.PrismLight;

/**
 * The score of one finished puzzle. Fewer tools placed is better, then a bigger bonus, then fewer
 * seconds.
 */
public final class GameResult {
	/** The player, or null when the board reports the score. */
	public String playerName;
	/** The tools placed. */
	public int cost;
	/** The seconds taken. */
	public int penalty;
	/** The bonus points. */
	public int bonus;

	/**
	 * Reads the result of {@link #toString()}.
	 * 
	 * @return The score, or null when the text is empty or not a score.
	 */
	public static GameResult fromString(String text) {
		if (text == null || text.equals("")) {
			return null;
		}
		// Limit -1 keeps trailing empty fields, so "a,1,2," yields four fields and then fails on
		// the empty bonus.
		String[] fields = text.split(",", -1);
		// A player name that contains a comma splits into extra fields and is rejected.
		if (fields.length != 4) {
			return null;
		}
		GameResult result = new GameResult();
		try {
			// An empty name stays "" rather than turning back into null.
			result.playerName = fields[0];
			result.cost = Integer.parseInt(fields[1]);
			result.penalty = Integer.parseInt(fields[2]);
			result.bonus = Integer.parseInt(fields[3]);
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	/**
	 * The player, tools, seconds and bonus, comma-separated in the order
	 * {@link Puzzle#fromString(String)} reads them; no player is written as an empty name.
	 */
	@Override
	public String toString() {
		return (playerName == null ? "" : playerName) + "," + cost + "," + penalty + "," + bonus;
	}
}
