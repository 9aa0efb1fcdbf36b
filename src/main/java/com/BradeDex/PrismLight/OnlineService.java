package com.BradeDex.PrismLight;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an interface between the UI and the communication done over HTTP.
 * These calls shouldn't be made on the UI thread.
 */
public final class OnlineService {
	
	/**
	 * Attempt to login with the given credentials.
	 * 
	 * @param credentials The credentials of the player attempting to login.
	 * @return Returns a {@link Result} that contains whether the login was
	 * successful or not.
	 */
	public static Result login(Credentials credentials) {
		// A null argument is rejected before any request is made.
		if (credentials == null) {
			return new Result(false, "Invalid parameters");
		}
		
		Map params = new HashMap();
		params.put("username", credentials.username);
		params.put("password", credentials.password);
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_login.php");
			// postRequest either returns a parsed object or throws IOException, so jsonResponse is
			// non-null below.
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		// A missing status, or any status other than "ok", counts as failure. The server's
		// error_msg is passed through when present.
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Uploads a puzzle to the server and sets the global ID of the puzzle.
	 * 
	 * @param puzzle The puzzle to upload, which must have all "server" fields
	 * filled in except globalId.
	 * @param credentials The credentials of the player attempting to upload the puzzle.
	 * @return A {@link Result}, whether the puzzle was uploaded successfully.
	 */
	public static Result uploadPuzzle(Puzzle puzzle, Credentials credentials) {
		if (puzzle == null || credentials == null) {
			return new Result(false, "Invalid parameters");
		}
		
		Map params = new HashMap();
		params.put("title", puzzle.title);
		params.put("puzzle", puzzle.puzzleData);
		params.put("tools", puzzle.tools);
		params.put("username", credentials.username);
		params.put("password", credentials.password);
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_upload.php");
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		// -1 is both the default for a missing global_id and the unset value of Puzzle.globalId.
		// It is treated as failure even when the status is ok.
		puzzle.globalId = jsonResponse.optInt("global_id", -1);
		
		if (puzzle.globalId == -1) {
			return new Result(false, "Invalid global ID returned from online database.");
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Uploads one or more puzzle scores to the server.
	 * 
	 * @param puzzles The puzzles to upload with information corresponding to the global
	 * ID and local high score.
	 * @param credentials The credentials of the player attempting to upload the score.
	 * @return Whether the upload was successful or not.
	 */
	public static Result submitScores(Puzzle[] puzzles, Credentials credentials) {
		if (puzzles == null || credentials == null) {
			return new Result(false, "Invalid parameters");
		}
		
		String idString = "";
		String scoreString = "";
		// Builds lists in array order. Ids are joined by ',' and scores by ';', because a score
		// itself spans four comma-separated fields. An empty array sends two empty strings, and a
		// null element throws NullPointerException.
		for (int i = 0; i < puzzles.length; i++) {
			idString += puzzles[i].globalId + (i == puzzles.length - 1 ? "" : ",");
			scoreString += puzzles[i].localScore + (i == puzzles.length - 1 ? "" : ";");
		}
		
		Map params = new HashMap();
		params.put("ids", idString);
		params.put("scores", scoreString);
		params.put("username", credentials.username);
		params.put("password", credentials.password);
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_score.php");
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Upload a puzzle rating to the server.
	 * 
	 * @param puzzles The puzzles with ratings to upload.
	 * @param credentials The credentials of the player attempting to upload the rating.
	 * @return Whether the upload was successful or not.
	 */
	public static Result ratePuzzles(Puzzle[] puzzles, Credentials credentials) {
		if (puzzles == null || credentials == null) {
			return new Result(false, "Invalid parameters");
		}
		String idString = "";
		String ratingString = "";
		// Ids and ratings are both comma-separated, with ratings as float text, e.g. "12,15" and
		// "4.0,-1.0". An unrated puzzle sends "-1.0".
		for (int i = 0; i < puzzles.length; i++) {
			idString += puzzles[i].globalId + (i == puzzles.length - 1 ? "" : ",");
			ratingString += puzzles[i].userRating + (i == puzzles.length - 1 ? "" : ",");
		}
		
		Map params = new HashMap();
		params.put("ids", idString);
		params.put("ratings", ratingString);
		params.put("username", credentials.username);
		params.put("password", credentials.password);
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_rate.php");
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Download a puzzle from the server.
	 * 
	 * @param puzzleId The ID of the puzzle to download.
	 * @return Whether the puzzle was downloaded successfully.
	 */
	public static Result downloadPuzzle(long puzzleId) {
		// Only positive ids are requested. Apart from status and error_msg, the response body is
		// not read.
		if (puzzleId <= 0) {
			return new Result(false, "Invalid parameter");
		}
		
		Map params = new HashMap();
		params.put("ids", puzzleId + "");
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_download.php");
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Rename a puzzle on the server.
	 * 
	 * @param puzzle The puzzle to rename, which should have a new title.
	 * @param credentials The credentials of the player attempting to rename the puzzle.
	 * @return Whether the renaming was successful.
	 */
	public static Result renamePuzzle(Puzzle puzzle, Credentials credentials) {
		if (puzzle == null || credentials == null) {
			return new Result(false, "Invalid parameters");
		}
		
		Map params = new HashMap();
		// The server identifies the puzzle by globalId, not localId.
		params.put("new_title", puzzle.title);
		params.put("id", puzzle.globalId + "");
		params.put("username", credentials.username);
		params.put("password", credentials.password);
		
		JSONObject jsonResponse = null;
		try {
			URL url = new URL("http://puzzle-server.example/Prism/mobile_rename.php");
			jsonResponse = postRequest(url, params);
		}
		catch (IOException e) {
			return new Result(false, "Error contacting online database.");
		}
		
		if (!jsonResponse.optString("status", "error").equals("ok")) {
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new Result(false, errorMessage);
		}
		
		return new Result(true, "");
	}
	
	/**
	 * Fetch the latest information of an array of puzzles from the server.
	 * 
	 * @param puzzles The puzzles to fetch latest information for.
	 * @return Returns a {@link PuzzleInfoResult}, which contains a {@link PuzzleInfo}[], the
	 * updated PuzzleInfo of all the fetched puzzles that were found.
	 */
	public static PuzzleInfoResult fetchPuzzleInfo(Puzzle[] puzzles) {
		if (puzzles == null) {
			return new PuzzleInfoResult(false, "Invalid parameters", null);
		}
		
		// Unlike the other calls, every id is followed by a comma, e.g. "12,15,". An empty array
		// sends "".
		String idString = "";
		for (Puzzle puzzle : puzzles) {
			idString += puzzle.globalId + ",";
		}
		
		Map params = new HashMap();
		params.put("ids", idString);
		
		JSONObject jsonResponse = null;
		List<PuzzleInfo> infos = new ArrayList<PuzzleInfo>();
		try {
			jsonResponse = postRequest(new URL("http://puzzle-server.example/Prism/mobile_info.php"), params);
			// A non-ok status is routed through the JSONException handler, so the server's
			// error_msg is reported.
			if (!jsonResponse.optString("status", "error").equals("ok")) {
				throw new JSONException("");
			}
			
			// getJSONArray throws JSONException when "info" is missing or not an array, which is
			// handled like a bad status.
			JSONArray infoArray = jsonResponse.getJSONArray("info");
			if (infoArray == null) {
				throw new JSONException("");
			}
			
			for (int i = 0; i < infoArray.length(); i++) {
				JSONObject currentObject = infoArray.getJSONObject(i);
				
				if (currentObject == null) {
					throw new JSONException("");
				}
				
				PuzzleInfo info = new PuzzleInfo();
				// Missing fields fall back to -1, null or "". Entries keep the server's order and
				// are not matched against the input array.
				info.globalId = currentObject.optInt("global_id", -1);
				info.rating = (float)currentObject.optDouble("rating", -1);
				info.title = currentObject.optString("title", null);
				info.topScore = GameResult.fromString(currentObject.optString("top_score", ""));
				infos.add(info);
			}
		}
		catch (JSONException e) {
			// jsonResponse is set here, since only the lines after postRequest can throw
			// JSONException.
			String errorMessage = jsonResponse.optString("error_msg", "Invalid response from online database.");
			return new PuzzleInfoResult(false, errorMessage, null);
		}
		catch (IOException e) {
			return new PuzzleInfoResult(false, "Error contacting online database.", null);
		}
		
		// An empty info array gives success with a zero-length array, not null.
		return new PuzzleInfoResult(true, "", infos.toArray(new PuzzleInfo[0]));
	}
	
	/**
	 * Sends a request with the given parameters to the URL and decodes the result to a JSONObject.
	 */
	private static JSONObject postRequest(URL url, Map params) throws IOException {
		final InputStream response;
		try {
			// MalformedURLException is an IOException subclass. It is caught first and rethrown
			// unchecked, so a bad URL is not reported as a network failure.
			response = HttpUtil.sendRequest(url, params);
		}
		catch (MalformedURLException e) {
			throw new RuntimeException("Bad URL query." + "\n" + e.toString());
		}
		
		// Every caller reads the answer, so no answer is an error like an unreachable server.
		if (response == null) {
			throw new IOException("No response from online database.");
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		JSONObject jsonResponse = null;
		try {
			// The whole body is buffered in memory and decoded as UTF-8 before parsing.
			FileUtils.copyStream(response, new BufferedOutputStream(os));
			os.close();
			jsonResponse = new JSONObject(os.toString("UTF-8"));
		}
		catch (JSONException e) {
			// A parse failure becomes an IOException, so callers report it as "Error contacting
			// online database."
			throw new IOException("JSON translation exception." + "\n" + e.toString());
		}
		catch (IOException e) {
			throw new IOException("IOException when copying request results." + "\n" + e.toString());
		}
		finally {
			// The response stream is closed on every path, including parse and copy failures.
			response.close();
		}
		
		return jsonResponse;
	}
}
