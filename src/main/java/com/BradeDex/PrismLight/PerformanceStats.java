/*
 * Keeps running averages of playing and solving frame rates, plus a count of games played, in the
 * default shared preferences. The constructor seeds all five keys with zeros on first use.
 * recordSample then folds each new FpsSample into the stored means. resetStats clears everything
 * again after a successful upload. postRequest is the HTTP helper that PerformanceUploadTask
 * calls. It returns null when HttpUtil gives no stream, instead of throwing.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records FPS samples in the shared preferences
 * in order to keep a running device framerate average.
 */
public final class PerformanceStats {
	
	private SharedPreferences prefs;
	/**
	 * A single Editor is made once and reused. Every method commits right after its puts, so
	 * pending writes do not leak between calls.
	 */
	private SharedPreferences.Editor editor;
	
	public PerformanceStats(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		// Only the playing fps key is checked. Its absence is taken to mean that none of the five
		// keys have been written yet.
		if (!prefs.contains("PerformanceData_playing_fps")) {
			resetStats();
		}
	}
	
	/**
	 * Add another sample to the collective performance average.
	 * 
	 * @param sample The next sample to add.
	 */
	public void recordSample(FpsSample sample) {
		float currentPlayingFps = prefs.getFloat("PerformanceData_playing_fps", 0);
		int currentPlayingFpsCount = prefs.getInt("PerformanceData_playing_fps_count", 0);
		// Incremental mean: new = old + (sample - old) / (count + 1). For example, old 30 with
		// count 2 and a sample of 60 gives 30 + 30/3 = 40, the mean of 30, 30 and 60.
		editor.putFloat("PerformanceData_playing_fps", currentPlayingFps + ((sample.playingFps - currentPlayingFps) / (currentPlayingFpsCount + 1)));
		editor.putInt("PerformanceData_playing_fps_count", currentPlayingFpsCount + 1);
		
		float currentSolvingFps = prefs.getFloat("PerformanceData_solving_fps", 0);
		int currentSolvingFpsCount = prefs.getInt("PerformanceData_solving_fps_count", 0);
		editor.putFloat("PerformanceData_solving_fps", currentSolvingFps + ((sample.solvingFps - currentSolvingFps) / (currentSolvingFpsCount + 1)));
		editor.putInt("PerformanceData_solving_fps_count", currentSolvingFpsCount + 1);
		
		// games_played rises once per recorded sample, alongside the two fps counts.
		editor.putInt("PerformanceData_games_played", prefs.getInt("PerformanceData_games_played", 0) + 1);
		editor.commit();
	}
	
	/**
	 * Helper method for reading data and decoding the returned JSONObject.
	 */
	static JSONObject postRequest(URL url, Map params) throws IOException {
		final InputStream response;
		try {
			response = HttpUtil.sendRequest(url, params);
		}
		catch (MalformedURLException e) {
			throw new RuntimeException("Bad URL query." + "\n" + e.toString());
		}
		
		// A missing stream yields null rather than an exception; the caller must check for it.
		if (response == null) {
			return null;
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		JSONObject jsonResponse = null;
		try {
			FileUtils.copyStream(response, new BufferedOutputStream(os));
			// Closing the ByteArrayOutputStream is harmless, but the BufferedOutputStream wrapping
			// it is never flushed here. The decoded text therefore holds only what copyStream
			// wrote through.
			os.close();
			jsonResponse = new JSONObject(os.toString("UTF-8"));
		}
		catch (JSONException e) {
			throw new IOException("JSON translation exception." + "\n" + e.toString());
		}
		catch (IOException e) {
			throw new IOException("IOException when copying request results." + "\n" + e.toString());
		}
		finally {
			// The response stream is closed on success and on both error paths.
			response.close();
		}
		
		return jsonResponse;
	}
	
	/**
	 * Resets all the statistics and start over.
	 */
	public void resetStats() {
		editor.putFloat("PerformanceData_playing_fps", 0.0f);
		editor.putInt("PerformanceData_playing_fps_count", 0);
		editor.putFloat("PerformanceData_solving_fps", 0.0f);
		editor.putInt("PerformanceData_solving_fps_count", 0);
		editor.putInt("PerformanceData_games_played", 0);
		editor.commit();
	}
	
}
