/*
 * Shows the feed fragments listed in FragmentsController.mFeedFragments as swipeable pages with
 * matching tabs, and adds a button that opens FeedSelectionActivity. Each list entry is a map
 * whose "Fragment" value is the page and whose "category" value is used for its tab title. The
 * adapter uses the activity's fragment manager, and records every page it hands out in mFraList so
 * removeSubFragments can take them out of that manager on onDestroy and onDetach. onResume calls
 * updatePager so the pages and tabs match whatever the shared list holds at that moment.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FeedSelectionActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class NewsTabFragment extends Fragment {

    private View rootView;
    ViewPager viewPager;
    TabLayout mTabLayout;

    FeedsFragmentPagerAdapter mFeedsFragmentAdapter;

    FancyButton btFeedSelection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tabbed_feed_layout, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        btFeedSelection = rootView.findViewById(R.id.btAdd);

        btFeedSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                loadFeedSelection();
            }
        });

        // Pages go into the activity's fragment manager, not this fragment's child manager, so
        // they would outlive this fragment unless removeSubFragments removes them.
        mFeedsFragmentAdapter = new FeedsFragmentPagerAdapter(getActivity().getSupportFragmentManager(),
                FragmentsController.mFeedFragments);
        viewPager.setAdapter(mFeedsFragmentAdapter);

        mFeedsFragmentAdapter.notifyDataSetChanged();
        mTabLayout  = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // The tabs are built from the pager adapter's page titles.
        mTabLayout.setupWithViewPager(viewPager);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Page fragments stay while stopped; onDestroy and onDetach remove them. After the first
        // call mFraList is empty, so the later call removes nothing.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeSubFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePager();
    }


    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////


    private Fragment mCurrentFragment;
    /**
     * Keyed by pager position, with one entry for each page getItem has created; it is emptied by
     * removeSubFragments.
     */
    HashMap<Integer, Fragment> mFraList = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeSubFragments();
    }

    /**
     * Each page is removed in its own transaction. commitAllowingStateLoss lets this run even
     * after the activity has saved its state, and any exception, such as a missing activity, is
     * ignored, which also skips the clear.
     */
    private void removeSubFragments() {

        try {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            Set<Integer> keys = mFraList.keySet();
            for (Integer key : keys) {
                fm.beginTransaction().remove(mFraList.get(key)).commitAllowingStateLoss();
            }
            mFraList.clear();
        } catch (Exception e) {

        }

    }


    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    private void loadFeedSelection() {

        Intent intent = new Intent(getActivity(), FeedSelectionActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing FeedSelectionActivity and closes
        // the activities above it rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    /**
     * Does nothing until onCreateView has created the adapter. Setting up the tabs again rebuilds
     * them from the refreshed page list.
     */
    public void updatePager() {

        if (mFeedsFragmentAdapter != null) {
            mFeedsFragmentAdapter.notifyDataSetChanged();
            mTabLayout.setupWithViewPager(viewPager);
        }
    }


    public String getCategory() {
        return "News";
    }


    public class FeedsFragmentPagerAdapter extends FragmentPagerAdapter {

        List<HashMap<String, Object>> mFragments;

        /**
         * Keeps a reference to the caller's list rather than a copy, so changes to the shared list
         * show up on the next notifyDataSetChanged.
         */
        public FeedsFragmentPagerAdapter(FragmentManager fm, List<HashMap<String, Object>> carList) {
            super(fm);
            mFragments = carList;
        }

        @Override
        public Fragment getItem(int position) {

            mCurrentFragment = (Fragment) mFragments.get(position).get("Fragment");
            mFraList.put(position, mCurrentFragment);

            return mCurrentFragment;
        }

        @Override
        public long getItemId(int position) {
            // The id is the fragment object's identity, so FragmentPagerAdapter gives a page a new
            // tag when a different fragment object lands at the same position.
            return System.identityHashCode(mFragments.get(position).get("Fragment"));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the object's current index, or POSITION_NONE when it is no longer in the
            // list, so notifyDataSetChanged can move or drop existing pages.
            for (int i = 0; i < getCount(); i++) {
                if (mFragments.get(i).get("Fragment") == object) return i;
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return (mFragments == null) ? 0 : mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (mFragments == null)
                return "";


            // The category is lowercased and looked up in Config.CATEGORY_STRING_RESOURCES, so
            // "Sports" matches a "sports" key. If there is no match or the string lookup fails,
            // the raw category is shown.
            String category = (String) mFragments.get(position).get("category");
            if (Config.CATEGORY_STRING_RESOURCES.containsKey(category.toLowerCase())) {
                try {
                    category = getString(Config.CATEGORY_STRING_RESOURCES.get(category.toLowerCase()));
                } catch (Exception e) {
                }
            }

            return category;
        }
    }
}
