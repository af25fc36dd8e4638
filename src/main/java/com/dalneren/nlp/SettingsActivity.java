/*
 * Shows the settings fragment in the activity's content area.
 */
package com.dalneren.nlp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The wallpaper's settings activity: it shows SettingsFragment.
 */
public class SettingsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored state already holds the fragment, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
