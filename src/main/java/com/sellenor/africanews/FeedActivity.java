/*
 * Shows a swipeable pager of feed entries that opens on the entry the caller picked. onCreate
 * reads the entry, an optional list, the category, name, code, position and offset from the intent
 * extras, then posts LOAD_FEEDS to msgHandler so that launch runs later from the message queue.
 * launch loads the list from Settings when none was passed, works out the picked entry's index,
 * sets the action bar titles and builds the ViewPager, whose FeedPagerAdapter makes one
 * FeedFragment per list entry. The same fields are saved and restored across recreation, so the
 * pager can be rebuilt with the same list and position.
 */
package com.sellenor.africanews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.fragments.FeedFragment;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedActivity extends AppCompatActivity {

    private HashMap<String, String> mFeed = null;
    private ArrayList<HashMap<String, String>> mFeedList = null;
    private int mPosition = 0;
    private String mCategory;
    private String mName;
    /**
     * Stays -1 when no "offset" extra or saved value exists; it is passed as-is to getFeedGroup.
     */
    private int mOffset = -1;
    private String mCode;
    public Settings mSettings;
    public ImageLoader imageLoader;
    /**
     * Static, and set in onCreate, so it holds the most recently created FeedActivity.
     */
    public static FeedActivity instance = null;
    private FeedPagerAdapter mFeedPagerAdapter;
    private ViewPager mViewPager;
    private final String TAG = FeedActivity.class.getName();
    /**
     * Message code that msgHandler answers by calling launch.
     */
    private static final int LOAD_FEEDS = 1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the extra keys read in onCreate, so both restore paths fill the same
        // fields.
        outState.putSerializable("feed_entry", mFeed);
        outState.putSerializable("feed_list", mFeedList);
        outState.putString("category", mCategory);
        outState.putString("name", mName);
        outState.putString("code", mCode);
        outState.putInt("position", mPosition);
        outState.putInt("offset", mOffset);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (savedState != null) {
            mFeed = (HashMap<String, String>) savedState.getSerializable("feed_entry");
            mCategory = savedState.getString("category");
            mName = savedState.getString("name");
            mPosition = savedState.getInt("position");
            mCode = savedState.getString("code");
            // containsKey keeps the -1 default for offset and the current list when those keys are
            // absent, since getInt would otherwise give 0.
            if (savedState.containsKey("offset")) {
                mOffset = savedState.getInt("offset");
            }
            if (savedState.containsKey("feed_list")) {
                mFeedList = (ArrayList<HashMap<String, String>>) savedState.getSerializable("feed_list");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        mSettings = new Settings(this);
        imageLoader = new ImageLoader(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFeed = (HashMap<String, String>) extras.getSerializable("feed_entry");
            mCategory = extras.getString("category");
            mName = extras.getString("name");
            mPosition = extras.getInt("position");
            mCode = extras.getString("code");
            if (extras.containsKey("offset")) {
                mOffset = extras.getInt("offset");
            }

            // Cleared so that launch asks Settings for the group whenever the caller passed no
            // list.
            mFeedList = null;
            if (extras.containsKey("feed_list")) {
                mFeedList = (ArrayList<HashMap<String, String>>) extras.getSerializable("feed_list");
            }
        } else {
            // Without extras there is no entry to show, so the activity closes.
            finish();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Queued rather than called directly, so launch runs after onCreate returns and after any
        // onRestoreInstanceState has restored the saved fields.
        msgHandler.sendEmptyMessage(LOAD_FEEDS);
    }

    @SuppressLint("NewApi")
    public void setTitle(CharSequence title, CharSequence subtitle) {
        // Title and subtitle are replaced by a localized string when they are keys of
        // Config.CATEGORY_STRING_RESOURCES and are otherwise shown as given; the subtitle must be
        // a String, because it is cast before capitalizeFirst.
        if (Config.CATEGORY_STRING_RESOURCES.containsKey(title)) {
            title = getString(Config.CATEGORY_STRING_RESOURCES.get(title));
        }

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
        if (Config.CATEGORY_STRING_RESOURCES.containsKey(subtitle))
            subtitle = getString(Config.CATEGORY_STRING_RESOURCES.get(subtitle));
        ab.setSubtitle(Utils.capitalizeFirst((String)subtitle));

        // Looks up the platform's own action bar title view by resource name; it may not exist,
        // hence the null check.
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
        if (actionBarTitleView != null) {
            actionBarTitleView.setTypeface(tf);
            actionBarTitleView.setTextColor(Color.parseColor("#505050"));
        }
    }

    /**
     * Created with the no-argument constructor, it is bound to the looper of the thread building
     * the activity, so launch runs on the main thread.
     */
    final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_FEEDS:
                    launch();
                    break;
                default:
                    break;
            }
        }
    };

    public void launch() {

        {
            boolean found = false;

            // A list passed by the caller is used as it is; only a null or empty one triggers a
            // load.
            if (mFeedList == null || mFeedList.isEmpty()) {
                mFeedList = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);
                if (mFeedList != null && ! mFeedList.isEmpty()) {
                    String title = mName;
                    // The picked entry's own title is preferred over mName as the text to search
                    // for.
                    if (mFeed.containsKey("title")) {
                        title = mFeed.get("title");
                    }
                    int i = 0;
                    if (title != null && ! title.equals("")) {
                        // Find out the position of our item in the array
                        for (HashMap<String, String> map : mFeedList) {
                            if (map.get("title").equals(title)) {
                                mPosition = i;
                                found = true;
                                break;
                            }
                            i++;
                        }
                    }
                    // When no match is found, the picked entry is put in front, so the list grows
                    // by one and the pager opens on it at index 0.
                    if (! found) {
                        mFeedList.add(0, mFeed);
                        mPosition = 0;
                    }
                } else {
                    // No feeds to show, exit gracefully
                    finish();
                    return;
                }
            }

            String country = Utils.getCountryFromCode(FeedActivity.this, mCode);

            // The title is the country name for mCode; the subtitle is mName when present,
            // otherwise the category.
            if (mName != null) {
                this.setTitle(country, mName);
            } else {
                this.setTitle(country, mCategory);
            }
            // setTitle has already applied the Regular font and a grey colour; this swaps the font
            // to Light and keeps the colour.
            int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");
            if (actionBarTitleView != null) {
                actionBarTitleView.setTypeface(tf);
            }

            // The layout is set only here, once the list is known, so the activity has no content
            // until launch runs.
            setContentView(R.layout.fragment_pager_main);

            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            // Keeps two pages on each side of the current one alive.
            mViewPager.setOffscreenPageLimit(2);

            mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @SuppressLint("NewApi")
                @Override
                public void transformPage(View page, float position) {
                    // Alpha is the distance of |position| from 1: the centred page (0) gives 1, a
                    // half-swiped page (±0.5) gives 0.5, and a page one full step away (±1) gives
                    // 0.
                    final float normalizedposition = Math.abs(Math.abs(position) - 1);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        page.setAlpha(normalizedposition);
                    }
                }
            });

            // Instantiate a FragmentPagerAdapter that will return a view representing
            // object in the pager.
            mFeedPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mFeedPagerAdapter);

            // Set the current viewpage in order to display the selectd item Fragment
            mViewPager.setCurrentItem(mPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; if no CountryActivity instance is recorded,
        // one is started with SINGLE_TOP so the user lands on the country screen.
        super.onBackPressed();
        if (CountryActivity.instance == null) {
            Intent intent = new Intent();
            intent.setClass(FeedActivity.this, CountryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reads the outer mFeedList directly, so the page count and order follow that list.
     */
    private class FeedPagerAdapter extends FragmentPagerAdapter {

        int mSize;

        public FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            HashMap<String, String> feed = mFeedList.get(index);
            // Writes the page index into the shared entry map as a string, for example "3" for
            // index 3, so the fragment knows its position.
            feed.put("position", "" + index);
            mSize = mFeedList.size();
            // FragmentPagerAdapter calls getItem only when no fragment for that position is held
            // by the FragmentManager yet.
            return FeedFragment.newInstance(mCategory, feed);
        }

        @Override
        public int getCount() {
            return mFeedList.size();
        }
    }
}
