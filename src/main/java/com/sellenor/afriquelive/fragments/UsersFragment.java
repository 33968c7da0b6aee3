/*
 * Shows public media in a three-column grid, one page of ENTRY_LIMIT entries at a time, and adds
 * an action-bar search for users. loadFragment requests the first page. onCommentsResponse passes
 * it to loadMessagesOnList, which appends to mMessagesList, moves mOffset to the list size and, on
 * the first batch, attaches the endless scroll listener that asks for the next pages. A search
 * runs through find to find_user_new and onFindUsersProfile. handleRemoteFoundUsers then fills the
 * suggestion cursor, and picking a suggestion calls loadFeeduserMedia. That call narrows mEmail to
 * the chosen user and resets the list and offset. onPullComments and loadEmpty take the other
 * path: they replace the adapter with an EnhanceCommentAdapter built from map rows.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.adapters.CommentAdapterInterface;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.EnhanceCommentAdapter;
import com.sellenor.afriquelive.adapters.EnhanceMessagesAdapter;
import com.sellenor.afriquelive.models.Feeduser;
import com.sellenor.afriquelive.models.MESSAGES;
import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.USERS;
import com.sellenor.afriquelive.models.UsersRequest;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UsersFragment extends BaseFragment implements SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener {
    /**
     * CursorAdapter needs the "_id" column; SUGGEST_COLUMN_TEXT_1 holds the text shown for each
     * suggestion.
     */
    private static final String[] COLUMNS = {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
    };
    SearchView mSearchView;
    String mQuery;
    /**
     * Null means all users; loadFeeduserMedia sets it to one user's id, and onLoadMore passes it
     * on for later pages.
     */
    String mEmail;
    List<MESSAGES> mMessagesList;
    /**
     * Kept so a suggestion's _id can be turned back into the matching user.
     */
    USERS[] mRemoteUsers;
    private UsersAdapter mUsersAdapter;
    RecyclerView.Adapter mCommentsAdapter = null;
    List<Map<String, String>> mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /**
     * Offset of the next page, always set to the number of entries already in mMessagesList.
     */
    int mOffset = 0;
    final int ENTRY_LIMIT = 100;

    public UsersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before the superclass onCreate runs.
        mRootLayout = R.layout.fragment_users;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (getArguments() !=null) {
            mQuery = getArguments().getString("user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_users);
        // A "user" argument of at least 3 characters starts a search as soon as the view is built.
        find(mQuery);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.artist_menu, menu);

        // Associate searchable configuration with the SearchView
        if (mActivity != null && menu.findItem(R.id.search) != null) {
            SearchManager searchManager =
                    (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
            mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
            if (mSearchView != null) {
                mSearchView.setSearchableInfo(
                        searchManager.getSearchableInfo(mActivity.getComponentName()));
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setOnSuggestionListener(this);
                mSearchView.setSubmitButtonEnabled(true);
            }
            // An empty cursor keeps an adapter in place for handleRemoteFoundUsers to swap rows
            // into.
            if (mUsersAdapter == null) {
                mUsersAdapter = new UsersAdapter(getActivity(), new MatrixCursor(COLUMNS));
            }
            if (mSearchView != null) mSearchView.setSuggestionsAdapter(mUsersAdapter);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    EndlessRecyclerViewScrollListener scrollListener;
    @Override
    protected void initViews() {
        super.initViews();
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 3 );
        mListLayout.setItemViewCacheSize(20);
        mListLayout.setDrawingCacheEnabled(true);
        mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mListLayout.setLayoutManager(manager);
        // Built only once, so running initViews again does not make a second listener; it is
        // attached in loadMessagesOnList, not here.
        if (scrollListener == null) {
            scrollListener = new EndlessRecyclerViewScrollListener((RecyclerView.LayoutManager) manager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    if (mMessagesList == null || mMessagesList.size() >= ENTRY_LIMIT)
                        mFeedMan.get_all_public_medias_new(mSettings.getLastSelectedCode(), mEmail, "none", ENTRY_LIMIT, mOffset, UsersFragment.this);
                }
            };
        }
    }

    private boolean find(String query) {
        // Queries of 0 to 2 characters, or null, are ignored, and false is returned.
        if (query == null || query.length() < 3)
            return false;

        // Stale suggestions are cleared before the request goes out.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (mUsersAdapter == null) {
            mUsersAdapter = new UsersAdapter(getActivity(), cursor);
        } else {
            mUsersAdapter.swapCursor(cursor);
        }

        hideMsgBox();
        showLoadingBox();

        String email = mSettings.getUserEmail();
        String code = mCode;
        mFeedMan.find_user_new(code, email, null, query, this);

        return true;
    }

    @Override
    public void onFindUsersProfile(UsersRequest response) {
        hideLoadingBox();
        if (response == null || mActivity == null) {
            showMsgBox(R.string.no_entry);
            return;
        }

        if (response.getUSERS() == null) {
            showMsgBox(R.string.no_entry);
            return;
        }

        mRemoteUsers = response.getUSERS();
        handleRemoteFoundUsers(mRemoteUsers);
    }

    private void handleRemoteFoundUsers(USERS[] users) {
        // An empty result leaves the cleared cursor from find in place.
        if (users == null || users.length == 0)
            return;

        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        for (int i = 0; i < users.length; i++) {
            Feeduser feeduser = users[i].getFeeduser();
            // Users without an id or a name are skipped, but the row _id is still the array index
            // i, so later lookups into mRemoteUsers stay aligned.
            if (feeduser == null || feeduser.getFeeduser() == null || feeduser.getName() == null) {
                continue;
            }

            String city = feeduser.getUser_city();
            city = (city == null) ? "" : city;

            String country = feeduser.getUser_country();
            country = (country == null) ? "" : country;

            // City "Lagos" and country "Ghana" give "(Lagos, Ghana)"; only a country gives
            // "(Ghana)"; only a city gives "(Lagos, )"; neither gives "()", which the next steps
            // turn into an empty string. The text is appended straight after the name with no
            // space.
            String location = "(" + ((city.equals("")) ? "" : city + ", ") + ((country.equals("")) ? "" : country) + ")";
            // Removes any literal "null" text from the location string.
            location = location.replace("null", "");
            location = (location.equals("()")) ? "" : location;

            cursor.addRow(new String[]{i + "",
                    feeduser.getName() + location});
        }

        mUsersAdapter.swapCursor(cursor);
    }

    @Override
    protected void loadFragment(Bundle bundle) {
        if (getActivity() == null) {
            return;
        }

        // When data is already loaded, for example after the view is rebuilt, the existing adapter
        // is only refreshed and no request is sent.
        if (mMessagesList != null && mCommentsAdapter != null) {
            mCommentsAdapter.notifyDataSetChanged();
            return;
        }

        // A fresh load always shows all users from offset 0.
        mEmail = null;
        mOffset = 0;
        hideMsgBox();
        showLoadingBox();
        String code = mSettings.getLastSelectedCode();
        mFeedMan.get_all_public_medias_new(code, mEmail, "none", ENTRY_LIMIT, mOffset, this);

    }

    private void loadFeeduserMedia(Feeduser feeduser) {
        showLoadingBox();
        String code = mSettings.getLastSelectedCode();
        String user = ((BaseActivity)getActivity()).getFeeduser();
        String roomKey = getRoomKey(user);
        // The chosen user becomes the filter for this request and for later pages.
        mEmail = feeduser.getFeeduser();

        // The adapter must implement CommentAdapterInterface for this cast to work.
        if (mCommentsAdapter != null) ((CommentAdapterInterface)mCommentsAdapter).clear();
        if (mMessagesList != null) mMessagesList.clear();
        mOffset = 0;
        mFeedMan.get_public_messages(code, mEmail, null, roomKey, this);
    }

    @Override
    public void onCommentsResponse(MessagesResponse response) {
        hideLoadingBox();
        if (response == null) {
            loadEmpty();
            return;
        }

        MESSAGES[] commentslist = response.getMESSAGES();
        if (commentslist == null || commentslist.length==0) {
            showMsgBox(R.string.no_entry);
            return;
        }

        // Arrays.asList is fixed-size, so the rows are copied into an ArrayList because later
        // pages addAll into this same list.
        loadMessagesOnList(new ArrayList<>(Arrays.asList(commentslist)));
    }

    @Override
    public void onPullComments(Map<?, ?> map) {
        hideLoadingBox();

        if (map == null) {
            loadEmpty();
            return;
        }
        if (!map.containsKey("MESSAGES")) {
            loadEmpty();
            return;
        }

        List<Map<String, String>> list = null;
        // If the "MESSAGES" value is not a list, list stays null and the "no entry" message is
        // shown.
        try {
            list = (List<Map<String, String>>) map.get("MESSAGES");
        } catch (ClassCastException  e) {}

        if (list == null || list.isEmpty()) {
            showMsgBox(R.string.no_entry);
            return;
        }

        // The new list and adapter replace the previous ones entirely, with no paging.
        mCommentsList = Collections.synchronizedList(list);
        mCommentsAdapter = loadCommentOnList(mCommentsList);
        mListLayout.setAdapter(mCommentsAdapter);
    }

    private void loadEmpty() {

        mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        // The empty list makes loadCommentOnList return null, so the grid is emptied.
        mCommentsAdapter = loadCommentOnList(mCommentsList);
        mListLayout.setAdapter(mCommentsAdapter);
    }

    private RecyclerView.Adapter loadMessagesOnList(List<MESSAGES> list) {
        if (list == null || list.isEmpty() || getActivity() == null) {
            return null;
        }

        // The first batch is used as the list itself; later batches are added to it.
        if (mMessagesList == null) {
            mMessagesList = list;
        } else {
            mMessagesList.addAll(list);
        }
        // The offset equals the list size, for example 100 loaded entries give a next offset
        // of 100.
        mOffset = mMessagesList.size();

        if (mCommentsAdapter == null) {
            mCommentsAdapter = new EnhanceMessagesAdapter(getActivity(),
                    mMessagesList,
                    false,
                    false,
                    false,
                    R.layout.chat_media,
                    null,
                    null);
            mListLayout.setAdapter(mCommentsAdapter);
            // The scroll listener is attached only with the first adapter, so later calls do not
            // add it again.
            mListLayout.addOnScrollListener(scrollListener);
        } else {
            mCommentsAdapter.notifyDataSetChanged();
        }


        return mCommentsAdapter;
    }

    private RecyclerView.Adapter loadCommentOnList(List<Map<String, String>> list) {
        if (list == null || list.isEmpty() || getActivity() == null) {
            return null;
        }

        // The own-profile flag comes from the host activity, which must be a BaseActivity.
        boolean isMyProfile = ((BaseActivity)getActivity()).isMyProfile();
        return new EnhanceCommentAdapter(getActivity(),
                list,
                false,
                false,
                isMyProfile,
                R.layout.chat_media,
                null,
                null);
    }

    @Override
    protected void handleMessage(int msg_what, Bundle msg_bundle) {

        switch (msg_what) {
            case 601:
                // Message 601 reloads only when a bundle was stored and the host activity shows
                // the user's own profile.
                if (mSettings == null || mBundle == null || !((BaseActivity)getActivity()).isMyProfile())
                    return;
                loadFragment(mBundle);
                break;

            default:
                super.handleMessage(msg_what, msg_bundle);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting needs at least 5 characters, more than the 3 that find requires.
        if (query.length() > 4)
            return find(query);

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // The suggestion row's _id is used as the index into mRemoteUsers.
        if (mRemoteUsers == null || mRemoteUsers.length == 0)
            return false;

        // The row's "_id" holds the index into mRemoteUsers set in handleRemoteFoundUsers.
        Cursor cursor = (Cursor) mUsersAdapter.getItem(position);
        loadFeeduserMedia(mRemoteUsers[cursor.getInt(cursor.getColumnIndex("_id"))].getFeeduser());
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {

        Cursor cursor = (Cursor) mUsersAdapter.getItem(position);

        loadFeeduserMedia(mRemoteUsers[cursor.getInt(cursor.getColumnIndex("_id"))].getFeeduser());

        // Returning true marks the click as handled, so SearchView skips its default action for
        // the suggestion.
        return true;
    }

    /**
     * Shows each suggestion row's text in a single-line list item.
     */
    private class UsersAdapter extends CursorAdapter {

        public UsersAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(
                    cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }

    @Override
    public int getTitle() {
        return R.string.botton_menu_users;
    }

    @Override
    public int getTitleIcon() {
        return R.mipmap.ic_action_users;
    }
}
