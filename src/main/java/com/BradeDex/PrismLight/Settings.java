/*
 * A preference screen for the game's settings, plus static helpers for the stored account. Editing
 * the username or password starts a CredentialsValidationTask once both are non-empty.
 * validateStoredCredentials does the same at startup when no validated username is stored yet, and
 * getValidatedUsername reads that stored name, or null if there is none.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

public class Settings
		extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener
{
	public static String getValidatedUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_validated_username", null);
	}
	
	public static void validateStoredCredentials(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Skipped once a validated username exists; an empty username or password never starts a
		// task.
		if (prefs.getString("Settings_validated_username", null) == null) {
			String username = prefs.getString("username", "");
			String password = prefs.getString("password", "");
			
			if (!username.equals("") && !password.equals("")) {
				new CredentialsValidationTask(context, username, password, false).execute(new Void[]{null});
			}
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		findPreference("username").setOnPreferenceChangeListener(this);
		findPreference("password").setOnPreferenceChangeListener(this);
	}
	
	/**
	 * The listener runs before the new value is saved, so the edited field comes from newValue and
	 * the other from its preference's current text. Returning true stores the change whether or
	 * not validation succeeds later.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String username, password, key;
		
		key = preference.getKey();
		
		if (key.equals("username")) {
			username = (String)newValue;
		} else {
			username = ((EditTextPreference)findPreference("username")).getText().toString();
		}
		
		if (key.equals("password")) {
			password = (String)newValue;
		} else {
			password = ((EditTextPreference)findPreference("password")).getText().toString();
		}
		
		if ((key.equals("username") || key.equals("password")) &&
			(!username.equals("") && !password.equals(""))) {
			new CredentialsValidationTask(this, username, password, true).execute(new Void[]{null});
		}
		
		return true;
	}
}
