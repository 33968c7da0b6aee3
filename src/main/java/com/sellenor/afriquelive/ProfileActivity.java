/*
 * Shows a user's profile as three swipeable tabs (profile, uploads and playlist) below a header
 * image. The intent's extras are handed unchanged to each tab's fragment, and the myProfile flag
 * decides which profile fragment fills the first tab. The header image view and the flag are
 * exposed through public getters so other code can reach them.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.fragments.MyPlaylistFragment;
import com.sellenor.afriquelive.fragments.MyProfilFragment;
import com.sellenor.afriquelive.fragments.ProfilFragment;
import com.sellenor.afriquelive.fragments.UploadsFragment;

/**
 * A user's profile (UserComment and code in the extras; myProfile for the user's own), with the
 * user's uploads and playlist, one tab each.
 */
public class ProfileActivity extends BaseActivity {

    private boolean mMyProfile;
    private ImageView mHeaderBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mHeaderBg = findViewById(R.id.headerBG);
        // getExtras is null when the intent carries no extras. The empty Bundle lets getBoolean
        // fall back to false, so a missing flag picks ProfilFragment.
        Bundle args = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        mMyProfile = args.getBoolean("myProfile");
        // Each page is created once here, and getItem hands back these same instances instead of
        // making new ones. Their order must match the titles array below: index 0 is the profile,
        // 1 the uploads, 2 the playlist.
        final Fragment[] pages = {
                mMyProfile ? MyProfilFragment.newInstance(R.string.title_my_profile, R.mipmap.avatar, args)
                        : ProfilFragment.newInstance(R.string.title_my_profile, R.mipmap.avatar, args),
                UploadsFragment.newInstance(R.string.upload_title, R.mipmap.ic_upload, args),
                MyPlaylistFragment.newInstance(R.string.songs, R.mipmap.ic_action_headphones, args)};
        final int[] titles = {R.string.title_my_profile, R.string.upload_title, R.string.songs};
        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state, and pages off screen stop at started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Tab labels come from the titles array by the same index as the pages, so
                // position 1 is labelled with upload_title.
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    public ImageView getHeaderBgImageView() {
        return mHeaderBg;
    }

    @Override
    public boolean isMyProfile() {
        return mMyProfile;
    }

    @Override
    protected Handler getMsgHandler() {
        return null;
    }
}
