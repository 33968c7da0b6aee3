/*
 * Settings screen that loads each stored preference into a control and writes changes back through
 * Settings. The toggles cover update notifications, hiding read items, updating the feed list and
 * loading images only on Wi-Fi. One seek bar sets articles per feed in steps of ten. Another sets
 * the feed update rate in hours; changing it cancels the alarm and restarts the update timer. A
 * button purges the cache. onCreateView must create the view and Settings before initFormListeners
 * runs, because that method reads both.
 */
package com.sellenor.africanews.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellenor.afriquelive.services.PurgeService;
import com.sellenor.africanews.R;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

public class LibSettingsFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = LibSettingsFragment.class.getName();
	// the fragment initialization parameters
	private static final String ARG_CODE = "code";
	private static final String ARG_CATEGORY = "category";
	private String mCode;
	@SuppressWarnings("unused")
	private String mCategory;

	private View mainView = null;
	private Button buttonClear_cache = null;
	private ToggleButton toggleButtonUpdate_notication = null;
	private ToggleButton toggleButtonUpdateFeedList = null;
	private ToggleButton toggleButtonHideRead = null;
	private ToggleButton toggleButtonLoadImageOnWifi = null;
	private SeekBar seekBarArticlesPerFeed;
	private SeekBar seekBarFeedUpdateRate;
	private TextView tvArticlesPerFeed;
	private TextView tvFeedUpdateRate;
	private TextView tvStreamPerCategory;
	private SeekBar seekBarStreamPerCategory;
	/**
	 * Static, so every instance shares it; each onCreateView replaces it, and listeners of any
	 * instance use the latest one.
	 */
	private static Settings mSettings = null;
	FeedBoardUtils mBoadUtils;
	
	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            The code.
	 * @param param2
	 *            The category.
	 * @return A new instance of fragment LibSettingsFragment.
	 */
	public static LibSettingsFragment newInstance(String param1, String param2) {
		// The code and category go into the arguments bundle, which the framework re-applies when
		// it recreates the fragment; onCreate reads them back.
		LibSettingsFragment fragment = new LibSettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, param1);
		args.putString(ARG_CATEGORY, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public LibSettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both fields stay null.
		if (getArguments() != null) {
			mCode = getArguments().getString(ARG_CODE);
			mCategory = getArguments().getString(ARG_CATEGORY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBoadUtils = new FeedBoardUtils(getActivity());
		mainView = inflater.inflate(R.layout.lib_fragment_settings, container,
				false);
		// Must exist before initFormListeners, which seeds every control from the stored values.
		mSettings = new Settings(getActivity());
		
		initFormListeners();

		return mainView;
		
	}

	// action bar item click listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Home runs back navigation but still falls through to return false; only the share item
		// returns true.
		if (itemId == android.R.id.home) {
			getActivity().onBackPressed();
		} else if (itemId == R.id.action_share) {

			return true;
		}
		return false;
	}

	/**
	 * Each toggle is first set from its stored value, then given a listener that saves every
	 * click. The seek bars save only when the touch is released, not while the thumb moves.
	 */
	void initFormListeners() {

		buttonClear_cache = (Button) mainView.findViewById(R.id.buttonClear_cache);
		buttonClear_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PurgeService.purgeCache(getActivity());
			}
		});
		
		
		toggleButtonUpdate_notication = (ToggleButton) mainView.findViewById(R.id.toggleButtonUpdate_notication);
		toggleButtonUpdate_notication.setChecked(mSettings.shouldShowUpdateNotification());
		toggleButtonUpdate_notication.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonUpdate_notication.isChecked())
					mSettings.setShowUpdateNotification(true);
				else
					mSettings.setShowUpdateNotification(false);
			}
		});
		
		toggleButtonHideRead = (ToggleButton) mainView.findViewById(R.id.toggleButtonHideRead);
		toggleButtonHideRead.setChecked(mSettings.shouldHideReadFeed());
		toggleButtonHideRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSettings.shouldHideReadFeed();
				if (toggleButtonHideRead.isChecked())
					mSettings.setHideReadFeed(true);
				else
					mSettings.setHideReadFeed(false);
				// Reading the value back makes the toggle show what Settings actually holds after
				// the write.
				boolean val = mSettings.shouldHideReadFeed();
				toggleButtonHideRead.setChecked(val);
			}
		});
		
		toggleButtonUpdateFeedList = (ToggleButton) mainView.findViewById(R.id.toggleButtonUpdateFeedList);
		toggleButtonUpdateFeedList.setChecked(mSettings.shouldUpdateFeedList());
		toggleButtonUpdateFeedList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonUpdateFeedList.isChecked())
					mSettings.saveUpdateFeedList(true);
				else
					mSettings.saveUpdateFeedList(false);
			}
		});

		toggleButtonLoadImageOnWifi = (ToggleButton) mainView.findViewById(R.id.toggleButtonImageOnWifiOnly);
		toggleButtonLoadImageOnWifi.setChecked(mSettings.shouldLoadImagesOnWifiOnly());
		toggleButtonLoadImageOnWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleButtonLoadImageOnWifi.isChecked())
					mSettings.setLoadImagesOnWifiOnly(true);
				else
					mSettings.setLoadImagesOnWifiOnly(false);
			}
		});
		
		// articles per feed
		seekBarArticlesPerFeed = (SeekBar) mainView.findViewById(R.id.seekBarArticlesPerFeed);
		// Converts the stored count to a bar step: 30 gives (30 - 1) / 10 = 2, and release turns
		// step 2 back into 30.
		seekBarArticlesPerFeed.setProgress(Math.abs((mSettings.getFeedMAX()-1))/10);
		
		// feed update rate
		seekBarFeedUpdateRate = (SeekBar) mainView.findViewById(R.id.seekBarFeedUpdateRate);
		int rate = mSettings.getFeedUpdateRate();
		// A stored rate of 0 shows as 1. setProgress also clamps to the bar's maximum, which is
		// why the label below reads getProgress and not the stored rate.
		seekBarFeedUpdateRate.setProgress(Math.max(1, rate));

		tvArticlesPerFeed = (TextView) mainView.findViewById(R.id.tvArticlesPerFeed);
		tvArticlesPerFeed.setText(mSettings.getFeedMAX() + " " + getActivity().getString(R.string.articles_per_feed));
		
		tvFeedUpdateRate = (TextView) mainView.findViewById(R.id.tvFeedUpdateRate);
		tvFeedUpdateRate.setText(getActivity().getString(R.string.feed_update_rate)
				+" "+ seekBarFeedUpdateRate.getProgress() + " " + getActivity().getString(R.string.hours));
		
		seekBarArticlesPerFeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progress = 0;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Step to count: progress 0 gives 10 articles, progress 4 gives 50; step 2 gives
				// 30, matching the conversion made when the bar was filled.
				int c_p = (seekBar.getProgress() + 1) * 10;
				tvArticlesPerFeed.setText(c_p + " " + getActivity().getString(R.string.articles_per_feed));
				mSettings.saveFeedMAX(c_p);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue,
					boolean fromUser) {
				progress = progresValue;

			}
		});

		seekBarFeedUpdateRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progress = 0;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress 0 is raised to 1, so the saved rate is never below one hour.
				int c_p = Math.max(1, seekBar.getProgress());
				tvFeedUpdateRate.setText(getActivity().getString(R.string.feed_update_rate) + " " + c_p + " " + getActivity().getString(R.string.hours));
				mSettings.saveFeedUpdateRate(c_p);
				// The current alarm is cancelled, then a new timer starts with the rate read back
				// from settings; a rate of 3 gives 60 * 3 = 180 as the time argument.
				Utils.CancelAlarm(getActivity());
				// restart the update timer with the new rate
				long time = 60L * mSettings.getFeedUpdateRate();
				Utils.startUpdateTimer(getActivity(), time, false);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue,
					boolean fromUser) {
				progress = progresValue;

			}
		});
	}

}
