/*
 * Background upload of device performance data for one player. The constructor packs the stats
 * into one comma-separated "data" field. doInBackground posts it through
 * PerformanceStats.postRequest and turns the JSON reply into a ServerResponse. onPostExecute, on
 * the UI thread, records the upload time and resets the local averages only when the server
 * replied "ok".
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PerformanceUploadTask extends AsyncTask {
	
	private Context context;
	private Map params;
	
	public PerformanceUploadTask(Context context, String username, float playFps, float solveFps, int gamesPlayed, int width, int height, String deviceModel, int sdkVersion, long lastUpdate, boolean weakSauce, int controlMode, int toolColumns, boolean mainLevelsCompleted) {
		this.context = context;
		
		params = new HashMap();
		params.put("username", username);
		// Each fps is multiplied by 10 and truncated to an int, so 59.87 becomes 598. Commas are
		// stripped from the model name to keep the field count fixed. lastUpdate goes last, after
		// mainLevelsCompleted, unlike its place in the constructor.
		params.put("data",
				   "" + (int)(playFps * 10.0f) + "," +
				   (int)(solveFps * 10.0f) + "," +
				   gamesPlayed + "," +
				   width + "," +
				   height + "," +
				   deviceModel.replace(",", "") + "," +
				   sdkVersion + "," +
				   (weakSauce ? "1" : "0") + "," +
				   controlMode + "," +
				   toolColumns + "," +
				   (mainLevelsCompleted ? "1" : "0") + "," +
				   lastUpdate);
	}
	
	private ServerResponse fetchServerResponse() {
		final JSONObject response;
		try {
			response = PerformanceStats.postRequest(new URL("http://puzzle-server.example/Prism/mobile_data.php"), params);
		}
		catch (IOException e) {
			// Both connection failures and JSON decode failures reach here, since postRequest
			// wraps both as IOException.
			return new ServerResponse(false, "Unable to connect with online database.");
		}
		if (response != null) {
			String status = response.optString("status", "error");
			String errorMessage = response.optString("error_msg");
			// A non-ok status becomes "Server Error " followed by " - " and the message when
			// error_msg is present.
			return status.equals("ok") ? new ServerResponse(true, "") : new ServerResponse(false, "Server Error " + (errorMessage.equals("") ? "" : " - " + errorMessage));
		}
		// Reached when postRequest returned null because HttpUtil gave no stream.
		return new ServerResponse(false, "No response from server.");
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return fetchServerResponse();
	}
	
	@Override
	protected void onPostExecute(Object obj) {
		ServerResponse response = (ServerResponse)obj;
		if (response.success) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// The upload time is stored before the reset, so the next upload carries only samples
			// gathered since.
			editor.putLong("performance_data_last_update", System.currentTimeMillis());
			editor.commit();
			
			(new PerformanceStats(context)).resetStats();
		}
	}
	
}
