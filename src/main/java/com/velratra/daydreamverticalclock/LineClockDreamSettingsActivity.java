/*
 * Shows the dream's settings screen, built from a preference XML resource that saves into default
 * shared preferences.
 */
package com.velratra.daydreamverticalclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class LineClockDreamSettingsActivity extends PreferenceActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.layout_lineclock_daydream_settings);
	}
}
