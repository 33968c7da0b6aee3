package com.sellenor.africanews.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.R;
import com.sellenor.africanews.adapters.ChannelHolder;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.interfaces.FeedBoard;
import com.sellenor.afriquelive.models.CountryFeed;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleFeedsFragment extends Fragment implements FeedBoard {
	private static final String TAG = SingleFeedsFragment.class.getName();
	private String mName;
	private String mCode;
	private String mCategory;
	private View mainView = null;
	ArrayList<HashMap<String, String>> feed_list = null;
	FeedManager mFeedManager = null;
	private Settings mSettings;
	private String mUrl;
	private ListView feedListView;
	private SimpleAdapter sadpter;
	private long channelId;

	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder hold,
			ArrayList<HashMap<String, String>> feedList, String channelName,
			String domainName, String category, boolean isChannelListScrolling) {
		return null;
	}

	@Override
	public String getCategory() {
		return mCategory;
	}

	@Override
	public void setCategory(String category) {
		mCategory = category;
	}

	@Override
	public void setCode(String code) {
		mCode = code;

	}

	final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getInt("MSG_ID");
		}
	};

	@Override
	public Handler getHandler() {
		return msgHandler;
	}

	@Override
	public boolean isChannelListScrolling() {
		return false;
	}

	/**
	 * Returns a new instance of this fragment for the given feed.
	 */
	public static SingleFeedsFragment newInstance(String code, String category,
			String name, String url) {
		SingleFeedsFragment fragment = new SingleFeedsFragment();
		Bundle args = new Bundle();
		args.putString("feed_name", name);
		args.putString("feed_category", category);
		args.putString("feed_code", code);
		args.putString("feed_url", url);
		fragment.setArguments(args);
		return fragment;
	}

	public static SingleFeedsFragment newInstance(CountryFeed chanel) {
		SingleFeedsFragment fragment = new SingleFeedsFragment();
		Bundle args = new Bundle();
		args.putString("feed_name", chanel.getName());
		args.putString("feed_code", chanel.getCode());
		args.putString("feed_category", chanel.getCategory());
		args.putString("feed_url", chanel.getUrl());
		args.putLong("id", chanel.getId());
		fragment.setArguments(args);
		return fragment;
	}

	public SingleFeedsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCode = getArguments().getString("feed_code");
			mName = getArguments().getString("feed_name");
			mCategory = getArguments().getString("feed_category");
			mUrl = getArguments().getString("feed_url");
		}
		mSettings = new Settings(getActivity());
		mFeedManager = new FeedManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_save_feeds, container,
				false);
		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("feed_category");
			mName = savedInstanceState.getString("feed_name");
			mCode = savedInstanceState.getString("feed_code");
			mUrl = savedInstanceState.getString("feed_url");
		}
		loadFeedList();
		return mainView;
	}

	public void loadFeedList() {
		feed_list = mSettings.getUnReadFeedGroup(mCode, mCategory, mName);
		feedListView = (ListView) mainView.findViewById(R.id.saved_feeds_list);
		TextView empty_txt = (TextView) mainView.findViewById(R.id.empty_text);
		feedListView.setEmptyView(empty_txt);
		if (feed_list != null && !feed_list.isEmpty()) {
			sadpter = mFeedManager.loadSavedFeeds(feedListView, feed_list, null);
			sadpter.notifyDataSetChanged();
			feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					HashMap<String, String> entry = feed_list.get(position);
					if (entry != null) {

						Bundle b = new Bundle();
						b.putString("category", mCategory);
						b.putString("name", mName);
						b.putSerializable("feed_entry", entry);
						b.putSerializable("feed_list", feed_list);
						b.putInt("position", position);
						final Intent intent = new Intent();
						intent.setClass(getActivity(), FeedActivity.class);
						intent.putExtras(b);
						SingleFeedsFragment.this.startActivity(intent);
						SingleFeedsFragment.this.getActivity()
								.overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
					}
				}

			});
		}
	}

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if (!hidden) {
				feed_list = mSettings.getSavedFeed(mCode, null, null);
				sadpter = mFeedManager.getSavedFeedsAdapter(feed_list, null);
				if (sadpter != null) {
					feedListView.setAdapter(sadpter);
					sadpter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void updateLaunchCount() {

		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("feed_name", mName);
			outState.putString("feed_category", mCategory);
			outState.putString("feed_code", mCode);
			outState.putString("feed_url", mUrl);
		}
	}
