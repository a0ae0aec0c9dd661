package com.jaldatia.qiblacompass.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.jaldatia.qiblacompass.R;

/**
 * Activity that shows the application's preferences.
 */
public class UserPreferenceActivity extends PreferenceActivity
{
	/**
	 * Show a view to the user to chose the preferences of the application.
	 * Callback for when the activity is starting up and initializing its state.
	 *
	 * @param bundle save state of the activity if it is stopped abnormally
	 */
	@Override
    public void onCreate(Bundle bundle)
	{
		// To prevent the title bar from being shown
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		// This adds content to the window, so it must come after the window feature request above.
		addPreferencesFromResource(R.xml.settings);
    }
}
