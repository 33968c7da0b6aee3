/*
 * Puts SettingsFragment in the shared single-fragment layout, passes it the country code and
 * category from the launching intent, and closes when the up arrow is pressed.
 */
package com.sellenor.africanews;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.sellenor.africanews.fragments.SettingsFragment;

/**
 * Shows the settings (SettingsFragment) for the country code and category in the extras
 * "feed_code" and "feed_category".
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_feed_selector);
		Bundle extras = getIntent().getExtras();
		// With no extras at all, both values fall back to null and the fragment is built with
		// nulls.
		String code = extras != null ? extras.getString("feed_code") : null;
		String category = extras != null ? extras.getString("feed_category") : null;
		setTitle(R.string.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This runs only on a fresh start, because after recreation the fragment manager restores
		// its own copy and adding another would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_fragment, SettingsFragment.newInstance(code, category)).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
