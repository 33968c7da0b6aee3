/*
 * Shows a single fragment for picking among one category's feeds, built from the category, country
 * code and feed list passed in the intent extras. When the list or category is unusable, the
 * activity finishes without adding the fragment, yet onCreate still sets the title and Up button
 * before returning.
 */
package com.sellenor.africanews;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;

import com.sellenor.africanews.fragments.SimpleFeedSelectionFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleFeedSelectorActivity extends AppCompatActivity {

	private String mCategory = null;
	private String mCode = null;
	private String mTag = "simpleFeedSelector";
	private SimpleFeedSelectionFragment fragment;
	ArrayList<HashMap<String, String>> catItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_feed_selector);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCategory = extras.getString("category");
			mCode = extras.getString("code");
			catItems = (ArrayList<HashMap<String, String>>) extras.getSerializable("feedList");
		}	
		
		// Needs both a non-empty feed list and a non-empty category; for example, a valid category
		// with an empty list ends the activity at once.
		if(catItems != null && !catItems.isEmpty() && mCategory!=null && !mCategory.equals("")){
			fragment = SimpleFeedSelectionFragment.newInstance(mCode, mCategory, catItems);
			getSupportFragmentManager().beginTransaction().replace(R.id.sub_fragment, fragment, mTag).commit();
		}else{
			finish();
		}
		
		setTitle(mCategory);
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This transition is applied on every pause, not only when the activity finishes.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
		finish();
	}
	
}
