/*
 * Shows the app's settings screen. It reads each stored preference from a Settings instance to set
 * the starting state of the toggles, seek bars and labels, and writes a value back whenever the
 * user changes one. onCreateView inflates the layout and creates Settings before initFormListeners
 * runs, because every lookup and listener there uses mainView and mSettings. Seek bar positions
 * map to stored values by fixed formulas. Changing the update rate also cancels and restarts the
 * update timer through Utils, and the clear-cache button hands off to PurgeService.
 */
package com.sellenor.africanews.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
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

public class SettingsFragment extends Fragment {
	private final static String TAG = SettingsFragment.class.getName(); 
	/**
	 * Static, so all instances share it; each onCreateView replaces it with a new Settings built
	 * for the current activity.
	 */
	private static Settings mSettings = null;
	
	private View mainView = null;
	private Button buttonClear_cache = null;
	private ToggleButton toggleButtonUpdate_notication = null;
	private ToggleButton toggleButtonUpdateFeedList = null;
	private ToggleButton toggleButtonHideRead = null;
	private ToggleButton toggleButtonLoadImageOnWifi = null;

	private SeekBar seekBarArticlesPerFeed;
	private SeekBar seekBarFeedUpdateRate;
	private SeekBar seekBarStreamPerCategory;
	private TextView tvArticlesPerFeed;
	private TextView tvFeedUpdateRate;
	private TextView tvStreamPerCategory;
	
	private static final String ARG_CODE = "code";
    private static final String ARG_CATEGORY = "category";

	private String mCode;
	private String mCategory;
	
	 FeedBoardUtils mBoadUtils;
	
