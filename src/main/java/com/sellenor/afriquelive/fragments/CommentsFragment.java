/*
 * Shows a topic's comments in a vertical list and opens user profiles from the avatars in it.
 * loadFragment and updateFragment take a code, topic and title flag from a bundle, check that a
 * user email is stored, and ask mFeedMan to pull comments. The pulled comments come back through
 * mRemoteOperationListener, which passes them to loadData to fill or refresh a single
 * CommentRecyclerAdapter. mCommentsList is the list that adapter shows, and prependData inserts
 * new entries into it at the top.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsFragment extends BaseFragment {
	/**
	 * Title and icon are set on the page and also stored as "param1_int" and "param2_int"; the
	 * caller's extra bundle is nested under "param2".
	 */
	public static CommentsFragment newInstance(int title, int icon_id, Bundle params) {
		CommentsFragment page = new CommentsFragment();
		Bundle args = new Bundle();
		page.setTitle(title);
		page.setTitleIcon(icon_id);

		args.putInt("param1_int", title);
		args.putInt("param2_int", icon_id);
		args.putBundle("param2", params);
		page.setArguments(args);
		
		return page;
	}
	
	RecyclerView mListLayout;
	RecyclerView.Adapter mCommentRAdapter;
	LinearLayoutManager mLayoutManager;

	List<Map<String, String>> mCommentsList;

	String mRoom = "radio_general";
	String mTopic = "";
	Boolean mShowTitle = false;
	View tvCommentTitle;
	
	FloatingActionButton mAddButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained fragment keeps its fields, including the adapter and list, across
		// configuration changes.
		setRetainInstance(true);
		
		Bundle args = savedInstanceState;
		
	    // Topic and title flag are read here only from a saved-state bundle with a nested
	    // "param2"; otherwise they stay "" and false until loadFragment sets them.
	    if (args!=null && args.containsKey("param2")) {	    	
	       Bundle params = args.getBundle("param2");
	       
	       if (params.containsKey("topic")) {
	    	   mTopic = params.getString("topic");
	       }
	       
	       if (params.containsKey("showTitle")) {
	    	   mShowTitle = params.getBoolean("showTitle");
	       }
	    }
	    

	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setRootLayout(R.layout.fragment_comments);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void initViews() {
	    super.initViews();
		
	    mAddButton = (FloatingActionButton) mainView.findViewById(R.id.addButton);

		mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
		mListLayout.addItemDecoration(new MarginDecoration(mContext));
		mListLayout.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
		mListLayout.setLayoutManager(mLayoutManager);
		
		tvCommentTitle = mainView.findViewById(R.id.comments_title);

	}
	
	/**
	 * The loading box is hidden even when the result is null or empty. Only a non-empty result
	 * refreshes the list and hands the current code and topic to FeedUpdateService, and only if an
	 * instance of that service exists.
	 */
	OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
		@Override
		public void onPullComments(Map<?, ?> result) {
			hideLoadingBox();

			if (result!=null && !result.isEmpty()) {

				loadData(result);
				
				Bundle data = new Bundle();
				data.putString("code", mCode);
				data.putString("topic", mTopic);
				if (FeedUpdateService.getInstance()!=null) {
					FeedUpdateService.getInstance().queueTopic(data);
				}
			}			
		}
	};
	
	
	/**
	 * The same listener is given to the adapter for both avatar callbacks, so the tag type alone
	 * decides which profile opens.
	 */
	View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
		
		/**
		 * Another user's avatar carries that user (a UserComment) and opens their profile; one's
		 * own carries its picture's address and opens one's own.
		 */
		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof UserComment) {
				loadUserProfile((UserComment) v.getTag());
			} else {
				loadMyUserProfile();
			}
		}
	};
	
	
	/**
	 * Presence of "withButton" is enough to show the add button; its value is not read. The click
	 * handler reads mTopic when clicked, so a later updateFragment changes which topic the dialog
	 * opens for.
	 */
	@Override
	protected void loadFragment(Bundle bundle) {
		mCode = bundle.getString("code");
		mTopic = bundle.getString("topic");
		mShowTitle = bundle.getBoolean("showTitle");
		
		if (bundle.containsKey("withButton")) {
			if (mAddButton!=null) {
				mAddButton.setVisibility(View.VISIBLE);
				mAddButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
		            	BaseActivity activity = (BaseActivity) getActivity();
		            	activity.openMessageDialog(mTopic, null);
					}
				});
			}
		}
		
		final String mUserEmail = Settings.getInstance(getActivity()).getUserEmail();
		
		// Check Content 
		if (mUserEmail==null) {
    		Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
    		return;
		}
		

	    // The title is only ever made visible here, never hidden again.
	    if (mShowTitle && tvCommentTitle!=null) tvCommentTitle.setVisibility(View.VISIBLE);

        loadComments(mCode, mTopic, mUserEmail);
	}
	
	
	@Override
	protected void updateFragment(Bundle args) {
		mCode = args.getString("code");
		mTopic = args.getString("topic");
	    mShowTitle = args.getBoolean("showTitle");
	    
		final String mUserEmail = Settings.getInstance(getActivity()).getUserEmail();
		
		if (mUserEmail==null) return;
		
		reloadComments(mCode, mTopic, mUserEmail);
	}
	

    private void loadUserProfile(UserComment user) {
    	Intent profile = new Intent(mContext, ProfileActivity.class);
    	Bundle argums = new Bundle();
        argums.putSerializable("UserComment", user);
        argums.putString("code", mCode);
        profile.putExtras(argums);
    	startActivity(profile);
    }    
    

    /**
     * Builds a UserComment from the stored nickname and email so ProfileActivity gets the same
     * extras as for another user, plus the myProfile flag.
     */
    private void loadMyUserProfile() {
    	UserComment user = new UserComment();
    	user.setName(mSettings.getUserNickname());
    	user.setFeeduser(mSettings.getUserEmail());
    	
    	Intent profile = new Intent(mContext, ProfileActivity.class);
    	Bundle argums = new Bundle();
        argums.putSerializable("UserComment", user);
        argums.putString("code", mCode);
        argums.putBoolean("myProfile", true);
        profile.putExtras(argums);
    	startActivity(profile);
    }
	
	/**
	 * The old comments are cleared before the request. The loading box is shown only when the
	 * title is hidden, and onPullComments hides it again.
	 */
	private void loadComments(String code, String section, final String userEmail) {
		
		// reInit List Content
    	if (mCommentRAdapter!=null) {
    		((CommentRecyclerAdapter) mCommentRAdapter).clear();
    	}
		
		if (!mShowTitle) showLoadingBox();

		mFeedMan.pullGeneralComments(code, section, userEmail, mRemoteOperationListener);
	}
	
	
	private void reloadComments(String code, final String section, String email) {

        mFeedMan.pullGeneralComments(code, section, email, mRemoteOperationListener);
	}	
	
	
    /**
     * Returns null for an empty list, but loadData always passes at least its placeholder entry.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> _data) {
    	CommentRecyclerAdapter adapter = null;
    	
    	if (_data==null || _data.isEmpty()) return null;
    	
    	adapter = new CommentRecyclerAdapter(mContext, _data, mOtherAvatarlistener, mOtherAvatarlistener);
    	
    	return adapter;
    }	
	
	
	public void prependData(Map<String, String> _data) {
		// New entries go to index 0 of the list the adapter already holds. If no list has been
		// loaded yet, nothing is added.
		if (mCommentsList!=null && _data!=null) mCommentsList.add(0, _data);

		// The adapter is notified only on the main thread; a call from another thread changes the
		// list without a refresh.
		if (mCommentRAdapter!=null && Looper.myLooper() == Looper.getMainLooper()) {
			mCommentRAdapter.notifyDataSetChanged();
		}
	}
	
	
	public void loadData(Map<?, ?> rawData) {
		// The response must carry its comments under "COMMENTS" as a list of string maps.
		if (rawData==null || !rawData.containsKey("COMMENTS")) return;

		List<Map<String, String>> data = null;
    	
		// If the "COMMENTS" value is not a List, the ClassCastException is swallowed and the
		// current list and adapter stay unchanged.
		try {	
			data = (List<Map<String, String>>) rawData.get("COMMENTS");		
			
			if (data==null || data.isEmpty()) {
				// An empty or missing list becomes one entry with an empty key and value, so the
				// list still has one row (the comment box).
				data = new ArrayList<Map<String, String>>();
				Map<String, String> commentD = new HashMap<String, String>();
				commentD.put("", ""); // Forces adding Comment Box
				data.add(commentD);
			}

			if (data!=null && !data.isEmpty()) {
				mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
				// The synchronized wrapper is backed by the response list itself, so prependData
				// and the adapter both work on that same list.
				mCommentsList = Collections.synchronizedList(data);

				// The adapter is built once; later loads swap its data with setData and reattach
				// it only if the RecyclerView holds a different adapter.
				if (mCommentRAdapter==null) {
			    	mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
					if (mListLayout!=null)
				    	mListLayout.setAdapter(mCommentRAdapter);
				} else {
					((CommentRecyclerAdapter) mCommentRAdapter).setData(mCommentsList);
					if (mListLayout!=null && mListLayout.getAdapter()!=mCommentRAdapter)
						mListLayout.setAdapter(mCommentRAdapter);
				}

				if (Looper.myLooper() == Looper.getMainLooper()) {				
					mCommentRAdapter.notifyDataSetChanged();
				}
		    	
				// After each load the list jumps back to position 0.
				if (mListLayout!=null) mListLayout.scrollToPosition(0);
			}
			
		} catch (ClassCastException ignore) {}
	}	

}
