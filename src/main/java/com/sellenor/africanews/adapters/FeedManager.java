/*
 * Connects the news server to the app's list screens. Request methods build a flat string map
 * holding the provider id, an action name and usually the stored registration id. They hand it to
 * FeedAgent and turn the JSON or map reply into lists of string maps. The load and get adapter
 * methods wrap such lists in SimpleAdapter subclasses that draw menu categories, articles, channel
 * groups and countries. Settings supplies stored countries, the registration id, colours and
 * badges, and getLocalChannels writes discovered categories, badges and default channels back into
 * it. mCountries is shared state: most request methods reset it to null, and loadCountries binds
 * its list only while it is non-null.
 */
package com.sellenor.africanews.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.models.MyCommentsDao;
import com.sellenor.africanews.netutils.FeedAgent;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.africanews.utlis.JsonHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.CropCircleTransformation;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.sellenor.africanews.viewutils.ViewHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class FeedManager {

	private static final String TAG = FeedManager.class.getName();
	
	// Remembers which article first used an image URL
	private static HashMap<String, String> mImageDB = new HashMap<String, String>();
	
	private Context mContext;
	/**
	 * Hashed default sent as "provider" in every request; setProviderId replaces it verbatim,
	 * without hashing.
	 */
	private String mProvider = Utils.getSHA1("YOUR_PROVIDER_ID");

	/**
	 * Performs every server call; the server URLs set through setServerUrl and setServerUrlAlt
	 * live here, not in this class.
	 */
	private FeedAgent mFeedAgent;
	/**
	 * Source of stored countries, signature, registration id, user email, badges and colours, and
	 * sink for channels and categories found by getLocalChannels.
	 */
	private Settings mSettings;

	/**
	 * Last country list built by getCountries or getLocalCountries; reset to null by most request
	 * methods and read by loadCountries.
	 */
	private ArrayList<HashMap<String, String>> mCountries;
	
	/**
	 * Result of the last successful getLocalChannels, returned again when the server gives no
	 * reply.
	 */
	private HashMap<String, Object> mCountryMedia;
	
	/**
	 * Ad unit id applied by getExpressAdView to ad views whose layout defines none, so setAdUnit
	 * must run before ad rows are drawn.
	 */
	private String mAdUnit;
	
	/**
	 * Shared instance from ImageLoader.getInstance; the feed adapters below each create their own
	 * loader instead.
	 */
	public ImageLoader mImageLoader;

	/**
	 * Keeps the context for resource lookups, asset fonts and image loading; it must be an
	 * Activity wherever the adapters cast it.
	 */
	public FeedManager(Context ctx) {
		mFeedAgent = new FeedAgent(ctx);
		mSettings = new Settings(ctx);
		mContext = ctx;
		
		mImageLoader = ImageLoader.getInstance(ctx);
	}
	
	/**
	 * Needed only by FeedVerticalSpecialAdapter when it inflates native ad views.
	 */
	public void setAdUnit(String ad_unit) {
		mAdUnit = ad_unit;
	}
	
	public void setProviderId(String id) {
		mProvider = id;
	}

	public void setServerUrl(String url) {
		mFeedAgent.setServerUrl(url);
	}
	
	public void setServerUrlAlt(String url) {
		mFeedAgent.setServerUrlAlt(url);
	}

	/**
	 * Get Live total active countries
	 * 
	 * */

	public ArrayList<HashMap<String, String>> getCountries() {

		// Builds the list from the stored JSON, refreshing it from the server only when no
		// signature is stored yet.
		HashMap<String, String> client_req = new HashMap<String, String>();
		String json_string_countries = mSettings.getCountries();
		String local_signature = mSettings.getCountriesSignature();
		mCountries = null;

		JSONArray countries = null;

		// A stored string that is empty or not JSON leaves countries null, so the method then
		// depends on the server reply.
		try{
			JSONObject json_obj = new JSONObject(json_string_countries);
			countries = json_obj.getJSONArray("COUNTRIES");
		}
		catch(JSONException e){
			;
		}

		client_req.put("provider", mProvider);
		client_req.put("sig", local_signature);
		client_req.put("action", "GETCOUNTRIES");
		client_req.put("reg_id", mSettings.getRegID());
		
		// If signature is empty force a data update
		if(local_signature.equals("")){
			JSONArray remote_countries = mFeedAgent.getCountries(client_req);
			if(remote_countries != null)
				countries = remote_countries;
		}

		// Returns null when neither storage nor the server produced an array.
		if(countries == null) return mCountries;

		int len = countries.length();

		mCountries = new ArrayList<HashMap<String, String>>();
		int index = 0;
		for (int i = 0; i < len; i++) {
			try{
				// JSON nulls are skipped without taking an index slot, so entries stay densely
				// packed.
				if(countries.isNull(i)) continue;
				JSONObject aCountry = countries.getJSONObject(i);
				
				String code = aCountry.getString("code");
				String country = aCountry.getString("country");
				
				// Drops the "Default" pseudo-country and any code containing a digit; for example
				// "NG" passes and "X1" is skipped.
				if(code == null || code.equals("Default") || code.matches(".*\\d.*")) continue;
				
				// Also drops countries stored as the literal text "null", in any case.
				if(country == null || country.equalsIgnoreCase("null")) continue;
				
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("code", code);  
				// Stores the resource id of a drawable named after the lower-cased code, as a
				// string; getIdentifier gives 0 when no such drawable exists.
				entry.put("icon_url", String.valueOf(mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + code.toLowerCase(),null, null)));
				entry.put("country", aCountry.getString("country"));  
				mCountries.add(index, entry);
				index++;
			} catch(JSONException e) {
				// A malformed element ends the loop, keeping the countries already collected.
				break;
			}
		}

		return mCountries;
	}


	/**
	 * Get locally stored countries
	 * 
	 * */

	public ArrayList<HashMap<String, String>> getLocalCountries() {

		HashMap<String, String> client_req = new HashMap<String, String>();
		// Reads only the stored JSON and never contacts the server; its filters differ from
		// getCountries.
		String json_string_countries = mSettings.getCountries();
		String local_signature = mSettings.getCountriesSignature();
		mCountries = null;

		JSONArray countries = null;

		try{
			JSONObject json_obj = new JSONObject(json_string_countries);
			countries = json_obj.getJSONArray("COUNTRIES");
		}
		catch(JSONException e){
			;
		}

		// Returns null when the stored string does not hold a COUNTRIES array.
		if(countries == null) return mCountries;

		int len = countries.length();

		mCountries = new ArrayList<HashMap<String, String>>();
		int index = 0;
		for (int i = 0; i < len; i++) {
			try{
				if(countries.isNull(i)) continue;
				JSONObject aCountry = countries.getJSONObject(i);
				HashMap<String, String> entry = new HashMap<String, String>();
				String code = aCountry.getString("code");
				String country = aCountry.getString("country");
				
				// Here only the literal code "null" is dropped; codes with digits are kept, unlike
				// getCountries.
				if(code == null || code.equals("null")) continue;
				
				// Drops the country named "default" in any case.
				if(country == null || country.equalsIgnoreCase("default")) continue;
				
				entry.put("code", code);  
				entry.put("icon_url", String.valueOf(mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + code.toLowerCase(),null, null)));
				entry.put("country", aCountry.getString("country"));  
				mCountries.add(index, entry);
				index++;
			} catch(JSONException e) {
				// A bad element ends the loop, keeping what was already built.
				break;
			}
		}

		return mCountries;
	}

	/**
	 * Push user data
	 * 
	 * */
	public void pushUserDataAsync(final String email, String firstname, String lastname, String social_provider, String settings) {
		// Fire-and-forget: the task returns null and nothing reads its result on the main thread.
		new AsyncTask<String, Integer , Integer>(){

			String resp = null;

			@Override
			protected Integer doInBackground(String... params) {
				
				// Sends the null-normalised request via pushUserData first, then builds a second
				// request from the raw arguments and sends it again.
				pushUserData(email, firstname, lastname, social_provider, settings);

				HashMap<String, String> client_req = new HashMap<String, String>();
				mCountries = null;

				client_req.put("provider", mProvider);
				client_req.put("email", email);
				client_req.put("firstname", firstname);
				client_req.put("lastname", lastname);
				client_req.put("country", Config.LOCAL_CODE);
				client_req.put("social_provider", social_provider);
				client_req.put("settings", settings);
				client_req.put("action", "push");
				client_req.put("reg_id", mSettings.getRegID());

				HashMap<String, Object> user_data = mFeedAgent.pushFeedUserData(client_req);
				if (user_data == null || !user_data.containsKey("RESP")) 
					return null;

				// Keeps the server's RESP string only inside this task object.
				resp = (String)user_data.get("RESP");
				return null;
			}
			
		}.execute();
	}

	/**
	 * Push user data
	 * 
	 * */
	public HashMap<String, Object> pushUserData(final String email, String firstname, String lastname, String social_provider, String settings) {	

			// Sends the request on the caller's thread and returns FeedAgent's reply map.
			HashMap<String, String> client_req = new HashMap<String, String>();
			mCountries = null;

			client_req.put("provider", mProvider);
			
			// Each optional field is sent as an empty string when null, so the request always
			// carries the same set of keys.
			if(email != null)
				client_req.put("email", email);
			else
				client_req.put("email", "");

			if(firstname != null)
				client_req.put("firstname", firstname);
			else
				client_req.put("firstname", "");
			
			if(lastname != null)
				client_req.put("lastname", lastname);
			else
				client_req.put("lastname", "");
			
			// The country is the build-wide Config.LOCAL_CODE, not the country the user last
			// selected.
			client_req.put("country", Config.LOCAL_CODE);
			
			if(social_provider != null)
				client_req.put("social_provider", social_provider);
			else
				client_req.put("social_provider", "");
			
			if(settings != null)
				client_req.put("settings", settings);
			else
				client_req.put("settings", "");
			
			client_req.put("action", "push");
			client_req.put("reg_id", mSettings.getRegID());

			return mFeedAgent.pushFeedUserData(client_req);
	}
	
	
	
	/**
	 * Push user data
	 * 
	 * */
	public void pushUserDataWithPasswordAsync(final String email, final String firstname, final String lastname, final String password, final String social_provider, final String settings) {
		// Like pushUserDataAsync, first pushes without a password through pushUserData, then
		// pushes again with the password when one is given.
		new AsyncTask<String, Integer , Integer>(){

			String resp = null;

			@Override
			protected Integer doInBackground(String... params) {
				
				pushUserData(email, firstname, lastname, social_provider, settings);

				HashMap<String, String> client_req = new HashMap<String, String>();
				mCountries = null;

				client_req.put("provider", mProvider);
				client_req.put("email", email);
				client_req.put("firstname", firstname);
				client_req.put("lastname", lastname);
				// An empty or null password is left out of the request entirely.
				if(password != null && !password.equals(""))
					client_req.put("password", password);
				client_req.put("country", Config.LOCAL_CODE);
				client_req.put("social_provider", social_provider);
				client_req.put("settings", settings);
				client_req.put("action", "push");
				client_req.put("reg_id", mSettings.getRegID());

				HashMap<String, Object> user_data = mFeedAgent.pushFeedUserDataWithPassword(client_req);
				if (user_data == null || !user_data.containsKey("RESP")) 
					return null;

				resp = (String)user_data.get("RESP");
				return null;
			}
			
		}.execute();
	}
	

	/**
	 * Push user data
	 * 
	 * */
	public HashMap<String, Object> pushUserDataWithPassword(final String email, final String firstname, final String lastname, final String password, final String social_provider, final String settings) {	
			
			// Blocking variant: null fields become empty strings, and FeedAgent's password
			// endpoint is used.
			HashMap<String, String> client_req = new HashMap<String, String>();
			mCountries = null;

			client_req.put("provider", mProvider);
			
			if(email != null)
				client_req.put("email", email);
			else
				client_req.put("email", "");

			if(firstname != null)
				client_req.put("firstname", firstname);
			else
				client_req.put("firstname", "");
			
			if(lastname != null)
				client_req.put("lastname", lastname);
			else
				client_req.put("lastname", "");
			
			// Unlike the other fields, a missing password is omitted rather than sent empty.
			if(password != null && !password.equals(""))
				client_req.put("password", password);
			
			client_req.put("country", Config.LOCAL_CODE);

			if(social_provider != null)
				client_req.put("social_provider", social_provider);
			else
				client_req.put("social_provider", "");
			
			if(settings != null)
				client_req.put("settings", settings);
			else
				client_req.put("settings", "");

			client_req.put("action", "push");
			client_req.put("reg_id", mSettings.getRegID());

			return mFeedAgent.pushFeedUserDataWithPassword(client_req);
	}

	/**
	 * Pull user comments by article comments
	 * 
	 * */
	public LinkedTreeMap<?, ?> pullComments(String channel, String article) {

		// Comments for one article; the reply is whatever tree FeedAgent parsed, and it may be
		// null.
		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		client_req.put("provider", mProvider);
		client_req.put("country", Config.LOCAL_CODE);
		client_req.put("channel", channel);
		client_req.put("action", "pull");
		client_req.put("article", article);
		client_req.put("email", mSettings.getUserEmail());
		client_req.put("reg_id", mSettings.getRegID());
		
		LinkedTreeMap<?, ?> ret = mFeedAgent.pullComments(client_req);
		
		return ret;
		
	}
	
	/**
	 * Pull user all comments
	 * 
	 * */
	public Map<?,?> pullAllComments() {

		// Fetches every comment of the current user and records them in the local comment store.
		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		client_req.put("provider", mProvider);
		// Uses the last selected country, whereas postComment and pullComments send
		// Config.LOCAL_CODE.
		client_req.put("country", mSettings.getLastSelectedCountry());
		client_req.put("action", "pullAll");
		client_req.put("reg_id", mSettings.getRegID());
		client_req.put("email", mSettings.getUserEmail());
		// The "name" field is filled with the user's email as well.
		client_req.put("name", mSettings.getUserEmail());
		
		Map<?, ?> ret = mFeedAgent.pullAllComments(client_req);
		
		if(ret != null && !ret.isEmpty() && ret.containsKey("COMMENTS")) {
			MyCommentsDao com_dao = new MyCommentsDao(mContext);
			Map<String, String> comment = null;
			
			try{
				// A COMMENTS value that is not a map is ignored, leaving comment null.
				comment = (Map<String, String>)ret.get("COMMENTS");
			} catch(ClassCastException e) {
				;
			}
			/** Iterate all **/
			if(comment != null) {
				// Each key is stored with its value parsed as a long, so {"abc": "42"} adds
				// ("abc", 42); values that are not numeric are skipped.
				for(String key: comment.keySet()) {
					String val = comment.get(key);
					try {
						com_dao.addComment(key, Long.parseLong(val));
					}catch(NumberFormatException e) {
						;
					}
				}
			}
		}
		// Runs even when the server reply was null or empty.
		mSettings.updateCommentList();
		
		return ret;
	}
	
	/**
	 * Push user comment
	 * 
	 * */
	public HashMap<String, Object> postComment(String email, String name, String channel, String article, String comment) {
			// Unlike the push methods, this request carries no registration id.
			HashMap<String, String> client_req = new HashMap<String, String>();
			mCountries = null;

			client_req.put("provider", mProvider);
			
			if(email != null)
				client_req.put("email", email);
			else
				client_req.put("email", "");
			
			if(name != null)
				client_req.put("name", name);
			else
				client_req.put("name", "");
			
			client_req.put("country", Config.LOCAL_CODE);
			client_req.put("channel", channel);
			client_req.put("action", "push");
			client_req.put("comment", comment);
			client_req.put("article", article);

			return mFeedAgent.postComment(client_req);
	}


	/**
	 * Pull user data
	 * 
	 * */
	HashMap<String, Object> pullUserData(String email, String social_provider) {

		// Package-private; this request carries neither an action nor a registration id.
		HashMap<String, String> client_req = new HashMap<String, String>();

		client_req.put("provider", mProvider);
		client_req.put("email", email);
		client_req.put("country", Config.LOCAL_CODE);
		client_req.put("social_provider", social_provider);

		return mFeedAgent.pullFeedUserData(client_req);

	}

	/**
	 * Pull user data with password
	 * 
	 * */
	public HashMap<String, Object> pullUserDataPw(String email, String password, String social_provider) {

		// Password and provider are passed through unchanged, so null arguments reach FeedAgent as
		// null values.
		HashMap<String, String> client_req = new HashMap<String, String>();

		client_req.put("provider", mProvider);
		client_req.put("email", email);
		client_req.put("password", password);
		client_req.put("country", Config.LOCAL_CODE);
		client_req.put("social_provider", social_provider);
		client_req.put("reg_id", mSettings.getRegID());
		
		return mFeedAgent.pullFeedUserDataWithPassword(client_req);

	}

	/**
	 * Notify the server of an article being read
	 * 
	 * */
	public JSONObject notifyReading(String code, String category, String title, String url, String desc) {

		// A null code sends nothing; category must be non-null because it is lower-cased below.
		if(code == null)
			return null;

		HashMap<String, String> client_req = new HashMap<String, String>();

		// Add common header
		client_req.put("provider", mProvider);
		client_req.put("code", code);
		client_req.put("title", title);
		client_req.put("url", url);
		client_req.put("desc", desc);
		client_req.put("category", category.toLowerCase());
		client_req.put("action", "NOTIFYREADING");
		client_req.put("reg_id", mSettings.getRegID());

		return mFeedAgent.notifyReading(client_req);
	}
	
	/**
	 * Notify the server of an article being read, on a background thread
	 * 
	 * */
	public void notifyAsyncReading(final String code, final String category, final String title, final String url, final String desc) {

		if(code == null)
			return;
		
		// Plain thread with no result: the reply from notifyReading is discarded and failures go
		// unreported to the caller.
		final Thread thread = new Thread(){
			@Override
			public void run(){
				notifyReading(code, category, title, url, desc);
			}
		};
		
		thread.start();
	}


	/**
	 * Get Feed Categories for a country
	 * 
	 * */
	public ArrayList<String> getFeedGroups(String country_code) {

		// Returns the GROUPS names in server order, or null when there is no reply, no array or an
		// empty array.
		if(country_code == null)
			return null;

		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		// Add common header
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277"); // Default and initial
		client_req.put("country", country_code);
		client_req.put("action", "GETGLOBALGROUPS");

		JSONObject countries_groups = mFeedAgent.getFeedsCategories(client_req);

		if(countries_groups == null)
			return null;

		ArrayList<String> onlineCategory = null;

		try{
			JSONArray category = countries_groups.optJSONArray("GROUPS");
			if(category == null || category.length() <= 0)
				return null;

			onlineCategory = new ArrayList<String>();

			// getString converts non-string elements, so numeric group names come through as text.
			for (int i = 0; i < category.length(); i++) {
				String c = category.getString(i);
				onlineCategory.add(c);
			}

			return onlineCategory;

		} catch(JSONException e) {
			;
		}

		// On a parse error keep the groups read so far
		return onlineCategory;
	}

	/**
	 *  Get Live Local country channels
	 *  */

	public HashMap<String, Object> getLocalChannels(String country_code, int offset, int limit) {

		// Loads a country's channel list, records its groups, badges and default channels in
		// Settings, and returns "channels" and "groups".
		if(country_code == null)
			return null;

		ArrayList<HashMap<String, String>> myFeeds = null;
		ArrayList<String> onlineCategory = new ArrayList<String>();
		
		// Compared against lower-cased categories, so blacklist entries only match when stored in
		// lower case.
		List<String> cat_blacklist = Settings.getFeedCatBlackList();
		
		// Counts default channels per raw server category so that at most six of them are kept.
		Map<String, Integer> CatCounter = new HashMap<String, Integer>();

		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		// Add common header
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		// Paging values go as decimal strings, e.g. offset 20 and limit 10 give "20" and "10".
		client_req.put("OFFSET", offset+"");
		client_req.put("LIMIT", limit+"");
		client_req.put("country", country_code);
		client_req.put("action", "GETLOCAL");
		client_req.put("reg_id", mSettings.getRegID());

		JSONObject countries_media = mFeedAgent.getLocalFeeds(client_req);

		// Without a reply, the previous result (or null) is returned and no state is changed.
		if(countries_media == null)
			return mCountryMedia;

		mCountries = new ArrayList<HashMap<String, String>>();

		try{
			// A reply without FEEDS throws here and skips all parsing, including badges and
			// groups.
			JSONObject list = countries_media.getJSONObject("FEEDS");
			
			JSONArray category = countries_media.optJSONArray("GROUPS");
			
			/**
			 * Parse and store Colors and Badges
			 */
			try{
				
				// COLORS and BADGES are optional; badges are saved only when both maps are present
				// and non-empty.
				Map<String, Object> colors = JsonHelper.getMap(countries_media, "COLORS");
	            Map<String, Object> badges = JsonHelper.getMap(countries_media, "BADGES");
				
				if(badges != null && !badges.isEmpty() && colors != null && !colors.isEmpty()) {
					for(Map.Entry<String, Object> mapEntry: badges.entrySet()) {
						String key = mapEntry.getKey();
						String val = (String) mapEntry.getValue();
						
						// Starts from the stored category colour and overrides it when COLORS has
						// an entry for the same key.
						String col = mSettings.getCatColor(key);
						
						if(colors.containsKey(key)) {
							col = (String) colors.get(key);
						}
						
						mSettings.setBadge(key, val, col);
					}
				}
			} catch(Exception e){
				// Any failure, such as a non-string badge value, drops the remaining badges
				// without touching the feed parsing.
				;
			}
			
			if(category != null && category.length() > 0) {
				for (int i = 0; i < category.length(); i++) {
					String c = category.getString(i);
					onlineCategory.add(c);
				}
				// The raw GROUPS array replaces the stored online categories before feed
				// categories are appended below.
				mSettings.saveOnlineCategories(category.toString());
			}

			JSONArray feeds = list.optJSONArray("LOCAL");
			

			if(feeds != null) {

				myFeeds = new ArrayList<HashMap<String, String>>();

				int len = feeds.length();
				int index = 0;
				for (int i = 0; i < len; i++) {
					
					boolean in_black_list = false;
					
					if(feeds.isNull(i)) {
						continue;
					}

					JSONObject aFeed = feeds.getJSONObject(i);
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("code", country_code);
					
					// The raw category drives the blacklist check and the default-channel cap,
					// while the entry stores the normalised name.
					String rem_cat = aFeed.getString("category");
					
					/** Category blacklist **/
					if(cat_blacklist!= null && cat_blacklist.contains(rem_cat.toLowerCase())) {
						in_black_list = true;
					}
					
					if(!in_black_list) {
						
						// Synonyms are looked up by lower-case key, then the result is
						// capitalised, so "sport" might become "Sports" if the map says so.
						if (Config.CATEGORY_SYNONIMES.containsKey(rem_cat.toLowerCase())) {
							rem_cat = Config.CATEGORY_SYNONIMES.get(rem_cat.toLowerCase());
						}
						
						
						rem_cat = Utils.capitalizeFirst(rem_cat);
						
						// Categories seen only on feeds are added to both the returned groups and
						// the stored list, once each.
						if(!onlineCategory.contains(rem_cat)) {
							onlineCategory.add(rem_cat);
							mSettings.addToOnlineCategories(rem_cat);
						}
						
						entry.put("category", rem_cat);
						entry.put("description", aFeed.getString("desc"));
						entry.put("name", aFeed.getString("name"));
						entry.put("country", country_code);
						entry.put("url", aFeed.getString("feedUrl"));
						entry.put("logo", aFeed.getString("logo"));
						entry.put("hash", aFeed.getString("feedhash"));
						entry.put("website", aFeed.getString("website"));
						entry.put("default", aFeed.getInt("default")+"");
						entry.put("position", aFeed.getInt("position")+"");
	
						String name = aFeed.getString("name");
						String logo = aFeed.getString("logo");
						String desc = aFeed.getString("desc");
						String cat = aFeed.getString("category");
						String website = aFeed.getString("website");
						int default_stream = aFeed.getInt("default");
						int pos = aFeed.getInt("position");
						int metakey = aFeed.getInt("metakey");
						String code = country_code;
						String url = aFeed.getString("feedUrl");
						String hash = aFeed.getString("feedhash");
						
						// Only default channels are capped; for example, eight default "news"
						// feeds count 1 to 8 and the seventh and eighth are skipped entirely.
						if(default_stream == 1) {
							if(!CatCounter.containsKey(cat)) {
								CatCounter.put(cat, 1);
							} else {
								CatCounter.put(cat, CatCounter.get(cat)+1);
							}
							
							if(CatCounter.get(cat) > 6) {
								continue;
							}
						}
						
						// Every non-blacklisted feed that passes the cap is returned, while only
						// default ones are pushed into Settings as subscribed channels.
						myFeeds.add(index, entry);
	
						if(default_stream == 1 && !in_black_list) {
							mSettings.pushChannel(code, cat.toLowerCase(), name, desc, url, hash, pos, metakey, logo, website, true);
						}
						// index tracks the number of kept entries, so add(index, ...) always
						// appends.
						index++;						
					}
						
				}

			}

			if (myFeeds != null && !myFeeds.isEmpty()) {
				mCountryMedia = new HashMap<String, Object> ();

				mCountryMedia.put("feeds", myFeeds);
				mCountryMedia.put("channels", onlineCategory);
			}

		} catch(JSONException e) {
			;
		}

		// The returned map always has "channels", which is null when FEEDS or LOCAL was missing,
		// and "groups", which holds whatever categories were gathered before any parse error.
		mCountryMedia = new HashMap<String, Object> ();

		mCountryMedia.put("channels", myFeeds);
		mCountryMedia.put("groups", onlineCategory);

		return mCountryMedia;
	}
	
	/**
	 *  Get Feed Active channels
	 *  */

	public HashMap<String, ArrayList<HashMap<String, String>>> getGlobalChannels(String country_code,String category, int offset, int limit) {

		// The country code is not sent to the server; it only tags each returned entry under
		// "code".
		if(country_code == null)
			return null;

		ArrayList<HashMap<String, String>> myFeeds = null;

		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		// Add common header
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		client_req.put("OFFSET", ""+offset);
		client_req.put("LIMIT", ""+limit);
		// category must be non-null; the server receives it in lower case.
		client_req.put("category", category.toLowerCase());
		client_req.put("action", "GETGLOBALFEEDS");
		client_req.put("reg_id", mSettings.getRegID());

		JSONObject category_feeds = mFeedAgent.getGlobalFeeds(client_req);

		if(category_feeds == null)
			return null;

		try{
			JSONObject list = category_feeds.getJSONObject("FEEDS");

			JSONArray feeds = list.optJSONArray("GLOBAL");

			if(feeds != null) {

				myFeeds = new ArrayList<HashMap<String, String>>();

				int len = feeds.length();
				int index = 0;
				for (int i = 0; i < len; i++) {
					if(feeds.isNull(i)) {
						continue;
					}

					JSONObject aFeed = feeds.getJSONObject(i);
					HashMap<String, String> entry = new HashMap<String, String>();
					
					String rem_cat = aFeed.getString("category");
					
					// Categories are mapped through synonyms but not capitalised, unlike
					// getLocalChannels.
					if (Config.CATEGORY_SYNONIMES.containsKey(rem_cat.toLowerCase())) {
						rem_cat = Config.CATEGORY_SYNONIMES.get(rem_cat.toLowerCase());
					}
					
					entry.put("category", rem_cat);
					entry.put("code", country_code);
					entry.put("description", aFeed.getString("desc"));
					entry.put("name", aFeed.getString("name"));
					entry.put("country", aFeed.getString("country"));
					entry.put("url", aFeed.getString("feedUrl"));
					entry.put("logo", aFeed.getString("logo"));
					entry.put("hash", aFeed.getString("feedhash"));
					entry.put("website", aFeed.getString("website"));
					entry.put("default", aFeed.getInt("default")+"");
					entry.put("position", aFeed.getInt("position")+"");

					// Entries stay in reply order, and JSON nulls are skipped without leaving
					// gaps.
					myFeeds.add(index, entry);
					
					index++;
				}

			}

			if (myFeeds != null && !myFeeds.isEmpty()) {
				HashMap<String, ArrayList<HashMap<String, String>>> channelList = new HashMap<String, ArrayList<HashMap<String, String>>>();

				channelList.put("channels", myFeeds);
			}

		} catch(JSONException e) {
			;
		}

		// Returns a map whose "channels" value is null when the reply lacked FEEDS or GLOBAL; a
		// missing key inside an element ends parsing, keeping the entries read before it.
		HashMap<String, ArrayList<HashMap<String, String>>> feedList = new HashMap<String, ArrayList<HashMap<String, String>>>();

		feedList.put("channels", myFeeds);

		return feedList;
	}
	
	
	/**
	 *  Find Channels based on search queries
	 * */

	public HashMap<String, ArrayList<HashMap<String, String>>> findChannels(String country_code,String search, int offset, int limit) {

		// Same parsing as getGlobalChannels, but the request carries a lower-cased SEARCH term
		// instead of a category.
		if(country_code == null)
			return null;

		ArrayList<HashMap<String, String>> myFeeds = null;

		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;

		// Add common header
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		client_req.put("OFFSET", ""+offset);
		client_req.put("LIMIT", ""+limit);
		// search must be non-null because it is lower-cased.
		client_req.put("SEARCH", search.toLowerCase());
		client_req.put("action", "FINDCHANNEL");
		client_req.put("reg_id", mSettings.getRegID());

		JSONObject category_feeds = mFeedAgent.findChannel(client_req);

		if(category_feeds == null)
			return null;

		try{
			JSONObject list = category_feeds.getJSONObject("FEEDS");

			JSONArray feeds = list.optJSONArray("GLOBAL");

			if(feeds != null) {

				myFeeds = new ArrayList<HashMap<String, String>>();

				int len = feeds.length();
				int index = 0;
				for (int i = 0; i < len; i++) {
					if(feeds.isNull(i)) {
						continue;
					}

					JSONObject aFeed = feeds.getJSONObject(i);
					HashMap<String, String> entry = new HashMap<String, String>();
					
					String rem_cat = aFeed.getString("category");
					
					if (Config.CATEGORY_SYNONIMES.containsKey(rem_cat.toLowerCase())) {
						rem_cat = Config.CATEGORY_SYNONIMES.get(rem_cat.toLowerCase());
					}
					
					entry.put("category", rem_cat);
					entry.put("code", country_code);
					entry.put("description", aFeed.getString("desc"));
					entry.put("name", aFeed.getString("name"));
					entry.put("country", aFeed.getString("country"));
					entry.put("url", aFeed.getString("feedUrl"));
					entry.put("logo", aFeed.getString("logo"));
					entry.put("hash", aFeed.getString("feedhash"));
					entry.put("website", aFeed.getString("website"));
					entry.put("default", aFeed.getInt("default")+"");
					entry.put("position", aFeed.getInt("position")+"");

					myFeeds.add(index, entry);
					
					index++;
				}

			}

			if (myFeeds != null && !myFeeds.isEmpty()) {
				HashMap<String, ArrayList<HashMap<String, String>>> channelList = new HashMap<String, ArrayList<HashMap<String, String>>>();

				channelList.put("channels", myFeeds);
			}

		} catch(JSONException e) {
			;
		}

		// "channels" is null when nothing was parsed, and the server's reply order is kept.
		HashMap<String, ArrayList<HashMap<String, String>>> feedList = new HashMap<String, ArrayList<HashMap<String, String>>>();

		feedList.put("channels", myFeeds);

		return feedList;
	}



	/** 
	 * Load sub menus into GUI
	 * */
	public ArrayList<HashMap<String, Object>> loadSubMenues(ListView lv, ArrayList<HashMap<String, Object>> menus, ArrayList<String> m_config) {

		// Binds the menu list to lv through CategoryAdapter and returns the same list it was
		// given.
		String[] from = {"icon", "name"};
		// ids of views in listview_layout
		int[] to = {R.id.category_icon, R.id.category_name};

		// The from/to mapping is passed to SimpleAdapter, but CategoryAdapter.getView fills the
		// row itself.
		SimpleAdapter adapter = new CategoryAdapter(mContext, menus, R.layout.category, from, to, m_config);

		// updating listview
		lv.setAdapter(adapter);
		return menus;
	}
	
	/** 
	 * Build the drawer menu adapter
	 * */
	public SimpleAdapter getDrawerMenuAdapter(ArrayList<HashMap<String, Object>> menus, ArrayList<String> m_config) {

		String[] from = {"icon", "name"};
		// ids of views in listview_layout
		int[] to = {R.id.category_icon, R.id.category_name};

		// Same adapter as loadSubMenues, returned without binding so the caller can attach it to a
		// drawer.
		return new CategoryAdapter(mContext, menus, R.layout.category, from, to, m_config);
	}
	
	/**
	 * Draws drawer rows from maps holding "name", "title", "type", "menu_item" and an optional
	 * Integer "icon". Rows are styled by type: "section" rows are grey 32dp headers without an
	 * icon, and other rows are 55dp with a colour mark.
	 */
	public class CategoryAdapter extends SimpleAdapter {

		ArrayList<HashMap<String, Object>> mData;
		ArrayList<String> mConfig;
		private LayoutInflater vi;
		
		HashMap<String, String> mChannelsLogos;

		public CategoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ArrayList<String> config) {
			super(context, data, resource, from, to);
			// The cast requires callers to pass an ArrayList of HashMaps, which both factory
			// methods do.
			mData = (ArrayList<HashMap<String, Object>>)data;
			mConfig = config;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Badges are read once here, so badges saved later appear only in a new adapter.
			mChannelsLogos = mSettings.getAllBadges();
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			
			// Default row height in dp; section rows change it to 32.
			float deh_height = 55f; 
			
			ViewHolder holder = null;

			if(convertView == null) {
				/*
			     * convertView is non-null when the ListView recycles a row layout;
			     * in that case only its contents are updated instead of inflating a new row.
			     */
				LayoutInflater inflater = vi ;
			    rowView = inflater.inflate(R.layout.category, null);

			    // We create a ViewHolder that holds the references to the row views
			     holder = new ViewHolder();
			     holder.list_mark = rowView.findViewById(R.id.list_mark);
			     holder.title = (TextView) rowView.findViewById(R.id.category_name);
			     holder.category_icon = (ImageView) rowView.findViewById(R.id.category_icon);
			     holder.list_layout = (LinearLayout) rowView.findViewById(R.id.list_layout);
			     
			     // Bind the holder to rowView so that next time it can be reused.
			     rowView.setTag(holder);

			} else {
				/*
			     * get reference to all views of our layout via the ViewHolder
			     */
				holder = (ViewHolder) rowView.getTag();
			}

		    HashMap<String, Object> entry = mData.get(position);
		    
		    String name = (String) entry.get("name");

		    String title = (String) entry.get("title");
		    
		    String menu_type = (String) entry.get("type");
		    
		    String menu_item = (String) entry.get("menu_item");

		    holder.title.setText(title);
			// Stores the title, not the "type" value, in the holder's type field.
			holder.type = (String) entry.get("title");			

			Integer icon_id  = (Integer) entry.get("icon");
			
			// Entries without an icon get the empty drawable so a recycled row does not keep the
			// previous icon.
			if(icon_id == null) {
				icon_id = R.drawable.empty;
			}
			
			// Every entry must carry a non-null "type", since it is compared here before the later
			// null check.
			if(menu_type.equals("item")) {
				holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			
			// 20dp icon height converted to pixels for the screen's density.
			int image_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics()); 
			holder.category_icon.getLayoutParams().height = image_height;

			holder.category_icon.setImageResource(icon_id);
			
			
			
			// Badges are looked up by lower-cased name and never apply to section rows.
			if(mChannelsLogos != null && !mChannelsLogos.isEmpty() && !menu_type.equals("section")) {
				String name_lower = name.toLowerCase();
				
				if(mChannelsLogos.containsKey(name_lower) && !mChannelsLogos.get(name_lower).equals("")) {
					
					String logo = mChannelsLogos.get(name_lower);
					
					// Badge values without "http" are treated as file names under the app's image
					// base path.
					if(!mChannelsLogos.get(name_lower).contains("http")) {
						logo = "http://newsimages.example/img/newspics/" + mChannelsLogos.get(name_lower);
					}
					
					if(logo != null && !logo.equals("")) {
						// Tags the view with the logo's hash so an image loader can tell whether
						// the view still belongs to this logo.
						holder.category_icon.setTag(Utils.getSHA1(logo));
						mImageLoader.DisplayCircularImage(logo, (Activity) mContext, holder.category_icon);
						Picasso
							  .with(mContext)
							  .load(logo)
							  .transform(new CropCircleTransformation())
							  .into(holder.category_icon);
					}
				}
				// The avatar is drawn only when the badge map is non-empty, because this check
				// sits inside the badge block.
				if(menu_type.equals("login")) {
					
					Bitmap avatar_bmp = mImageLoader.getRoundedShapeFromResource(R.drawable.avatar, -1);
					if(avatar_bmp != null) {
						holder.category_icon.setImageBitmap(avatar_bmp);
					}
				}
			}
			
			// Colours and visibility are reset on every call because recycled rows keep a previous
			// row's styling.
			rowView.setBackgroundColor(Color.TRANSPARENT);
			holder.category_icon.setVisibility(ImageView.VISIBLE);
			holder.title.setTextColor(Color.parseColor("#505050"));
			holder.list_mark.setBackgroundColor(Color.parseColor("#ffffff"));
			
			if(menu_type != null) {
				if(menu_type.equals("section")) {
					rowView.setBackgroundColor(Color.parseColor("#dedede"));
					holder.list_mark.setBackgroundColor(Color.parseColor("#dedede"));
					holder.title.setTextColor(Color.parseColor("#505050"));
					holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					holder.category_icon.setVisibility(ImageView.GONE);
					
					if(holder.list_layout != null) {
						deh_height = 32f;
						int sep_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deh_height, mContext.getResources().getDisplayMetrics()); 
						AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, sep_height);
						holder.list_layout.setLayoutParams(layout);
					}
					
					// Section rows return early, skipping the colour mark and the 55dp height.
					return rowView;
				}
				else {
					// Rows other than "extra" that name a menu_item get that category's stored
					// colour on their mark.
					if(!menu_type.equals("extra") && menu_item != null) {
						String color = mSettings.getCatColor(menu_item);
						if(color != null) {
							holder.list_mark.setBackgroundColor(Color.parseColor(color));
						}
					}
				}
			}
			
			if(holder.list_layout != null) {
				int sep_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deh_height, mContext.getResources().getDisplayMetrics()); 
				AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, sep_height);
				holder.list_layout.setLayoutParams(layout);
			}
			
			// Forces a redraw after the icon's height and image were changed.
			if(holder.category_icon != null)
				holder.category_icon.invalidate();

		    return rowView;
		}

		/*
		 * Part of optimization of list performance. Using a ViewHolder which
		 * stores the child views of a row so we don't have to call
		 * findViewById() on each row as the user scrolls.
		 */
		private class ViewHolder {
		     TextView title;
		     LinearLayout list_layout;
		     String type;
		     View list_mark;
		     ImageView category_icon;
		 }
			
	}	

	
	public SimpleAdapter getSavedFeedsAdapter(ArrayList<HashMap<String, String>> feed, String fav_icon_url) {

		// Returns null for a null or empty list; otherwise returns an unbound FeedSpecialAdapter
		// using the feedrow layout.
		if(feed == null || feed.isEmpty())
			return null;

		String[] from = {"favicon", "title", "maintitle"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.feed_source};


		FeedSpecialAdapter adapter = null;

		// The lock is this FeedManager, shared with the other load methods, so adapters are
		// created one at a time per manager.
		synchronized(this) {
			adapter = new FeedSpecialAdapter(mContext, feed, R.layout.feedrow, from, to, fav_icon_url);
		}

		return adapter;
	}

	/** 
	 * Load My feed list into GUI
	 * */
	public SimpleAdapter loadSavedFeeds(ListView lv, ArrayList<HashMap<String, String>> feed, String fav_icon_url) {

		SimpleAdapter adapter = null;

		// Null or empty input returns null and leaves lv's current adapter in place.
		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"favicon", "title", "maintitle"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.feed_source};


		synchronized(this) {
			adapter = new FeedSpecialAdapter(mContext, feed, R.layout.list_feed, from, to, fav_icon_url);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	/** 
	 * Load My feed list into GUI
	 * */
	public FeedVerticalSpecialAdapter loadVerticalFeeds(ListView lv, LinkedList<HashMap<String, String>> feed, String fav_icon_url) {

		FeedVerticalSpecialAdapter adapter = null;

		// Returns null without touching lv when there is nothing to show.
		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"favicon", "title", "maintitle"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.feed_source};


		synchronized(this) {
			adapter = new FeedVerticalSpecialAdapter(mContext, feed, R.layout.vertical_list_feed, from, to, fav_icon_url);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	
	/** 
	 * Load My feed list into GUI
	 * */
	public FeedVerticalSpecialAdapter loadVerticalFeeds(ListView lv, LinkedList<HashMap<String, String>> feed, String fav_icon_url, AdRequest adRequest) {

		// Variant that gives the adapter an AdRequest, so ad rows load with it instead of the
		// built-in test request.
		FeedVerticalSpecialAdapter adapter = null;

		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"favicon", "title", "maintitle"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.feed_source};


		synchronized(this) {
			adapter = new FeedVerticalSpecialAdapter(mContext, feed, R.layout.vertical_list_feed, from, to, fav_icon_url, adRequest);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	/** 
	 * Load My feed list into GUI
	 * */
	public FeedSpecialAdapter loadSingleChannelFeeds(ListView lv, ArrayList<HashMap<String, String>> feed, String fav_icon_url) {

		FeedSpecialAdapter adapter = null;

		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"favicon", "title", "maintitle"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.feed_source};


		synchronized(this) {
			// The row layout comes from the user's stored list-layout setting.
			adapter = new FeedSpecialAdapter(mContext, feed, mSettings.getFeedListLayout(), from, to, fav_icon_url);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	/** 
	 * Load Group Feeds into GUI
	 * */

	public SimpleAdapter loadGroupChannels(ListView lv, ArrayList<HashMap<String, String>> feed) {

		// Binds group rows; the from/to mapping is unused by GroupAdapter.getView, which binds
		// "title" and "logo" itself.
		GroupAdapter adapter = null;

		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"logo", "title"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title};


		synchronized(this) {
			adapter = new GroupAdapter(mContext, feed, R.layout.grouprow, from, to);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	/** 
	 * Load Group Feeds into GUI
	 * */

	public SimpleAdapter loadSimplGroupFeeds(ListView lv, ArrayList<HashMap<String, String>> feed, String code) {

		SimpleGroupAdapter adapter = null;

		if(feed == null || feed.isEmpty())
			return adapter;

		String[] from = {"logo", "name", "desc"};
		// ids of views in listview_layout
		int[] to = {R.id.icon, R.id.feed_title, R.id.desc};


		synchronized(this) {
			// The code lets the adapter mark rows whose feed URL is already saved for that
			// country.
			adapter = new SimpleGroupAdapter(mContext, feed, R.layout.simplegrouprow, from, to, code);
			lv.setAdapter(adapter);
		}

		return adapter;
	}

	/** 
	 * Load countries into GUI
	 * */
	public ArrayList<HashMap<String, String>> loadCountries(ListView lv, ArrayList<HashMap<String, String>> countries) {

			
			String[] from = {"icon_url", "country"};
			// ids of views in listview_layout
			int[] to = {R.id.country_icon, R.id.country_name};

			// Binds the countries argument only while mCountries is non-null, and returns
			// mCountries, not the argument.
			if(mCountries != null) {
				SimpleAdapter adapter = new CountryAdapter(mContext, countries, R.layout.country, from, to);
	
				// updating listview
				lv.setAdapter(adapter);
			}

		return mCountries;
	}

	/**
	 * Article rows with title, source, relative date, optional description and image. The row
	 * layout is chosen by the caller.
	 */
	public class FeedSpecialAdapter extends SimpleAdapter {

		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Light.ttf");
		Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.ttf");
		private LayoutInflater inflater=null;
		Context ctxt;

		private List<HashMap<String, String>> mItems;
		public ImageLoader imageLoader; 
		SimpleDateFormat sdfDateTime = null;

		private String def_icon_url;

		private int mListResource;

		private String[] colors =  new String[]
				{	 "#272727", "#272727" // black
				};

		private PrettyTime ptime;

		/**
		 * The ImageLoader size and hide-on-empty setting depend on whether the layout is
		 * novo_feed.
		 */
		public FeedSpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to, String def_icon) {
			super(context, items, resource, from, to);
			ctxt = context;
			def_icon_url = def_icon;
			mItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sdfDateTime = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
			if(resource == R.layout.novo_feed) {
				imageLoader = new ImageLoader(context.getApplicationContext(), 320, 310);
				imageLoader.setHideIfEmpty(true);
			} else {
				imageLoader = new ImageLoader(context.getApplicationContext());
				imageLoader.setHideIfEmpty(false);
			}
			
			ptime = new PrettyTime();
			
			mListResource = resource;
		}

		/**
		 * Appends to the same list the adapter reads; the caller must still notify the list view.
		 */
		public void addMoreItems(List<HashMap<String, String>> items) {
			mItems.addAll(items);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder = null;
			String icon_url = def_icon_url;
			
			// Each entry needs a "link", which is hashed to tag the image and, when "maintitle" is
			// empty, gives the source name.
			HashMap<String, String> entry = mItems.get(position);

			final String link = entry.get("link");

			TextView tt, ts, td;

			if(convertView == null) {
				vi = inflater.inflate(mListResource, null);
				tt = (TextView) vi.findViewById(R.id.feed_title);
				ts = (TextView) vi.findViewById(R.id.feed_source);
				td = (TextView) vi.findViewById(R.id.feed_pubdate);
				TextView tdesc = (TextView) vi.findViewById(R.id.feed_desc);

				holder = new ViewHolder();	

				holder.title=tt;
				holder.source=ts;
				holder.date=td;
				holder.desc=tdesc;
				holder.setImage((ImageView) vi.findViewById(R.id.icon));
				holder.setFavIcon((ImageView)vi.findViewById(R.id.favIcon));
				holder.share = (ImageView) vi.findViewById(R.id.share_action);
				holder.feed_image = null;
				holder.nativeAdsContainer = (LinearLayout)vi.findViewById(R.id.native_ads);

				vi.setTag(holder);
			} else {

				// Reuses the views stored in the holder; the description view is read from the
				// holder below.
				holder = (ViewHolder) vi.getTag();
				tt = holder.title;
				ts = holder.source;
				
				td = holder.date;
			}

			holder.url_hash = Utils.getSHA1(link);
			holder.image.setTag(holder.url_hash);
			// Clears the recycled image so the previous article's picture does not flash before
			// the new load.
			holder.image.setImageBitmap(null);

			// Feed Position: pass the position to the on-click listener item
			entry.put("position", position+"");

			String title = entry.get("title");

			String desc = entry.get("description");

			if(desc == null) desc = "...";

			// Long descriptions are cut to 300 characters before HTML parsing, which can split a
			// tag.
			if(desc.length()> 300) {
				desc = desc.substring(0, 300);
			}
			
			if(holder.desc != null)
				holder.desc.setText(Html.fromHtml(desc));

			if(holder.share != null) {
				// The entry travels as the view tag so the single listener reads the row's current
				// item on click.
				holder.share.setTag(entry);
				holder.share.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						HashMap<String, String> item = (HashMap<String, String>) v.getTag();

						FeedViewUtils.shareFeed(mContext, item);

					}
				});
			}



			tt.setTextColor(Color.parseColor(colors[1]));
			tt.setText(Html.fromHtml(title));

			String source = entry.get("maintitle");

			if(source == null || source.equals("")) {
				source = Utils.getNameFromUrl(link);
			}

			ts.setText(source);

			String pubDate = entry.get("pubdate");

			if(pubDate != null && !pubDate.equals("")) {

				// Unparsable dates show the raw pubdate string; parsed ones end as PrettyTime's
				// relative text.
				java.util.Date odate = DateParser.parseDate(pubDate);
				String newtime = pubDate;

				if(odate != null)
					newtime = sdfDateTime.format(odate);

				if(odate != null)
					newtime = ptime.format(odate);

				td.setText(newtime );
			} else {
				td.setText("");
			}

			String image = entry.get("image");

			// Articles without an image fall back to the default icon URL given to the adapter.
			if(image != null && !image.equals("")) {
				icon_url = image;
			}
			
			if(holder.getImage() != null) {
				holder.getImage().setVisibility(ImageView.VISIBLE);
			}
			
			
			Picasso.with(mContext).load(icon_url).into(holder.getImage());

			return vi;
		}

		
	}

	/**
	 * Article rows for vertical lists, mixed with native ad rows. An entry with a "ViewType" key
	 * becomes an ad slot keyed by its value, and any other entry becomes an article with read
	 * dimming, a favicon and a one-article-per-image rule.
	 */
	public class FeedVerticalSpecialAdapter extends SimpleAdapter {

		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Light.ttf");
		Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.ttf");
		private LayoutInflater inflater=null;
		Context ctxt;

		private List<HashMap<String, String>> mItems;
		public ImageLoader imageLoader; 

		private String def_icon_url;

		private int mListResource;

		private String[] colors =  new String[]
				{	"#4D272727", "#272727" // black
				};

		private PrettyTime ptime;
		
		/**
		 * One ad view per ViewType id, kept for the adapter's lifetime so scrolling back shows the
		 * same loaded ad.
		 */
		private Map<String, NativeExpressAdView> mAdsList = new LinkedHashMap<String, NativeExpressAdView>();

		private AdRequest mAdRequest;

		public FeedVerticalSpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to, String def_icon) {
			super(context, items, resource, from, to);
			ctxt = context;
			def_icon_url = def_icon;
			mItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(resource == R.layout.novo_feed) {
				imageLoader = new ImageLoader(context.getApplicationContext(), 640, 460);
				imageLoader.setHideIfEmpty(true);
			} else {
				// Both branches use a 640x460 loader that hides empty images.
				imageLoader = new ImageLoader(context.getApplicationContext(), 640, 460);
				imageLoader.setHideIfEmpty(true);
			}

			ptime = new PrettyTime();

			mListResource = resource;
		}
		
		public FeedVerticalSpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to, String def_icon, AdRequest adRequest) {
			super(context, items, resource, from, to);
			mAdRequest = adRequest;
			ctxt = context;
			def_icon_url = def_icon;
			mItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(resource == R.layout.novo_feed) {
				imageLoader = new ImageLoader(context.getApplicationContext(), 640, 460);
				imageLoader.setHideIfEmpty(true);
			} else {
				imageLoader = new ImageLoader(context.getApplicationContext(), 640, 460);
				imageLoader.setHideIfEmpty(true);
			}

			ptime = new PrettyTime();

			mListResource = resource;
		}

		/**
		 * Swaps the list reference without notifying the list view; the caller must do that.
		 */
		public void updateData(List<HashMap<String, String>> items) {
			mItems = items;
		}

		/**
		 * Returns null for positions outside the current list instead of throwing.
		 */
		public HashMap<String, String> getArticle(int pos) {
			if(pos < 0 || mItems.size() <= pos) {
				return null;
			}

			return mItems.get(pos);
		}

		public void addMoreItems(List<HashMap<String, String>> items) {
			mItems.addAll(items);
		}


		/**
		 * @return a test ad request
		 */
		protected synchronized AdRequest getAdRequester() {
			return new AdRequest.Builder()
			.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
			.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3").build();
		}

		/**
		 * @return a new NativeExpressAdView inflated from the native ads layout.
		 */
		private NativeExpressAdView getExpressAdView(ViewGroup parent) {
			// Inflates against parent without attaching, so the caller adds it to the ad
			// container.
			NativeExpressAdView adView =
					(NativeExpressAdView) ((LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.nativeads, parent, false);
			
			Log.i(TAG, " AdUnitId " + adView.getAdUnitId());

			// Only an ad view whose layout sets no unit id takes mAdUnit.
			if(adView.getAdUnitId() == null) {
				adView.setAdUnitId(mAdUnit);
			}

			return adView;
		}

		/**
		 * Refresh the list once an ad has been fetched.
		 */
		private synchronized void onAdFetched(final NativeExpressAdView adNative) {
			Log.i(TAG, "onAdFetched");
			notifyDataSetChanged();
		}

		protected synchronized void setupAd(final NativeExpressAdView adView ) {
			// Installs a listener that refreshes the list once an ad loads; fetchAd replaces it
			// with its own listener.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.i(TAG, "onAdFailedToLoad " + errorCode);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					onAdFetched(adView);
				}
			});
		}

		protected synchronized void fetchAd(final NativeExpressAdView adView) { 
			Log.i(TAG, "Fetching Ad now");
			
			// Posts to the main looper, so loading runs on the UI thread whichever thread calls
			// this.
			new Handler(ctxt.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							Log.i("ADS", "onAdFailedToLoad " + errorCode);
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
						}
					});

					// Uses the request passed in at construction, or the test-device request when
					// none was given.
					adView.loadAd(mAdRequest != null ? mAdRequest : getAdRequester());
				}
			});
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder = null;
			
			String def_icon_url = this.def_icon_url;
			
			HashMap<String, String> entry = mItems.get(position);
			
			final String link = entry.get("link");

			TextView tt, ts, td, t_sub; 

			if(convertView == null) {
				vi = inflater.inflate(mListResource, null);
				tt = (TextView) vi.findViewById(R.id.feed_title);
				t_sub = (TextView) vi.findViewById(R.id.feed_sub_title);
				ts = (TextView) vi.findViewById(R.id.feed_source);
				td = (TextView) vi.findViewById(R.id.feed_pubdate);

				holder = new ViewHolder();	

				holder.title=tt;
				holder.desc=t_sub;
				holder.source=ts;
				holder.date=td;
				holder.setImage((ImageView) vi.findViewById(R.id.icon));
				holder.setFavIcon((ImageView)vi.findViewById(R.id.favIcon));
				holder.share = (ImageView) vi.findViewById(R.id.share_action);
				holder.feed_image = null;
				holder.nativeAdsContainer = (LinearLayout)vi.findViewById(R.id.native_ads);
				holder.feedView = (LinearLayout)vi.findViewById(R.id.feedView);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
				tt = holder.title;
				ts = holder.source;
				td = holder.date;
				t_sub = holder.desc;
			}


			// Both parts start hidden and emptied, because a recycled row may previously have been
			// an ad or an article.
			holder.feedView.setVisibility(View.GONE);
			
			if(holder.nativeAdsContainer != null) {
				holder.nativeAdsContainer.setVisibility(LinearLayout.GONE);
				holder.nativeAdsContainer.removeAllViews();
			}

			if(entry.containsKey("ViewType") ) {

				String uuid = entry.get("ViewType");
				
				if(holder.nativeAdsContainer != null) {
					holder.nativeAdsContainer.setVisibility(LinearLayout.VISIBLE);
					
					NativeExpressAdView adsItem = null;
					
					// A cached ad view may still sit in another recycled row, and a view can have
					// only one parent, so it is detached first.
					if(mAdsList.containsKey(uuid)) {
						adsItem = mAdsList.get(uuid);
						if(adsItem.getParent() != null) {
							((ViewGroup) adsItem.getParent()).removeView(adsItem);
						}
						holder.nativeAdsContainer.addView(adsItem);
					} else {
						// The first time an id is seen, a new ad is inflated, loaded and cached
						// under that id.
						adsItem = getExpressAdView(parent);
						holder.nativeAdsContainer.addView(adsItem);
						fetchAd(adsItem);
						mAdsList.put(uuid, adsItem);
					}
				}
			} else {

				holder.feedView.setVisibility(View.VISIBLE);
				holder.url_hash = Utils.getSHA1(link);
				holder.image.setTag(holder.url_hash);
				holder.image.setImageBitmap(null);

				String title = entry.get("title");

				String sub_title = entry.get("description");

				if(holder.share != null) {
					holder.share.setTag(entry);
					holder.share.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							HashMap<String, String> item = (HashMap<String, String>) v.getTag();

							FeedViewUtils.shareFeed(mContext, item);

						}
					});
				}


				holder.IsReaded = false;

				// Only the exact string "true" marks the article as read.
				if(entry.containsKey("is_read")) {
					if(entry.get("is_read").equals("true")) {
						holder.IsReaded = true;
					}
				}

				tt.setTextColor(Color.parseColor(colors[1]));
				if(holder.IsReaded)
					tt.setTextColor(Color.parseColor(colors[0]));

				tt.setText(Html.fromHtml(title));
				
				if(t_sub != null && sub_title != null) {
					t_sub.setTextColor(Color.parseColor(colors[1]));
					if(holder.IsReaded)
						t_sub.setTextColor(Color.parseColor(colors[0]));
					t_sub.setText(Html.fromHtml(sub_title));
				}

				String source = entry.get("maintitle");

				if(source == null || source.equals("")) {
					source = Utils.getNameFromUrl(link);
				}

				ts.setText(source);

				String pubDate = entry.get("pubdate");

				if(pubDate != null && !pubDate.equals("")) {

					java.util.Date odate = DateParser.parseDate(pubDate);
					// Same date handling as FeedSpecialAdapter: the relative text wins when the
					// date parses, and the raw string is shown when it does not.
					SimpleDateFormat sdfDateTime = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
					String newtime = pubDate;

					if(odate != null)
						newtime = sdfDateTime.format(odate);

					if(odate != null)
						newtime = ptime.format(odate);

					td.setText(newtime );
				} else {
					td.setText("");
				}

				String image = entry.get("image");

				// An image already shown for another article is not reused
				if(image != null && !image.equals("")) {
					// mImageDB is static, so the rule spans every adapter in the process. If
					// articles A and B share image X and A is drawn first, B gets image null and
					// goes to the ImageLoader path, while A keeps X on every later draw.
					if(!mImageDB.containsKey(image)) {
						mImageDB.put(image, link);
					} else {
						String mem_url = mImageDB.get(image);
						if(!mem_url.equals(link)) {
							image = null;
						}
					}
				}

				if(image != null && !image.equals("")) {
					Picasso.with(ctxt).load(image).placeholder(R.drawable.progress_animation).into(holder.image);

				} else {
					String icon_url = image;

					if(holder.getImage() != null) {
						holder.getImage().setVisibility(ImageView.VISIBLE);
					}

					
					// Articles without a usable image get a null URL, and the loader receives the
					// link and title together with the holder.
					imageLoader.DisplayImage(icon_url, link, title, (Activity) mContext, holder);

				}

				holder.favIcon.setImageBitmap(null);
				if(holder.favIcon != null) {
					final ImageView favIcon = holder.favIcon;
					holder.favIcon.setVisibility(ImageView.VISIBLE);
					// Favicons load only on API levels above 18; a failed load hides the favicon
					// view.
					if(Build.VERSION.SDK_INT > 18) {
						Picasso.with(ctxt).load(Utils.getFaviconUrl(link)).placeholder(R.drawable.progress_animation).into(holder.getFavIcon(), new Callback() {

							@Override
							public void onSuccess() {}

							@Override
							public void onError() {
								favIcon.setVisibility(ImageView.GONE);
							}
						});
					}
				}
			}

			return vi;
		}
	}
	
	/**
	 * Category group rows with a circular logo, falling back to the stored category badge when
	 * "logo" is empty.
	 */
	public class GroupAdapter extends SimpleAdapter {

		private LayoutInflater inflater=null;
		Context ctxt;

		private List<HashMap<String, String>> mItems;
		public ImageLoader imageLoader;

		public GroupAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
			ctxt = context;

			mItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder = null;

			HashMap<String, String> entry = mItems.get(position);

			TextView tt;

			String title = entry.get("title");
			// "logo" must be present, because it is compared with the empty string below.
			String icon = entry.get("logo");
			
			String hash = Utils.getSHA1(icon);
			
			if(icon.equals("")) {
				icon = mSettings.getCategoryBadge(title);
				// The title is folded into the hash, so categories sharing one badge image still
				// get distinct view tags.
				hash = Utils.getSHA1(icon+title);
			}
			

			if(convertView == null) {
				vi = inflater.inflate(R.layout.grouprow, null);
				tt = (TextView) vi.findViewById(R.id.group_title);

				holder = new ViewHolder();

				holder.title=tt;
				holder.setImage((ImageView) vi.findViewById(R.id.icon));

				vi.setTag(holder);

			} else {
				holder = (ViewHolder) vi.getTag();
				tt = holder.title;
			}

			holder.image = holder.getImage();
			holder.tagIcon = holder.getTagIcon();
			holder.image.setTag(hash);
			holder.image.setImageBitmap(null);
			holder.url_hash = hash;

			tt.setText(title);

			// A category without a badge leaves the image cleared above.
			if(icon!=null &&!icon.equals("")) {
				Picasso
				  .with(mContext)
				  .load(icon)
				  .transform(new CropCircleTransformation())
				  .into(holder.image);
			}
			return vi;
		}
	}

	public class CountryAdapter extends SimpleAdapter {

		public CountryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Plain SimpleAdapter binding: "icon_url" holds a resource id string, which
			// SimpleAdapter sets on the ImageView.
			return super.getView(position, convertView, parent);
		}



	}

	/**
	 * Channel rows with name, description and logo, plus a toggle icon showing whether the
	 * channel's feed URL is already saved for the country code.
	 */
	public class SimpleGroupAdapter extends SimpleAdapter {

		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Light.ttf");
		Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.ttf");
		private LayoutInflater inflater=null;
		Context ctxt;

		private ArrayList<String> myFeedUrls = null;
		private List<HashMap<String, String>> mItems;
		public ImageLoader imageLoader; 

		private String mTint = null;
		private String myCode;

		public SimpleGroupAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to, String code) {
			super(context, items, resource, from, to);
			ctxt = context;

			mItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
			// Saved URLs are read once per adapter; reloadUlrs must be called after a subscription
			// changes, before redrawing.
			myFeedUrls = mSettings.getCountryFeedUrl(code);
			// Optional colour filter for the add icon; a colour string that does not parse is
			// ignored.
			mTint = Settings.getDrawableTint();
			myCode = code;
		}

		public void reloadUlrs() {
			myFeedUrls = mSettings.getCountryFeedUrl(myCode);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder = null;

			HashMap<String, String> entry = mItems.get(position);

			TextView tt, td;			

			String logo = entry.get("logo");
			
			String hash = Utils.getSHA1(logo);
			
			String feedUrl = entry.get("url");

			if(convertView == null) {
				vi = inflater.inflate(R.layout.simplegrouprow, null);
				tt = (TextView) vi.findViewById(R.id.name);
				td = (TextView) vi.findViewById(R.id.desc);

				holder = new ViewHolder();

				holder.title=tt;
				holder.desc=td;
				holder.setImage((ImageView) vi.findViewById(R.id.icon));
				holder.setTagIcon((ImageView) vi.findViewById(R.id.channelIcon));


				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
				tt = holder.title;
				td = holder.desc;
			}

			holder.image = holder.getImage();
			holder.tagIcon = holder.getTagIcon();
			tt = holder.title;
			td = holder.desc;

			ImageView tagIcon = holder.tagIcon;
			if(tagIcon != null) {
				// The icon is reset to "add" first, because recycled rows may carry the marked
				// icon.
				holder.tagIcon.setImageResource(R.drawable.ic_action_add_feed);

				if(mTint != null) {
					try{
						holder.tagIcon.setColorFilter(Color.parseColor(mTint));
					}catch(Exception e){
						;
					}
				}

				// Feeds whose "url" appears in the saved list show the marked icon instead.
				if(myFeedUrls != null && myFeedUrls.contains(feedUrl)) {
					holder.tagIcon.setImageResource(R.drawable.ic_action_marked_red);
				}
			}

			holder.image.setTag(hash);
			holder.image.setImageBitmap(null);
			holder.url_hash = hash;

			String title = entry.get("name");

			String desc = entry.get("description");

			if(desc == null) desc = "";

			// Descriptions stored as the text "null" are shown empty.
			if(desc.equals("null"))
				desc = "";

			tt.setText(title);
			td.setText(desc);

			// Rows without a logo keep the image cleared above.
			if(logo != null && !logo.equals("")) {
				Picasso.with(mContext).load(logo).into(holder.image);
			}
			
			return vi;
		}
	}
}
