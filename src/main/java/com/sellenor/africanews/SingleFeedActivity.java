/*
 * Hosts one feed, identified by its code, category, name and URL. It shows the name as the title
 * in a light asset font and places a SingleFeedsFragment built from those four values in
 * sub_fragment. On recreation the values come from the saved state, otherwise from the intent
 * extras. onSaveInstanceState writes them back under the same feed_ keys, so both sources are read
 * the same way.
 */
package com.sellenor.africanews;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sellenor.africanews.fragments.SingleFeedsFragment;

public class SingleFeedActivity extends FragmentActivity {

	private String mCode = null;
	private String mCategory = null;
	private String mUrl = null;
	private String mName = null;
	private String mTag = "SingleFeedActivity";
	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		// Saved state takes priority over the intent; with neither present, all four values stay
		// null and the fragment is created from nulls.
		if (savedInstanceState != null) {
			//Restore state
			mCode = savedInstanceState.getString("feed_code");
			mCategory = savedInstanceState.getString("feed_category");
			mName = savedInstanceState.getString("feed_name");
			mUrl = savedInstanceState.getString("feed_url");			
		}else{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mCode = extras.getString("feed_code");
				mCategory = extras.getString("feed_category");		
				mName = extras.getString("feed_name");
				mUrl = extras.getString("feed_url");
			}	
		}
		setTitle(mName);
		// Finds the platform's own action bar title view by resource name; when no such view is
		// found, the title keeps its default typeface.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	    TextView actionBarTitleView =  (TextView) getWindow().findViewById(actionBarTitle);
	    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");
	    if(actionBarTitleView != null)
	    	actionBarTitleView.setTypeface(tf);
	    
		fragment = getFeedFragment();
		// This runs on every create, so after recreation a fresh fragment replaces whatever the
		// fragment manager restored in sub_fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.sub_fragment, fragment, mTag).commit();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.single_feed_web, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			onBackPressed();

			break;
		}

		return false;
	}

	private Fragment getFeedFragment() {
		return SingleFeedsFragment.newInstance(mCode, mCategory, mName, mUrl);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("feed_code", mCode);
		outState.putString("feed_category", mCategory);
		outState.putString("feed_name", mName);
		outState.putString("feed_url", mUrl);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		finish();
	}
}
