package com.BradeDex.PrismLight;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * The hidden preference screen, opened from the title screen after the secret gesture.
 */
public class SecretSettings extends PreferenceActivity {
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.secret_settings);
	}
}
