package com.BradeDex.PrismLight;

/**
 * Save container for any data belonging to a single puzzle.
 */
public final class Puzzle {
	
	/**
	 * -1 means no id has been assigned yet.
	 */
	public long localId = -1;
	public long globalId = -1;			// The ID returned by the online database.
	public String author = null;
	public String puzzleData = null;	// The raw puzzle data.
	public String tools = null;
	public String title = null;			// The title of the puzzle.
	public int downloads = 0;
	public GameResult localScore = null;	// The score submitted for this player.
	public GameResult globalScore = null;
	public float userRating = -1;		// The rating submitted by this player.
	public float averageRating = -1;
	public boolean attempted = false;
	public boolean finished = false;
	
	/**
	 * Instantiates and populates a Puzzle object using a CSV line.
	 * 
	 * @param csv The result of {@link Puzzle#toString()}.
	 * @return The new Puzzle object or null if the parse went wrong.
	 */
	public static Puzzle fromString(String csv) {
		// Null or empty input returns null rather than a blank puzzle.
		if (csv == null || csv.equals("")) {
			return null;
		}
		
		String[] fields = csv.split(",");
		Puzzle puzzle = new Puzzle();
		
		try {
			int i = 0;
			// Minimum is 11 fixed fields plus a "null" for each score. Each stored score takes
			// four fields instead of one, so a full line has 19.
			if (fields.length < 13) {
				puzzle = null;
			}
			else {
				puzzle.localId = Long.parseLong(fields[i++]);
				puzzle.globalId = Long.parseLong(fields[i++]);
				puzzle.title = unescape(fields[i++]);
				puzzle.author = unescape(fields[i++]);
				// puzzleData and tools are not escaped, so they must contain no commas to
				// round-trip.
				puzzle.puzzleData = fields[i++];
				puzzle.tools = fields[i++];
				puzzle.downloads = Integer.parseInt(fields[i++]);
				puzzle.userRating = Float.parseFloat(fields[i++]);
				puzzle.averageRating = Float.parseFloat(fields[i++]);
				puzzle.attempted = (Integer.parseInt(fields[i++]) == 1) ? true : false;
				puzzle.finished = (Integer.parseInt(fields[i++]) == 1) ? true : false;
				// A local score is read only when at least five fields remain: its four fields
				// plus the global score slot.
				if (!fields[i].equals("null") && fields.length > i + 4) {
					puzzle.localScore = new GameResult();
					puzzle.localScore.playerName = fields[i++];
					puzzle.localScore.cost = Integer.parseInt(fields[i++]);
					puzzle.localScore.penalty = Integer.parseInt(fields[i++]);
					puzzle.localScore.bonus = Integer.parseInt(fields[i++]);
				}
				else {
					// Skips the "null" placeholder.
					i++;
				}
				// A global score is read only when exactly four fields remain, i.e. it ends the
				// line.
				if (!fields[i].equals("null") && fields.length == i + 4) {
					puzzle.globalScore = new GameResult();
					puzzle.globalScore.playerName = fields[i++];
					puzzle.globalScore.cost = Integer.parseInt(fields[i++]);
					puzzle.globalScore.penalty = Integer.parseInt(fields[i++]);
					puzzle.globalScore.bonus = Integer.parseInt(fields[i]);
				}
			}
		}
		catch (NumberFormatException nfe) {
			puzzle = null;
		}
		
		return puzzle;
	}
	
	/**
	 * Keeps a comma in a title or author from splitting the CSV line: '%' and ',' are written as
	 * "%25" and "%2C".
	 */
	private static String escape(String field) {
		return field == null ? null : field.replace("%", "%25").replace(",", "%2C");
	}
	
	/**
	 * Reverses escape in the opposite order. A title "%2C" is stored as "%252C" and decodes back
	 * to "%2C", not ",".
	 */
	private static String unescape(String field) {
		return field.replace("%2C", ",").replace("%25", "%");
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Writes the layout that fromString reads; field positions must stay in step with it.
		return "" + localId + "," +		// 0
			globalId + "," +			// 1
			escape(title) + "," +		// 2
			escape(author) + "," +		// 3
			puzzleData + "," +			// 4
			tools + "," +				// 5
			downloads + "," +			// 6
			userRating + "," +			// 7
			averageRating + "," +		// 8
			(attempted ? "1," : "0,") +	// 9
			(finished ? "1," : "0,") +	// 10
			(localScore == null ? "null" : localScore) + "," +		// Four score fields, or "null".
			(globalScore == null ? "null" : globalScore);			// Four score fields, or "null".
	}
	
}
