package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Logs in with a username and password in the background, and stores the username as validated
 * when the login succeeds.
 */
final class CredentialsValidationTask extends AsyncTask {

	private Context context;
	private Credentials credentials;
	private boolean notify;

	/**
	 * @param notify Whether the player is told the outcome.
	 */
	CredentialsValidationTask(Context context, String username, String password, boolean notify) {
		this.context = context;
		this.credentials = new Credentials(username, password);
		this.notify = notify;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Runs off the main thread so the network call does not block the screen.
		return OnlineService.login(credentials);
	}

	@Override
	protected void onPostExecute(Object obj) {
		// The result.success read below throws if login ever returns null.
		Result result = (Result) obj;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (result.success) {
			editor.putString("Settings_validated_username", credentials.username);
		} else {
			// A failed login also drops any name validated earlier.
			editor.remove("Settings_validated_username");
		}
		// commit writes synchronously, and this runs on the main thread.
		editor.commit();

		if (notify) {
			Toast.makeText(context, result.success ? "Logged in as " + credentials.username + "."
					: "Login failed: " + result.message, Toast.LENGTH_LONG).show();
		}
	}

}
