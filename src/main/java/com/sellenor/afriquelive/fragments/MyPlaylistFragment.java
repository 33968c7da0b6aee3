/*
 * Shows a user's playlist as a vertical list on a profile screen and starts playback when an entry
 * is tapped. loadFragment reads the code and UserComment from its parameters. If ProfileActivity
 * reports the viewer's own profile it requests the private profile, otherwise the public one; both
 * replies arrive on mRemoteOperationListener, which passes the PLAYLIST list to loadList. loadList
 * turns each entry's Globalmedia map into a Song tagged as radio, weights its count against the
 * total, and installs a SongsAdapter wired to playOnClickListener. Tapping a radio-tagged song
 * opens PlayerActivity with a media map; any other song is sent straight to the shared player.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.SongsAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.models.SongList;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPlaylistFragment extends BaseFragment {

    /**
     * Stores title and icon both on the fragment and in the arguments bundle under "param1_int"
     * and "param2_int", and nests the caller's bundle under "param2", so they are available again
     * when the fragment is recreated from its arguments.
     */
    public static BaseFragment newInstance(int title, int titleIcon, Bundle args) {

        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle bundle = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(titleIcon);
        bundle.putInt("param1_int", title);
        bundle.putInt("param2_int", titleIcon);
        bundle.putBundle("param2", args);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public int getTitle() {
        return mTitle;
    }


    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned bundle is not used here; the parameters are read later in loadFragment.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be set before the base class inflates the root view in onCreateView.
        setRootLayout(R.layout.fragment_my_playlist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }



    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    protected void initViews() {
        // The list gets its layout manager and decoration here, but no adapter; loadList sets the
        // adapter once the playlist reply arrives.
        super.initViews();
        mListLayout = mainView.findViewById(android.R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mListLayout.setLayoutManager(layoutManager);

    }


    /**
     * A null bundle or a missing UserComment stops the load, and only the missing UserComment
     * shows a "request failed" message; mCode is stored before that check either way.
     */
    protected void loadFragment(Bundle params) {

        if (params == null) {
            return;
        }
        mCode = params.getString("code");
        mUComment = (UserComment) params.getSerializable("UserComment");
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }
        // Assumes the host is a ProfileActivity. Your own playlist is looked up by the account
        // email from settings, while someone else's uses the comment's feeduser plus their name.
        if (((ProfileActivity) getActivity()).isMyProfile())
            loadPlaylist(mSettings.getUserEmail(), mCode);
        else
            loadPublicPlaylist(mUComment.getFeeduser(), mUComment.getName(), mCode);
    }




    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////


    private void loadPlaylist(String userId, String code) {

        showLoadingBox();
        // getRoomKey is called with the same user id just before the profile request is sent.
        getRoomKey(userId);
        mFeedMan.get_profile(code, userId, mRemoteOperationListener);
    }

    private void loadPublicPlaylist(String userId, String name, String code) {

        showLoadingBox();
        getRoomKey(userId);
        mFeedMan.get_public_profile(code, userId, name, mRemoteOperationListener);
    }


    /**
     * Both callbacks behave the same. The loading box is hidden first, so it also goes away when
     * the reply is null, empty or has no PLAYLIST key, in which case the list is left unchanged.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {


        @Override
        public void onGetPublicProfile(Map<?, ?> json) {

            hideLoadingBox();
            if (json == null) {
                return;
            }

            if (json.isEmpty()) {
                return;
            }

            if (json != null && !json.containsKey("PLAYLIST")) return;
            List<?> playlist = (List<?>) json.get("PLAYLIST");

            loadList(playlist);
        }

        @Override
        public void onGetProfile(Map<?, ?> json) {

            hideLoadingBox();
            if (json == null) {
                return;
            }

            if (json.isEmpty()) {
                return;
            }

            if (json != null && !json.containsKey("PLAYLIST")) return;
            List<?> playlist = (List<?>) json.get("PLAYLIST");

            loadList(playlist);
        }
    };

    /**
     * Rebuilt from scratch on every loadList call, so a second reply replaces the list rather than
     * adding to it.
     */
    SongList mList;
    /**
     * Cleared on each play tap and never assigned elsewhere in this class.
     */
    Song mMenuClickSong;




    /**
     * Does nothing when the playlist is null or empty or the fragment is not attached (mActivity
     * null). Otherwise it makes two passes: first it sums the counts, then it builds the songs.
     */
    private void loadList(List<?> playlist) {

        if ((playlist != null && !playlist.isEmpty()) && mActivity != null) {

            mList = new SongList();
            mList.songs = new ArrayList<>();

            // Starts at 1 rather than 0, so the total is never zero and each weight stays below 5
            // when counts are non-negative. Example: counts "3" and "6" give a total of 10.
            int totalCount = 1;
            for (Map<?, ?> item : (List<Map<?, ?>>) playlist) {
                String counter            = (String) item.get("count");
                try {
                    // Missing or non-numeric counts throw NumberFormatException (parseInt also
                    // throws it on null) and are left out of the sum.
                    totalCount += Integer.parseInt(counter);
                } catch (NumberFormatException ne) {

                }
            }

            try {

                List<Map<?, ?>> entries = (List<Map<?, ?>>) playlist;
                // Because the sum starts at 1, this only changes the value if negative counts
                // cancel it out to exactly zero.
                totalCount = (totalCount == 0) ? 1 : totalCount;
                for (Map<?, ?> entry : entries) {
                    String counter = (String) entry.get("count");
                    Map<?, ?> media = (Map<?, ?>) entry.get("Globalmedia");
                    // Entries without a non-empty Globalmedia map are skipped, so the list can be
                    // shorter than the playlist.
                    if (media != null && !media.isEmpty()) {

                        Song item = new Song();
                        // The id is the SHA-1 of the station name, so two entries with the same
                        // name get the same id.
                        item.id = Utils.getSHA1((String) media.get("name"));
                        item.name = (String) media.get("name");
                        item.artist = (String) media.get("name");
                        item.url = (String) media.get("url");
                        item.mp3 = (String) media.get("url");

                        item.albumPoster = (String) media.get("image");
                        // The fixed album "radio" and duration "9999999" are the markers
                        // playOnClickListener checks, so every song built here takes the
                        // PlayerActivity branch.
                        item.bitrate = "128";
                        item.album = "radio";
                        item.releaseDateAlbum = "none";
                        item.duration = "9999999";

                        try {
                            item.counter = Integer.parseInt(counter);
                            // Scales the count into a share of five. With a total of 10, a count
                            // of 3 becomes 3/10*5 = 1.5 and a count of 6 becomes 3.0. An
                            // unparsable count falls back to 1.
                            item.counter = (item.counter / totalCount) * 5f;

                        } catch (NumberFormatException ne) {
                            item.counter = 1f;
                        }

                        mList.songs.add(item);
                    }
                }

            } catch (ClassCastException ce) {
            }


            // The adapter is created even if a ClassCastException ended the loop early, and it
            // then shows the songs added up to that point.
            mAdapter = new SongsAdapter(mActivity,
                        mList.songs, playOnClickListener, optionOnClickListener);

            mListLayout.setAdapter(mAdapter);
        }
    }



    /**
     * Reads the Song from the tapped view's tag, which SongsAdapter is expected to set.
     */
    View.OnClickListener playOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mMenuClickSong = null;
            Song item = (Song) v.getTag();
            // Radio entries open PlayerActivity. Before that, the shared controller and player,
            // when both exist, are given the station name as title.
            if (item.album != null && item.album.equals("radio") &&
                    item.duration != null && item.duration.equals("9999999")) {

                if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    FragmentsController.instance.setStationTitle(item.name);
                    FragmentsController.mPlayer.setCurrentTitle(item.name);
                    FragmentsController.mPlayer.setCurrentStationName(item.name);
                }

                String image = item.albumPoster;
                // A relative image name is turned into a full URL under the app's fixed radio icon
                // path; values already containing an http or https scheme are kept as they are.
                if (image != null && !image.contains("http://") && !image.contains("https://")) {
                    image = "http://media-host.example/img/radio_icon/"+image;
                }

                HashMap<String, Object> mediaMap = new HashMap<>();
                mediaMap.put("name", item.name);
                mediaMap.put("br", "128");
                mediaMap.put("description", "");
                mediaMap.put("image", image);
                mediaMap.put("url", item.url);
                // "country" starts as the stream URL and is replaced by the playlist code only
                // when the URL is null or empty.
                mediaMap.put("country", item.url);

                if (item.url == null || item.url.equals("")) {
                    mediaMap.put("country", mCode);
                }

                // Start new activity
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra("media", mediaMap);
                startActivity(intent);


            } else if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                // Non-radio songs are played in place by URL, and nothing happens when the
                // controller or its player is missing.
                FragmentsController.mPlayer.startPlayer(item.url);
            }
        }
    };


    /**
     * Handed to SongsAdapter as the options handler, but a tap on it does nothing.
     */
    View.OnClickListener optionOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };


    /**
     * Forwards a popup menu choice to the fragment's onOptionsItemSelected, and always reports the
     * item as handled.
     */
    PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            MyPlaylistFragment.this.onOptionsItemSelected(item);
            return true;
        }
    };


}
