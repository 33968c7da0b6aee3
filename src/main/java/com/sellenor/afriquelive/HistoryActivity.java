/*
 * Screen that shows a FeedsFragment set up as the history view for the last selected code, under a
 * toolbar whose custom title is set by hand. The Up button goes back.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.FeedsFragment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;

public class HistoryActivity extends AppCompatActivity{
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// After recreation the fragment manager restores the earlier fragment itself, so adding it
		// only on a fresh start avoids stacking a second copy in the container.
		if (savedInstanceState == null) {
			Fragment fragment;

			// create new fragment
			fragment = new FeedsFragment();
			Bundle args = new Bundle();
			// The fragment reads these keys; category, name and title all reuse the same history
			// label.
			args.putString("feed_code", Settings.getInstance(this).getLastSelectedCode());
			args.putString("feed_category", getString(R.string.history));
			args.putString("feed_name", getString(R.string.history));
			args.putString("title", getString(R.string.history));
			fragment.setArguments(args);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Up is shown but the built-in title is hidden; the title text goes into the custom
		// toolbar_title view instead.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);  
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.history);
		ViewUtilities.updateStatusBarColor(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true still lets the options menu be displayed, empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/Up goes back
		int id = item.getItemId();
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				break;
			default:
				break;
		}
		// Home is handled by going back, and the item is still passed on to the superclass for
		// default handling.
		return super.onOptionsItemSelected(item);
	}
}
