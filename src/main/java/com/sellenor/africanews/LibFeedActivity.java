/*
 * Shows a horizontally swipeable pager of feed entries, one LibFeedFragment per entry, opened on a
 * chosen entry. onCreate reads the entry, category, name, code, offset, layout and optional entry
 * list from the intent extras, then posts LOAD_FEEDS so that launch runs from the handler on a
 * later pass of the main looper. Unless the state was restored, launch loads the entry group from
 * Settings when no list was passed, and finds or inserts the current entry to pick the starting
 * page. It then builds the title, the layout and the pager. onSaveInstanceState and
 * onRestoreInstanceState keep the same fields across recreation.
 */
package com.sellenor.africanews;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.fragments.LibFeedFragment;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class LibFeedActivity extends AppCompatActivity {
	private ViewPager mViewPager;

	/**
	 * Static handle to the most recently created activity; onDestroy clears it only when it still
	 * points to that activity.
	 */
	public static LibFeedActivity instance = null;
	
	public Settings mSettings;
	public ImageLoader imageLoader;

	private HashMap<String, String> mFeed = null;

	/**
	 * Stays -1 when no "LayoutView" extra is given, and is passed unchanged to every fragment.
	 */
	private int mLayoutView = -1;
	/**
	 * Index of the page shown first once the adapter is attached.
	 */
	private int mPosition = 0;

	/**
	 * Stays -1 when no "offset" extra is given, and is passed to Settings.getFeedGroup.
	 */
	private int mOffset = -1;

	private String mCategory, mName, mCode, mIntId;
	private ArrayList<HashMap<String, String>> mFeedList = null;
	private FeedPagerAdapter mFeedPagerAdapter;

	private final String TAG = LibFeedActivity.class.getName();

	/**
	 * Writes the same keys onCreate reads, plus the loaded list and the current position, so a
	 * recreated activity can rebuild its pager without loading again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("feed_entry", mFeed);
		outState.putSerializable("feed_list", mFeedList);
		outState.putString("category", mCategory);
		outState.putString("name", mName);
		outState.putString("code", mCode);
		outState.putInt("position", mPosition);
		outState.putInt("offset", mOffset);
		outState.putInt("LayoutView", mLayoutView);
		outState.putString("IntId", mIntId);
	}

	/**
	 * Set only by onRestoreInstanceState; when true, launch skips loading and searching and reuses
	 * the saved list and position.
	 */
	private boolean isRestored = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		if (savedState != null) {
			mFeed = (HashMap<String, String>) savedState
					.getSerializable("feed_entry");
			mCategory = savedState.getString("category");
			mName = savedState.getString("name");
			mPosition = savedState.getInt("position");
			mCode = savedState.getString("code");

			// containsKey guards keep the field defaults when a key is absent, so mOffset stays -1
			// rather than getInt's 0.
			if (savedState.containsKey("LayoutView"))
				mLayoutView = savedState.getInt("LayoutView");

			if (savedState.containsKey("IntId"))
				mIntId = savedState.getString("IntId");

			if (savedState.containsKey("offset"))
				mOffset = savedState.getInt("offset");

			if (savedState.containsKey("feed_list"))
				mFeedList = (ArrayList<HashMap<String, String>>) savedState
						.getSerializable("feed_list");
			
			isRestored = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static handle, so it is cleared only if
		// it still refers to this one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		instance = this;
		mSettings = new Settings(this);
		this.imageLoader = new ImageLoader(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFeed = (HashMap<String, String>) extras
					.getSerializable("feed_entry");
			mCategory = extras.getString("category");
			mName = extras.getString("name");
			mPosition = extras.getInt("position");
			mCode = extras.getString("code");

			if (extras.containsKey("offset"))
				mOffset = extras.getInt("offset");

			if (extras.containsKey("LayoutView"))
				mLayoutView = extras.getInt("LayoutView");
			if (extras.containsKey("IntId"))
				mIntId = extras.getString("IntId");

			// Only an explicit "feed_list" extra supplies the list; otherwise launch loads it.
			mFeedList = null;

			if (extras.containsKey("feed_list"))
				mFeedList = (ArrayList<HashMap<String, String>>) extras
						.getSerializable("feed_list");
		} else
			finish();

		// launch is queued rather than called directly, so it runs after onCreate returns.
		msgHandler.sendEmptyMessage(LOAD_FEEDS);

	}

	final private static int LOAD_FEEDS = 1;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity.
	 */
	final Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LOAD_FEEDS:
				launch();
				break;

			}
		}

	};

	/**
	 * Reads mFeedList live, so the page count always matches the current list size.
	 */
	private class FeedPagerAdapter extends FragmentPagerAdapter {
		int mSize;

		public FeedPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			HashMap<String, String> feed = mFeedList.get(index);
			// Writes the page index into the entry map as a string, so index 3 becomes "3" and the
			// fragment receives its own position.
			feed.put("position", index + "");
			mSize = mFeedList.size();
			return LibFeedFragment.newInstance(mCategory, feed, mIntId,
					mLayoutView);
		}

		@Override
		public int getCount() {
			return mFeedList.size();
		}

	}

	public void launch() {
		if(!isRestored) {
			boolean found = false;
	
			// A non-empty list passed by the caller is used as is and never searched.
			if (mFeedList == null || mFeedList.isEmpty()) {
				mFeedList = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);
	
				// With nothing to show, the activity closes instead of showing an empty pager.
				if (mFeedList == null || mFeedList.isEmpty()) {
					finish();
					return;
				} else {
					// Falls back to mName when the entry carries no "title" key.
					String title = mName;
	
					if (mFeed.containsKey("title"))
						title = mFeed.get("title");
	
					int i = 0;
	
					// With list titles A, B, C and title "B", the loop stops at i = 1, so the
					// pager opens on the second page.
					if (title != null && !title.equals("")) {
						// find the position of the current entry by its title
						for (HashMap<String, String> entry : mFeedList) {
							if (entry.get("title").equals(title)) {
								mPosition = i;
								found = true;
								break;
							}
							i++;
						}
	
					}
	
					// An entry not found in the group is put at the front, growing the list by one
					// and opening on it.
					if (!found) {
						mFeedList.add(0, mFeed);
						mPosition = 0;
					}
	
				}
			}
	
		}

			if (mName != null) {
				setTitle(mName);
			} else {
				setTitle(mCategory);
			}
	
			// Looks up the platform action bar title view by name at run time; if the window has
			// no such view, the font is not applied.
			int resId = Resources.getSystem().getIdentifier("action_bar_title",
					"id", "android");
			TextView actionBarTitleView = (TextView) getWindow().findViewById(
					resId);
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/Light.ttf");
	
			if (actionBarTitleView != null) {
				actionBarTitleView.setTypeface(tf);
			}
	
			setContentView(R.layout.fragment_pager_main);
	
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			// Keeps two pages on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
	
				@Override
				public void transformPage(View page, float position) {
					// fade pages out as they move away from the center
					final float normalizedposition = Math.abs(Math
							.abs(position) - 1);
					page.setAlpha(normalizedposition);
				}
	
			});
			mFeedPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mFeedPagerAdapter);
	
			// Called after setAdapter so that the page index exists.
			mViewPager.setCurrentItem(mPosition);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}

}
