/*
 * Lets the user choose news feeds for a category from two swipeable pages, one for local feeds and
 * one for international feeds, each a fragment built from the category and country code passed in
 * the intent. The pager adapter creates both fragments once, in its constructor, and gives each
 * the activity's mHandler as its parent handler. The is_init extra marks the screen as part of
 * initial setup. It then changes the Up button, the menu resource and the result sent back on
 * Back.
 */
package com.sellenor.africanews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.fragments.LocalFeedsFragment;
import com.sellenor.africanews.fragments.OtherFeedsFragment;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class OldFeedSelectionActivity extends AppCompatActivity {
	/**
	 * Set from the intent extras in onCreate before the adapter is built, because the adapter's
	 * constructor passes these to both fragments and uses mCode to choose the local page title.
	 */
	private String mCategory;
	private String mCode;
	private SearchView mSearchView;
    
	Typeface tfBold;
	Typeface tf;
	/**
	 * True only when the launching intent's is_init extra is true; false when there are no extras.
	 */
	boolean isInit = false;
	public Settings mSettings;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	String findFragmentTag;
	@Override 
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_activity_feed_selection);
		mSettings = new Settings(this);
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCategory = extras.getString("category");
			mCode = extras.getString("code");
			isInit = extras.getBoolean("is_init");
		}	
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);		
		setTitle(R.string.pick_feed);
		if(!isInit){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		findFragmentTag = "myFindFragment";
		
		// Must follow the extras read above: the adapter constructor creates its fragments
		// immediately from mCategory and mCode, so building it earlier would hand them nulls.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	private void createFeedFragments(){
		
	}
	
	
	/**
	 * Passed to both child fragments as their parent handler; incoming messages are dispatched on
	 * the int stored under MSG_ID in the message's data bundle.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");
			switch (msg_id) {
			case Messages.MSG_LOAD_GROUP_FEEDS:
				String code = msg.getData().getString("code");
				String category = msg.getData().getString("category");
				ArrayList<HashMap<String, String>> catItems = (ArrayList<HashMap<String, String>>) msg.getData().getSerializable("feedList");
				if(catItems != null && !catItems.isEmpty()){
				}
				break;
			default:
				break;
			}

		}

	};
    
    /**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * One map per page with the keys title, fragment and icon; the page index is the list
		 * order, so index 0 is the local page and index 1 the international page.
		 */
		private ArrayList<HashMap<String, Object>> mFragmentList = new ArrayList<HashMap<String, Object>>();	
		
		public SectionsPagerAdapter(FragmentManager fm) {
			
			super(fm);
			Locale l = Locale.getDefault();
			// The local page title is the country name for mCode, falling back to the uppercased
			// local-section string when that lookup returns null or an empty string.
			String country = Utils.getCountryFromCode(OldFeedSelectionActivity.this, mCode);
			String frag_title_loc = getString(R.string.title_section_local).toUpperCase(l);			
			if(country!=null && !country.equals(""))
				frag_title_loc = country;
			
			LocalFeedsFragment localFeedFrag = LocalFeedsFragment.newInstance(mCode, mCategory, null);
			localFeedFrag.setParentHandler(mHandler);
			HashMap<String, Object> frag_entry = new HashMap<String, Object>();
			frag_entry.put("title", frag_title_loc);
			frag_entry.put("fragment", localFeedFrag);
			frag_entry.put("icon", R.drawable.ic_location_light);
			mFragmentList.add(frag_entry);

			
			String frag_title_other = getString(R.string.title_section_international).toUpperCase(l);
			OtherFeedsFragment otherFeedFrag = OtherFeedsFragment.newInstance(mCode, mCategory);
			otherFeedFrag.setParentHandler(mHandler);
			HashMap<String, Object> frag_entry1 = new HashMap<String, Object>();
			frag_entry1.put("title", frag_title_other);
			frag_entry1.put("fragment", otherFeedFrag);
			frag_entry1.put("icon", R.drawable.ic_globe_light);
			mFragmentList.add(frag_entry1);
		}
		
		public int getIcon(int position){
			// Unboxes the stored drawable id; a position other than 0 or 1 throws
			// IndexOutOfBoundsException.
			return (Integer) mFragmentList.get(position).get("icon");
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built in the constructor rather than a new one, and overwrites
			// its arguments with the activity's current category and code each time the pager asks
			// for it.
			Fragment fragment = (Fragment) mFragmentList.get(position).get("fragment");
			 Bundle args = new Bundle();
             args.putString("category", mCategory);
             args.putString("code", mCode);
             fragment.setArguments(args);
			return fragment;
			
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {	

			return (String) mFragmentList.get(position).get("title");
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();    	
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = false;
		int i = item.getItemId();
		// Up goes through onBackPressed, so during setup it also sends back a cancelled result.
		if (i == android.R.id.home) {
			onBackPressed();
			res = false;
		}else if(i == R.id.action_search){
			if (mSearchView != null) {
				mSearchView.setIconified(false);
			}
			res = true;
		}else if(i == R.id.action_login){
			//Go to login screen
			Handler h = Settings.getMainHandler();
			// The login message is put at the front of the main handler's queue so it is handled
			// before pending messages; with no handler the activity stays open, but the first-run
			// flag is cleared in both cases.
			if (h != null) {
				Message msg = h.obtainMessage();
	        	Bundle b = new Bundle();
	        	b.putInt("MSG_ID", Messages.MSG_INIT_WITH_LOGIN);    
	        	msg.setData(b);
	        	h.sendMessageAtFrontOfQueue(msg);
	        	finish();
			}	
			mSettings.saveInitialFirstRun(false);
			res = false;
			
		}else if(i == R.id.action_continue){
			// Continue sends the same activity_result extra that Back sends during setup, so the
			// caller tells the two apart only by RESULT_OK versus RESULT_CANCELED; res stays false
			// here.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("activity_result", 2001);
			setResult(Activity.RESULT_OK,resultIntent);
			mSettings.saveInitialFirstRun(false);
			finish();
		}
		
		return res;

	}
    @Override
    public void onBackPressed() {
    	// During setup, Back clears the first-run flag and returns a cancelled result; outside
    	// setup it plays the slide-out transition after the default Back handling.
    	if(isInit){
    		Intent resultIntent = new Intent();
			resultIntent.putExtra("activity_result", 2001);
			setResult(Activity.RESULT_CANCELED,resultIntent);
			mSettings.saveInitialFirstRun(false);
			super.onBackPressed();
    	}else{
    		super.onBackPressed();
    		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    	}
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Setup mode inflates its own menu resource, which is where the continue and login actions
		// are expected.
		if(!isInit){
			getMenuInflater().inflate(R.menu.feed_selection, menu);
		}else{
			getMenuInflater().inflate(R.menu.feed_selection_init, menu);
		}
		
		return true;
	}
}
