/*
 * Shows a vertical list of feeds related to one article, and opens an article when it is tapped.
 * onCreateView reads tags, code, id and category from the arguments. loadFragment then fetches
 * related feeds from mSettings in an AsyncTask, and loadData hands them to a FeedArticleAdapter on
 * the main thread. An empty result hides the whole view. A tap saves the feed's tags, marks it
 * read, and routes to FeedViewActivity or a custom tab.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.adapters.FeedArticleAdapter;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.afriquelive.utils.MarginDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RelatedFeedsFragment extends BaseFragment {
	RecyclerView mListLayout;
	String mCode;
	String mTags;
	String mCategory;
	long mId;
	FeedArticleAdapter mAdapter;
	
	/**
	 * May be restored from saved state in onCreateView; loadFragment overwrites it whenever it
	 * fetches.
	 */
	FeedList<Feed> localeFeedGroups = null;

	public static RelatedFeedsFragment newInstance(int title, int titleImageId, Bundle bundle) {
		RelatedFeedsFragment fragment = new RelatedFeedsFragment();

		Bundle args = new Bundle();
		fragment.setTitle(title);
		fragment.setTitleIcon(titleImageId);
		args.putInt("param1_int", title);
		args.putInt("param2_int", titleImageId);
		args.putBundle("param2", bundle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRootLayout(R.layout.fragment_related_feeds);

		Bundle args = getArguments();

		if(args != null) {
			// When a nested "param2" bundle exists, every value is read from it; otherwise the
			// top-level arguments are used.
			if(args.getBundle("param2") != null)
				args = args.getBundle("param2");
			mTags = args.getString("tags");
			mCode = args.getString("code");
			// An absent id reads as 0.
			mId = args.getLong("id");
			mCategory = args.getString("category");
		}
		
		if(savedInstanceState != null)
			localeFeedGroups = (FeedList<Feed>) savedInstanceState.getSerializable("localeFeedGroups");

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void initViews() {
		super.initViews();

		mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
		mListLayout.addItemDecoration(new MarginDecoration(getActivity()));
		mListLayout.setHasFixedSize(false);

		//caching
		mListLayout.setDrawingCacheEnabled(true);
		mListLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);				

		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(RecyclerView.VERTICAL);
		mListLayout.setLayoutManager(manager);
	};

	/**
	 * Every value is copied from the feed's map into the extras, so FeedViewActivity receives a
	 * null extra for any key the map lacks.
	 */
	FeedArticleAdapter.ArticleClickListener ArticleListener = new FeedArticleAdapter.ArticleClickListener() {
		@Override
		public void onClick(Feed feed) {
			saveTags(mContext, feed);

			@SuppressWarnings("unchecked")
			Map<String, String> feedMap = MyFeedDao.getMapFromFeed(feed);

			String description = feedMap.get("description");
			final String link = feedMap.get("link");
			final String category = feedMap.get("category");


			Intent feedView = new Intent(getActivity(), FeedViewActivity.class);
			feedView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			feedView.putExtra("id", feedMap.get("id"));
			feedView.putExtra("title", feedMap.get("title"));
			// The feed's own category is set first and is replaced by the map's category only when
			// that one is non-empty.
			feedView.putExtra("category", feed.getCategory());

			if(category != null && !category.equals(""))
				feedView.putExtra("category", category);

			feedView.putExtra("maintitle", feedMap.get("maintitle"));

			feedView.putExtra("code", mCode);
			feedView.putExtra("pubdate", feedMap.get("pubdate"));
			feedView.putExtra("link", feedMap.get("link"));
			feedView.putExtra("logo", feedMap.get("logo"));
			feedView.putExtra("image", feedMap.get("image"));
			feedView.putExtra("tags", feedMap.get("tags"));			
			feedView.putExtra("favicon", feedMap.get("favicon"));
			feedView.putExtra("description", feedMap.get("description"));
			feedView.putExtra("subtitle", feedMap.get("subtitle"));
			feedView.putExtra("encoding", feedMap.get("encoding"));
			feedView.putExtra("seek", feedMap.get("seek"));
			feedView.putExtra("type", feedMap.get("type"));
			feedView.putExtra("DieOnDestroy", true);

			//check if media extract is present
			if(feedMap.containsKey("media")) {
				feedView.putExtra("media", feedMap.get("media"));
			}				

			//mark as read
			MyFeedDao abook = new MyFeedDao(getActivity());
			abook.markAsRead(feed);

			// Routing order: a description longer than 200 chars finishes this activity and opens
			// FeedViewActivity. A null or "videos" category, or SDK below 15, opens
			// FeedViewActivity. Anything else opens the link in a custom tab. If the tab throws,
			// FeedViewActivity opens instead.
			try {
				if(description != null && description.length() > 200) {
					getActivity().finish();
					getActivity().startActivity(feedView);
					return;
				}

				if(category == null || category.equals("videos") || Build.VERSION.SDK_INT < 15) {
					getActivity().startActivity(feedView);
					return;
				}

				try {
					CustomTabs.openTab(mContext, link);		
					return;
				}
				catch(Exception e) {
					e.printStackTrace();
					getActivity().startActivity(feedView);
				}				

			} 
			catch (Exception e) {
				e.printStackTrace();
			}				
		}		
	};	

	@Override
	protected void loadFragment(Bundle savedInstanceState) {	

		// Both the code and the tags are needed; without either, nothing is fetched and the list
		// stays empty.
		if((mCode == null)  || (mTags == null))
			return;
		
		new AsyncTask<Void, Void, Void>()  {
			@Override
			protected Void doInBackground(Void... params) {
				// The result goes through the field because onPostExecute, on the main thread,
				// reads it from there.
				localeFeedGroups = mSettings.getFeedRelated(mId, mCode, mCategory, mTags);					
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				loadData(localeFeedGroups);
			}
		}.execute();
	}

	private void loadData(FeedList<Feed> localeFeeds) {
		// With no related feeds, the entire fragment view is hidden rather than showing an empty
		// list.
		if(localeFeeds == null || localeFeeds.isEmpty()) {
			mainView.setVisibility(View.GONE);
			return;
		}

		List<Object> lst = new LinkedList<Object>();
		lst.addAll(localeFeeds);
		// Each load builds a new adapter from a fresh copy of the feeds.
		mAdapter = new FeedArticleAdapter(getActivity(), lst, null, ArticleListener);

		mListLayout.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();		
	}
}
