/*
 * Shows the media a user has uploaded as a three-column grid. loadFragment takes the code and a
 * serialized UserComment from the bundle, then asks for either the user's own media or their
 * public media, depending on whether the bundle has a "myProfile" key. Both requests pass a room
 * key built from the feed user, and the reply comes to onPullComments. That callback turns the
 * "MESSAGES" list into a MediaAdapter.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.adapters.MediaAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;

import java.util.List;
import java.util.Map;

public class UploadsFragment extends BaseFragment {
    RecyclerView mListLayout;
    RecyclerView.Adapter mAdapter;

    /**
     * Title and icon are set on the instance and also stored in the arguments; the caller's bundle
     * is nested under "param2".
     */
    public static UploadsFragment newInstance(int Title, int TitleIcon, Bundle bundle) {
        UploadsFragment fragment = new UploadsFragment();
        Bundle args = new Bundle();
        fragment.setTitle(Title);
        fragment.setTitleIcon(TitleIcon);
        args.putInt("param1_int", Title);
        args.putInt("param2_int", TitleIcon);
        args.putBundle("param2", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    public UploadsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_uploads);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();

        mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
        // The decoration is added each time initViews runs, so the margins depend on the views
        // being built once per RecyclerView.
        mListLayout.addItemDecoration(new MarginDecoration(mContext));

        GridLayoutManager manager = new GridLayoutManager(mActivity, 3 );
        mListLayout.setLayoutManager(manager);
    }

    @Override
    protected void loadFragment(Bundle bundle) {
        // Without a bundle nothing is loaded and the grid stays empty.
        if (bundle == null)
            return;

        mCode = bundle.getString("code");
        mUComment = (UserComment) bundle.getSerializable("UserComment");
        // The feed user comes only from the UserComment, so without one no request can be built
        // and only a failure notice is shown.
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
            return;
        }

        // Only the presence of "myProfile" is checked, not its value.
        if (bundle.containsKey("myProfile"))
            loadMyUploads(mUComment.getFeeduser(), mCode);
        else
            loadPublicUploads(mUComment.getFeeduser(), mCode);
    }

    private void loadMyUploads(String myFeeduser, String code) {

        showLoadingBox();
        String roomKey = getRoomKey(myFeeduser);

        mFeedMan.get_my_medias(code, myFeeduser, null, roomKey, mRemoteOperationListener);
    }

    private void loadPublicUploads(String feeduser, String code) {

        showLoadingBox();
        String roomKey = getRoomKey(feeduser);

        mFeedMan.get_public_medias(code, feeduser, null, roomKey, mRemoteOperationListener);
    }

    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {

        @Override
        public void onPullComments(Map<?, ?> map) {
            hideLoadingBox();
            // A null or empty reply leaves the current grid unchanged.
            if (map != null && !map.isEmpty()) {
                loadData(map);
            }
        }
    };

    private void loadData(Map<?, ?> map) {
        if (map != null && !map.containsKey("MESSAGES")) {
            return;
        }

        List<Map<String, String>> list = (List<Map<String, String>>) map.get("MESSAGES");
        // An empty or missing list yields a null adapter, and setting it clears whatever the grid
        // showed before.
        mAdapter = loadCommentOnRecyclerList(list);
        mListLayout.setAdapter(mAdapter);
    }

    private MediaAdapter loadCommentOnRecyclerList(List<Map<String, String>> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        return new MediaAdapter(getActivity(), list, null, null);
    }

}
