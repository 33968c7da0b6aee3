/*
 * Lets the user pick feeds for a country code and category across two pager pages: a local page
 * titled with the country name and an international page. onCreate reads the category, code and an
 * is_init flag from the extras. The flag chooses the menu, whether the up arrow shows, and how
 * leaving the screen behaves. SectionsPagerAdapter builds both fragments once in its constructor
 * and gives each one mHandler as its parent handler; getItem then passes them the category and
 * code as arguments. In the is_init flow, the continue and login actions and back each record
 * through Settings that first-run setup is done.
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

public class FeedSelectionActivity extends AppCompatActivity {


    private String mCategory;
    private String mCode;
    public Settings mSettings;
    private SearchView mSearchView;
    Typeface tf;
    Typeface tfBold;
    String findFragmentTag;

    ViewPager mViewPager;
    /**
     * True when the caller passes is_init; it switches the activity to the setup flow.
     */
    boolean isInit = false;
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Receives messages from both fragments; the message kind comes from the "MSG_ID" value in the
     * data bundle, not from msg.what.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            String code = null;
            String category = null;
            ArrayList<HashMap<String, String>> catItems = null;
            switch (msg_id) {
                case Messages.MSG_LOAD_GROUP_FEEDS:
                    code = msg.getData().getString("code");
                    category = msg.getData().getString("category");
                    catItems = (ArrayList<HashMap<String, String>>)msg.getData().getSerializable("feedList");
                    if (catItems != null && ! catItems.isEmpty()) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_selection);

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

        // The up arrow appears only outside the setup flow.
        if (! isInit)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findFragmentTag = "myFindFragment";

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    private void createFeedFragments() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        // Home is routed through onBackPressed, so the setup-flow result and first-run flag apply
        // here too.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id ==  R.id.action_search) {
            // The search view is expanded only when one is held, and only then is the item
            // reported as handled.
            if (mSearchView != null) {
                mSearchView.setIconified(false);
                result = true;
            }
        }
        else if (id ==  R.id.action_login) {
            // Posts MSG_INIT_WITH_LOGIN at the front of the main handler's queue so it runs before
            // messages already pending; the activity closes only when a main handler exists, but
            // the first-run flag is saved either way.
            Handler mainHandler = Settings.getMainHandler();
            if (mainHandler != null) {
                Message msg = mainHandler.obtainMessage();
                Bundle args = new Bundle();
                args.putInt("MSG_ID", Messages.MSG_INIT_WITH_LOGIN);
                msg.setData(args);
                mainHandler.sendMessageAtFrontOfQueue(msg);
                finish();
            }
            // Mark the fact that we have run the initial setup
            mSettings.saveInitialFirstRun(false);

        }
        else if (id ==  R.id.action_continue) {
            // Continue returns RESULT_OK and back in the setup flow returns RESULT_CANCELED, both
            // with the same activity_result extra, so the caller tells them apart by result code.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("activity_result", 2001);
            setResult(Activity.RESULT_OK, resultIntent);
            // Mark the fact that we have run the initial setup
            mSettings.saveInitialFirstRun(false);
            finish();
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (isInit) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("activity_result", 2001);
            setResult(Activity.RESULT_CANCELED, resultIntent);
            // Mark the fact that we have run the initial setup
            mSettings.saveInitialFirstRun(false);
            super.onBackPressed();
        }
        else {
            super.onBackPressed();
            // The slide animation is used only outside the setup flow.
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (! isInit)
            getMenuInflater().inflate(R.menu.feed_selection, menu);
        else
            getMenuInflater().inflate(R.menu.feed_selection_init, menu);

        return true;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Each entry maps "title", "fragment" and "icon"; list order is page order, with the local
         * page at 0 and the international page at 1.
         */
        private ArrayList<HashMap<String, Object>> mFragmentList = new ArrayList<HashMap<String, Object>>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            String frag_title_loc  = null;
            Locale locale = Locale.getDefault();
            HashMap<String, Object> frag_entry = null;
            Fragment localFeedFrag = null;
            Fragment otherFeedFrag = null;

            String country = Utils.getCountryFromCode(FeedSelectionActivity.this, mCode);
            // The default local title is the section string upper-cased in the default locale; a
            // non-empty country name for mCode replaces it.
            frag_title_loc = FeedSelectionActivity.this.getString(R.string.title_section_local).toUpperCase(locale);
            if (country != null && ! country.equals(""))
                frag_title_loc = country;

            localFeedFrag = LocalFeedsFragment.newInstance(mCode, mCategory, null);
            ((LocalFeedsFragment)localFeedFrag).setParentHandler(mHandler);
            frag_entry = new HashMap<String, Object>();
            frag_entry.put("title", frag_title_loc);
            frag_entry.put("fragment", localFeedFrag);
            frag_entry.put("icon", R.drawable.ic_location_light);
            mFragmentList.add(frag_entry);

            String frag_title_other = FeedSelectionActivity.this.getString(R.string.title_section_international);
            otherFeedFrag = OtherFeedsFragment.newInstance(mCode, mCategory);
            ((OtherFeedsFragment)otherFeedFrag).setParentHandler(mHandler);
            frag_entry = new HashMap<String, Object>();
            frag_entry.put("title", frag_title_other);
            frag_entry.put("fragment", otherFeedFrag);
            frag_entry.put("icon", R.drawable.ic_globe_light);
            mFragmentList.add(frag_entry);
        }

        public int getIcon(int position) {
            // The icon was stored as an autoboxed Integer resource id and is unboxed here.
            return (int)mFragmentList.get(position).get("icon");
        }
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = (Fragment)mFragmentList.get(position).get("fragment");
            Bundle args = new Bundle();
            args.putString("category", mCategory);
            args.putString("code", mCode);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles were stored as Strings, so the cast matches what the constructor put in.
            return (String)mFragmentList.get(position).get("title");
        }
    }
}