	/**
	 * Packs both strings into the argument Bundle, and onCreate reads them back into mCode and
	 * mCategory.
	 */
	public static SettingsFragment newInstance(String param1, String param2) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, param1);
		args.putString(ARG_CATEGORY, param2);
		fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCode = getArguments().getString(ARG_CODE);
            mCategory = getArguments().getString(ARG_CATEGORY);            
        }
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {        
		
		// The cast requires the host to be an AppCompatActivity. The support action bar may be
		// absent, which is why it is null-checked before the up arrow is shown.
		final AppCompatActivity activity = (AppCompatActivity) getActivity();        
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);            
        }
        mBoadUtils = new FeedBoardUtils(this.getActivity());
		mainView = inflater.inflate(R.layout.fragment_settings, container, false);
		// Must be assigned before initFormListeners runs, since that method reads every starting
		// value from it.
		mSettings = new Settings(getActivity());
		initFormListeners();
		return mainView;
    }
	
	
	/**
	 * The up arrow runs the activity's back handling. The share item is reported as handled by
	 * returning true, and every other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        if (id == android.R.id.home) {
        	 getActivity().onBackPressed();
        } else if (id == R.id.action_share) {
            return true;
        }
		return false;
	}

	/**
	 * Binds every control in mainView, so it may only run after inflation.
	 */
	void initFormListeners() {
		
		buttonClear_cache = (Button) mainView.findViewById(R.id.buttonClear_cache);
		buttonClear_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs on each tap with the current activity as context.
				PurgeService.purgeCache(getActivity());
			}
		});
		
		toggleButtonUpdate_notication = (ToggleButton) mainView.findViewById(R.id.toggleButtonUpdate_notication);
          // Each toggle is first set from its stored value, so the screen opens showing the saved
          // state. Only then does it get a click listener that stores the new checked state.
          boolean show_notice = mSettings.shouldShowUpdateNotification();
          toggleButtonUpdate_notication.setChecked(show_notice);
		toggleButtonUpdate_notication.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            if(toggleButtonUpdate_notication.isChecked()){                                
                                mSettings.setShowUpdateNotification(true);
                            } else {
                                mSettings.setShowUpdateNotification(false);
                            }
			}
		});
		
		toggleButtonHideRead = (ToggleButton) mainView.findViewById(R.id.toggleButtonHideRead);
                boolean hideReadFeed = mSettings.shouldHideReadFeed();
                toggleButtonHideRead.setChecked(hideReadFeed);
		toggleButtonHideRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            mSettings.shouldHideReadFeed();
                            if(toggleButtonHideRead.isChecked()){
                                mSettings.setHideReadFeed(true);
                            } else {
                                mSettings.setHideReadFeed(false);
                            }
                            // Reads the value back after saving and sets the toggle to it, so the
                            // button ends up showing whatever Settings now holds.
                            boolean val = mSettings.shouldHideReadFeed();
                            toggleButtonHideRead.setChecked(val);
			}
		});
                
                toggleButtonUpdateFeedList = (ToggleButton) mainView.findViewById(R.id.toggleButtonUpdateFeedList);
                boolean updateFeeds = mSettings.shouldUpdateFeedList();
                toggleButtonUpdateFeedList.setChecked(updateFeeds);
		toggleButtonUpdateFeedList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            if(toggleButtonUpdateFeedList.isChecked()){
                                mSettings.saveUpdateFeedList(true);
                            } else {
                                mSettings.saveUpdateFeedList(false);
                            }
			}
		});
		
		toggleButtonLoadImageOnWifi = (ToggleButton) mainView.findViewById(R.id.toggleButtonImageOnWifiOnly);
                boolean loadImgOnWifi = mSettings.shouldLoadImagesOnWifiOnly();
                toggleButtonLoadImageOnWifi.setChecked(loadImgOnWifi);
		toggleButtonLoadImageOnWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            if(toggleButtonLoadImageOnWifi.isChecked()){                                
                                mSettings.setLoadImagesOnWifiOnly(true);
                            } else {
                                mSettings.setLoadImagesOnWifiOnly(false);
                            }
			}
		});
		
		
		seekBarArticlesPerFeed = (SeekBar) mainView.findViewById(R.id.seekBarArticlesPerFeed);
		 // Maps the stored article count to a seek bar step of ten. A stored 30 gives 29 / 10 = 2,
		 // and onStopTrackingTouch turns progress 2 back into (1 + 2) * 10 = 30, so multiples of
		 // ten come back unchanged.
		 int current_progress = Math.abs(mSettings.getFeedMAX() - 1) / 10;
		 seekBarArticlesPerFeed.setProgress(current_progress);		 
                 
                  seekBarFeedUpdateRate = (SeekBar) mainView.findViewById(R.id.seekBarFeedUpdateRate);
                  // progress p stands for a rate of p + 1 hours
                  int current_rate_progress = Math.abs((mSettings.getFeedUpdateRate() - 1));
                  seekBarFeedUpdateRate.setProgress(current_rate_progress);
		
		
	     	 tvArticlesPerFeed = (TextView) mainView.findViewById(R.id.tvArticlesPerFeed);
	     	tvArticlesPerFeed.setText(mSettings.getFeedMAX() + " " +getActivity().getString(R.string.articles_per_feed));
	     	
	     	tvFeedUpdateRate = (TextView) mainView.findViewById(R.id.tvFeedUpdateRate);
	     	// Built from the progress just set rather than from Settings, so the label shows the
	     	// same p + 1 hours that the seek bar stands for.
	     	tvFeedUpdateRate.setText(getActivity().getString(R.string.feed_update_rate) + " "+ (seekBarFeedUpdateRate.getProgress() + 1) + " " +getActivity().getString(R.string.hours));
	     	
		seekBarArticlesPerFeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	       	 
			int progress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;				
			}
 
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
 
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when the user lifts the finger, not on every progress change.
				// Progress 0 stores 10 articles and progress 4 stores 50.
				int c_p =  ((1 + seekBar.getProgress()) * 10);
				tvArticlesPerFeed.setText(c_p + " " +getActivity().getString(R.string.articles_per_feed));
				mSettings.saveFeedMAX(c_p);
			}
		});
                
               
                
		
                  seekBarFeedUpdateRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	       	 
			int progress = 0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;				
			}
 
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
 
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int c_p =  ((1 + seekBar.getProgress()) * 1);
				tvFeedUpdateRate.setText(getActivity().getString(R.string.feed_update_rate) + " "+ c_p + " " + getActivity().getString(R.string.hours));
				// Saved before the timer is rebuilt, because the interval below is read back from
				// Settings. The existing alarm is cancelled before the new timer starts.
				mSettings.saveFeedUpdateRate(c_p);
                                Utils.CancelAlarm(getActivity());
                                // The value is 60 times the saved rate. Progress 2 gives a rate of
                                // 3, so 180 is passed to startUpdateTimer.
                                long time = 60L * mSettings.getFeedUpdateRate();
                                Utils.startUpdateTimer(getActivity(), time, false);
			}
		});
                    
              
	}


}
