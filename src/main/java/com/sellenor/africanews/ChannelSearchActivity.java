/*
 * Lets the user find news feeds for a typed address or search term and add one to a chosen
 * category. onCreate reads the "category", "code" and "search_entry" extras, builds the helpers,
 * and passes control to loadFeedAddView, which fills the URL box and the category spinner and
 * wires up the result list and the Find button. Find runs NewFeedTask, which first queries the
 * channel directory through FeedManager and, only if that returns nothing, downloads the page head
 * and collects its RSS, Atom or RDF link tags. The results become the list view's tag and its
 * adapter. Tapping a row reads that tag, saves the channel through Settings and sends messages so
 * the category view and the menu refresh.
 */
package com.sellenor.africanews;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ChannelSearchActivity extends Activity {

	public ImageLoader imageLoader;
	private String mCategory;
	private String mCode;
	private String mSearchEntry;
	private Context mContext;
	private FeedManager mFeedManager;
	/**
	 * Static, so each onCreate replaces the instance built by any earlier one; NewFeedTask and the
	 * click listeners all read this same field.
	 */
	private static Settings mSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_search);
		// Extras can be absent. Then all three fields stay null, the URL box falls back to the
		// stored last URL, and no search starts on its own.
		Bundle extras = getIntent().getExtras(); 
		if(extras != null) {
			mCategory = extras.getString("category"); 
			mCode = extras.getString("code"); 
			mSearchEntry = extras.getString("search_entry"); 
		}
		mContext = this;
		mSettings = new Settings(mContext);
		mFeedManager = new FeedManager(mContext);
		imageLoader = new ImageLoader(mContext);
		// This has to run after mSettings and mFeedManager are built, because loadFeedAddView
		// reads settings and may trigger a search straight away.
		loadFeedAddView(mCode, mCategory, mSearchEntry);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * code is final because the row-click listener captures it when saving the channel; cat
	 * preselects the spinner and a non-empty search fills the box and auto-clicks Find.
	 */
	private void loadFeedAddView(final String code, String cat, String search) {
		// The address from the last Find press is the default, and a non-empty search extra
		// replaces it.
		String def_value= mSettings.getLastFindUrl();
		EditText url_edit = (EditText)findViewById(R.id.editTextUrl);
		if(search != null && !search.equals("")) {
			def_value = search;
		}
		url_edit.setText(def_value);
		
		final Spinner spinnerCategories = (Spinner)findViewById(R.id.spinnerCategories);
		// Index 0 holds the prompt, so entry i of Config.CHANNEL_LIST sits at spinner position
		// i+1, and the click handler subtracts 1 to undo this.
		ArrayList<String> list = new ArrayList<String>();
		list.add(mContext.getString(R.string.choose_a_category));
		for(String entry : Config.CHANNEL_LIST) {
			list.add(Utils.capitalizeFirst(entry));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategories.setAdapter(dataAdapter);
		
		if(cat != null && !cat.equals("")) {
			// getPosition compares against the capitalized labels built above, so cat must match
			// capitalizeFirst's output to be found.
			int spinnerPosition = dataAdapter.getPosition(cat);
			spinnerCategories.setSelection(spinnerPosition);
		}

		final ListView new_feeds = (ListView)findViewById(R.id.listViewNewFeeds);
		new_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// A value of 0 is treated as the prompt row, so nothing is saved until a real
				// category is picked.
				int cat = spinnerCategories.getFirstVisiblePosition();
				if(cat == 0) {
					Toast.makeText(mContext, mContext.getString(R.string.category_missing), Toast.LENGTH_SHORT).show();
					return;
				}

				@SuppressWarnings("unchecked")
				final ArrayList<HashMap<String, String>> found_feed = (ArrayList<HashMap<String, String>>) new_feeds.getTag();
				if(found_feed == null) {
					return;
				}

				// Undoes the prompt offset: spinner position 3 maps to CHANNEL_LIST.get(2).
				String category = Config.CHANNEL_LIST.get(cat-1);
				String url = found_feed.get(position).get("url");
				String title = found_feed.get(position).get("title");
				String desc = found_feed.get(position).get("desc");
				String logo = found_feed.get(position).get("logo");
				String website = Utils.getWebsite(url);
				String hash = "1234567";
				// Directory results copy "description" as-is and may carry null here, so it is
				// turned into an empty string before saving.
				if (desc == null) {
					desc = "";
				}
				String icon = mSettings.getCategoryBadge(category);
				
				// Only a positive return counts as added; otherwise the row is left unmarked and
				// no message or upload follows.
				long added = mSettings.pushChannel(code, category, title, desc, url, hash, 0, 0, logo, website, true);
				if (added > 0) {
					Toast.makeText(mContext, title+ " " + mContext.getString(R.string.added), Toast.LENGTH_SHORT).show();
					// Refresh category
					Handler currentHandler = MainActivity.instance.getFragmentHandler(category);
					// Uses the handler for this category when one is registered, and falls back to
					// the main handler otherwise.
					if (currentHandler == null) {
						currentHandler = Settings.getMainHandler();
					}
					if (currentHandler != null) {
						Message msg = currentHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("code", mCode);
						b.putString("feed_category", category);
						b.putString("category", category.toLowerCase());
						b.putInt("MSG_ID", Messages.MSG_ADD_NEW_FEED);
						b.putString("feed_name", title);
						b.putString("feed_url", url);
						b.putString("hash", hash);
						msg.setData(b);
						currentHandler.sendMessage(msg);
					}
					// Notify the main handler
					Handler cHandler = Settings.getMainHandler();
					Message msg = cHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_UPDATE_MENU);
					msg.setData(b);
					cHandler.sendMessage(msg);
					// v is the tapped row, so only that row gets the marked icon, the same one the
					// adapter shows for channels that already exist.
					ImageView new_feed_tag = (ImageView)v.findViewById(R.id.new_feed_tag);
					if(new_feed_tag != null) {
						new_feed_tag.setImageResource(R.drawable.ic_action_marked_red);
					}
					if(icon != null && !icon.equals("")) {
					}
					// Push the update to web site
					if(mSettings.isRegistered()) {
						String email = mSettings.getUserEmail();
						String fname = mSettings.getUserFirstname();
						String lname = mSettings.getUserLastname();
						String sa_prov = mSettings.getSocialAuthProvider();
						String settings = mSettings.getChannelsListAsJson();
						mFeedManager.pushUserDataAsync(email, fname, lname, sa_prov, settings);
					}
				}
			}
		});

		Button addButton = (Button) findViewById(R.id.buttonFind);
		if(addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProgressBar progressBarNewFeed = (ProgressBar)findViewById(R.id.progressBarNewFeed);
					EditText url_edit = (EditText)findViewById(R.id.editTextUrl);
					// The spinner is shown only for a non-empty field, matching the check below
					// that starts the search.
					if(progressBarNewFeed != null && url_edit != null && !url_edit.getText().toString().equals("")) {
						progressBarNewFeed.setVisibility(View.VISIBLE);
					}
					if(url_edit != null && !url_edit.getText().toString().equals("")) {
						String tmp_url = url_edit.getText().toString();
						if(!tmp_url.contains("http://") && !tmp_url.contains("https://")) {
							tmp_url = "http://" + tmp_url;
						}
						final String url = tmp_url;
						// The address is stored before the search runs, so it prefills the box
						// next time even if nothing is found.
						mSettings.setLastFindUrl(url);
						NewFeedTask newFeedTask = new NewFeedTask(url, progressBarNewFeed, new_feeds);
						newFeedTask.execute();	
					}
				}
			});
			// When opened with a search term, the search runs at once through the same click
			// handler.
			if(search != null && !search.equals("")) {
				addButton.performClick();
			}
		}
	}

	/**
	 * Results build up in found_feed on the worker thread and are read in onPostExecute on the UI
	 * thread. malformedUrl chooses the error text shown, and connectionError records a failed
	 * connection.
	 */
	private class NewFeedTask extends AsyncTask<String, Integer, Integer> {
		ArrayList<HashMap<String, String>> found_feed = new ArrayList<HashMap<String, String>>();
		boolean malformedUrl = false;
		boolean connectionError = false;
		String mUrl = null;
		ProgressBar mProgressBar = null;
		ListView mFeedList = null;
		private final String TAG = NewFeedTask.class.getName();


		public NewFeedTask(String url, ProgressBar progressBar, ListView feedList) {
			mUrl = url;
			mProgressBar = progressBar;
			mFeedList = feedList;
		}

		void findInSite(String search) {
			String text = search;
			if(search.contains("http://")) {
				text = search.replace("http://", "");
			}
			HashMap<String, ArrayList<HashMap<String, String>>> searchChannels = 
					mFeedManager.findChannels(mCode, text, 0, 50);
			if(searchChannels == null || searchChannels.isEmpty()){
				return;
			}
			ArrayList<HashMap<String, String>> channels = searchChannels.get("channels");
			if(channels == null || channels.isEmpty()) {
				return;
			}
			for (HashMap<String, String> entry : channels) {
				String title = entry.get("name");
				String url = entry.get("url");
				String desc = entry.get("description");
				String logo = entry.get("logo");
				HashMap<String, String> new_entry = new HashMap<String, String>();
				new_entry.put("title", title);
				new_entry.put("url", url);
				new_entry.put("desc", desc);
				new_entry.put("logo", logo);
				found_feed.add(new_entry);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			String html_page = "";
			URL url = null;

			// Search the channel directory first
			findInSite(mUrl);
			// Directory hits win: when any are found, the page itself is never fetched.
			if(!found_feed.isEmpty()) {
				return 0;
			}

			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e) {
				// the URL is not in a valid form
				malformedUrl = true;
				// With nothing found, this flag makes onPostExecute show the invalid-URL message
				// instead of feed-not-found.
				return null;
			}

			Document doc = null;
			Elements links = null;
			HttpURLConnection con = null;
			BufferedReader dis = null;
			try {
				URLConnection urlc = url.openConnection();
				con = (HttpURLConnection)urlc;
				con.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
				con.setConnectTimeout(8000);
				// A non-200 status sets connectionError, but the body is still read and parsed.
				if(con.getResponseCode() != 200) {
					connectionError = true;
				}
				String content_type = urlc.getContentType();
				dis = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				String myString;
				// Reads only up to the line containing "</head>" and joins lines without newlines,
				// because only head link tags and the title are inspected.
				while ((myString = dis.readLine()) != null) {
					html_page = html_page + myString;
					if(myString.contains("</head>")) {
						break;
					}
				}
				// Passing mUrl as the base URI lets absUrl resolve relative hrefs below.
				doc = Jsoup.parse(html_page, mUrl);
				// A content type mentioning "rss" or "feed" means the address is itself a feed, so
				// it becomes the single result, named after the parsed title.
				if(content_type != null && (content_type.contains("rss") || content_type.contains("feed"))) {
					String title = doc.title();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", title);
					entry.put("url", mUrl);
					entry.put("desc", "");
					entry.put("logo", "");
					found_feed.add(entry);
					return null;
				}
			} catch (IOException e) {
				// Couldn't connect
				if(found_feed.isEmpty()) {
					// An exception thrown before parsing leaves doc null, so the method returns
					// below with no links scanned.
					connectionError = true;
				}
			} finally {
				if(dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				if(con != null) {
					con.disconnect();
				}
			}
			if(doc == null) {
				return null;
			}
			// RSS links come first; Atom is tried only when no RSS link was found, and RDF only
			// when neither was. A page with one RSS and one Atom link yields just the RSS entry.
			links = doc.select("link[type=application/rss+xml]");
			for(int i = 0; i< links.size(); i++) {
				String rss_url = links.get(i).attr("href").toString();
				if(!rss_url.contains("http://") && !rss_url.contains("https://")) {
					rss_url = links.get(i).absUrl("href");
				}
				String rss_title = links.get(i).attr("title").toString();
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("title", rss_title);
				entry.put("url", rss_url);
				entry.put("desc", "");
				entry.put("logo", "");
				found_feed.add(entry);
			}
			if(found_feed.isEmpty()) {
				links = doc.select("link[type=application/atom+xml]");
				for(int i = 0; i< links.size(); i++) {
					String rss_url = links.get(i).attr("href").toString();
					if(!rss_url.contains("http://") && !rss_url.contains("https://")) {
						rss_url = links.get(i).absUrl("href");
					}
					String rss_title = links.get(i).attr("title").toString();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", rss_title);
					entry.put("url", rss_url);
					entry.put("desc", "");
					entry.put("logo", "");
					found_feed.add(entry);
				}
			}
			if(found_feed.isEmpty()) {
				links = doc.select("link[type=application/rdf+xml]");
				for(int i = 0; i< links.size(); i++) {
					String rss_url = links.get(i).attr("href").toString();
					if(!rss_url.contains("http://") && !rss_url.contains("https://")) {
						rss_url = links.get(i).absUrl("href");
					}
					String rss_title = links.get(i).attr("title").toString();
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("title", rss_title);
					entry.put("url", rss_url);
					entry.put("desc", "");
					entry.put("logo", "");
					found_feed.add(entry);
				}
			}
			return null;    
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}

			if (found_feed.isEmpty()) {
				String msg = mContext.getString(R.string.feed_not_found);
				if(malformedUrl) {
					// malformedUrl overrides the generic not-found text.
					msg = mContext.getString(R.string.invalid_url);
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
			else {
				SimpleAdapter adapter = new SimpleAdapter(mContext, 
						found_feed,
						R.layout.new_stream, 
						new String[] { "title" }, 
						new int[] {R.id.title }) {

					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						ImageView new_feed_tag = (ImageView)view.findViewById(R.id.new_feed_tag);
						if(new_feed_tag != null) {
							new_feed_tag.setImageResource(R.drawable.ic_action_add_feed);
						}
						String url = found_feed.get(position).get("url");
						String title = found_feed.get(position).get("title");
						if(mSettings.channelExist(mCode, null, title, url) && new_feed_tag !=null) {
							new_feed_tag.setImageResource(R.drawable.ic_action_marked_red);
						}
						return view;
					}
				};
				// The tag is set alongside the adapter because the row-click listener reads the
				// results from the tag, not from the adapter.
				mFeedList.setTag(found_feed);
				mFeedList.setAdapter(adapter);
			}
		}
	}
}
