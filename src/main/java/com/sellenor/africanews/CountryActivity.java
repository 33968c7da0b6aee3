/*
 * Country picker shown before MainActivity. onCreate stores the activity in a static field, starts
 * a GCM registration on a background thread when needed, loads the country list and shows the
 * banner ad. If a country was saved earlier, it opens MainActivity with that code and finishes.
 * Otherwise the country list is fetched in the background through FeedManager, and tapping a row
 * saves that country's code and opens MainActivity the same way.
 */
package com.sellenor.africanews;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CountryActivity extends AppCompatActivity {

	private ListView countryList;
	public FeedManager mFeedManager;
	public Settings mSettings;
	public static CountryActivity instance = null;
	ArrayList<HashMap<String, String>> mCountries;
	AdView mAdView;
	GoogleCloudMessaging gcm;
    /**
     * Static and written by registerToGCM on a background thread.
     */
    public static String reg_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CountryActivity.instance = this;
		setContentView(R.layout.activity_country);
		mFeedManager = new FeedManager(this);
		mSettings = new Settings(this);
		countryList = (ListView) findViewById(R.id.android_countries_list);
		loadGCM();
		loadCountryList();
		loadAdsBanner();
		setTitle(getString(R.string.country_selection));
	}

	public void loadAdsBanner() {
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
		.build();
		// Start loading the ad in the background.
		if (BuildConfig.DEBUG) mAdView.setVisibility(View.VISIBLE);
		else mAdView.setVisibility(View.VISIBLE);
		mAdView.loadAd(adRequest);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title); 
		// Looks up the platform action bar title view by resource name. If it is absent, the
		// lookup yields null and only the plain title is set.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android" );
		TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
		if(actionBarTitleView != null ) {
			actionBarTitleView.setTypeface(tf);
			actionBarTitleView.setTextSize(18);
		}
	}

	private void loadCountryMedia(HashMap<String, String> aMedia) {
		Intent i = new Intent(this, MainActivity.class);
		// send country code to next activity
		String country_code = aMedia.get("code");
		i.putExtra("country_code", country_code);
		// save the country and code
		mSettings.saveLastSelectedCountry(country_code);
		startActivity(i);
		// Just close country activity
		finish();
	}

	private void loadCountryList() {
		String last_country = mSettings.getLastSelectedCountry();
		// A non-empty saved country skips the choice and goes straight to MainActivity with that
		// code.
		if(last_country != null && !last_country.equals("")) {
			HashMap<String, String> aMedia = new HashMap<String, String>();
			aMedia.put("code", last_country);
			loadCountryMedia(aMedia);
		}
		new AsyncTask<String, Integer, Integer>() {
			ArrayList<HashMap<String, String>> countries = null;
			@Override
			protected Integer doInBackground(String... params) {
				// Runs off the UI thread; a null result leaves the list empty and without a click
				// listener.
				countries = mFeedManager.getCountries();
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {	
				if(countries != null) {
					mCountries = countries;
					mFeedManager.loadCountries(countryList, mCountries);
					countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// position indexes mCountries directly, in the order the list was
							// handed to loadCountries.
							HashMap<String, String> aMedia = mCountries.get(position); 
							loadCountryMedia(aMedia);
						}
					}); 
				}
				super.onPostExecute(result);
			}
		}.execute();
	}	

	private void loadGCM() {
		String reg_id = mSettings.getRegID();
		// Registers only when online and no ID is stored. The call blocks, so it runs on a new
		// thread.
		if(Utils.isConnected(this) && (reg_id == null || reg_id.equals(""))) {
			Thread thread = new Thread() {
				public void run() {
					registerToGCM();
				}
			};
			thread.start();
		}
	}

	private void registerToGCM() {
		String msg = "";
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this);
			}
			reg_id = gcm.register("YOUR_GCM_SENDER_ID");
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);
		} catch (NullPointerException ex) {
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);
		}
		// Only a non-empty ID is saved. After a failure the setting stays empty, so loadGCM tries
		// again on the next launch.
		if(reg_id != null && !reg_id.equals("")) {
			mSettings.setRegID(reg_id);
		}
	}

}
