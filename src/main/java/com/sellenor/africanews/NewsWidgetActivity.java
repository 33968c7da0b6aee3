/*
 * Widget configuration screen. It builds a list that mixes category headings with each category's
 * channel names. A tapped row is stored in Settings as the widget's category or channel. When a
 * tapped channel has no stored articles, a background read of that channel's URL is saved into the
 * stored feed group. The set button, back, pausing and a successful read all go through
 * showAppWidget, which redraws the widget through NewsWidgetProvider.updateAll and finishes with
 * RESULT_OK and the widget id. The selection, paging offset and articles written to Settings are
 * what the provider reads back.
 */
package com.sellenor.africanews;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NewsWidgetActivity extends Activity { 

	private final static String TAG = NewsWidgetActivity.class.getName();
	
	Settings mSettings = null;
	View mainView = null;
	String mCode = null;
	FeedBoardUtils mBoadUtils;
	/**
	 * Stays 0, the int default, when the launching intent has no extras. Otherwise it holds the
	 * EXTRA_APPWIDGET_ID value, or INVALID_APPWIDGET_ID if that key is absent.
	 */
	int mAppWidgetId;
	ListView mListView;
	/**
	 * A row whose text is in this list is treated as a category heading, both when drawing and
	 * when handling taps, so a channel with the same name as a category is taken as that category.
	 */
	ArrayList<String> mCategories;
    private Typeface tf;
    private Typeface tf_bold;
	Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCode= Config.LOCAL_CODE;
        mSettings = new Settings(this);
        mBoadUtils = new FeedBoardUtils(this);
        
        mContext = this;
        
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_widget);
        
        mListView = (ListView) findViewById(R.id.listViewExp);
        // tf styles channel rows and tf_bold styles category rows in the adapter.
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Light.ttf");
        tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Regular.ttf");
        
	    // Find the widget id from the intent. 
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        mAppWidgetId = extras.getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    // Must be loaded before loadChannelsList, which iterates it, and before any tap handling,
	    // which checks membership in it.
	    mCategories = mSettings.getCountryCategories(mCode);
	    loadChannelsList();
	    loadButton();
	}
	
	/**
	 * Leaving the screen in any way finishes it with RESULT_OK. Each showAppWidget call runs
	 * updateAll, which advances the stored widget offset by 3, so a screen that is already
	 * finishing (through showAppWidget) does not call it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing())
			showAppWidget();
	}
	
	
	private void loadButton(){
		
		Button btnSetWidget = (Button) findViewById(R.id.btn_set_widget);
	    View.OnClickListener setButtonListener = new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	    	  showAppWidget();
	      }
	    };
	    btnSetWidget.setOnClickListener(setButtonListener);
	}
	
	/**
	 * Flattens categories into one list, each category name followed by its channel names. For
	 * example, categories [Sport, Tech] with channels s1 and s2 under Sport give [Sport, s1, s2,
	 * Tech, ...]. Rows carry no type, so row kind is decided later by membership in mCategories.
	 */
	public void loadChannelsList(){
	
		ArrayList<String> channels_feeds = new ArrayList<String>();
		for (String cat:mCategories){
			channels_feeds.add(cat);
			List<CountryFeed> group = mSettings.getChannelsFeedFromCategory(mCode, cat);
			for (CountryFeed entry:group){
				channels_feeds.add(entry.getName());
			}
		}
		
    	final WidgetsChannelAdapter arrayAdapter = new WidgetsChannelAdapter(getApplicationContext(), channels_feeds);
        mListView.setAdapter(arrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long itemId) {
				
				// The choice is read back from the row's text, not looked up by position, since
				// getItem returns null.
				TextView textView = (TextView)view.findViewById(R.id.channel_name);
				String channel = (String) textView.getText();
				if (channel!=null){
					// Choosing a category clears the channel and vice versa, so at most one is
					// set; the adapter's radio logic and updateAll's title both depend on this.
					if (mCategories.contains(channel)){
						mSettings.setFeedWidgetCategory(channel);
						mSettings.setFeedWidgetChannel(null);
					}else{
						mSettings.setFeedWidgetCategory(null);
						mSettings.setFeedWidgetChannel(channel);
					}
					
					// getView reads the selection straight from Settings, so redrawing is enough
					// to move the checked radio button.
					arrayAdapter.notifyDataSetChanged();
					mListView.invalidate();
					
					// check if data is available for this category or feed. 
					String w_cat = mSettings.getFeedWidgetCategory();
					String w_name = mSettings.getFeedWidgetChannel();
					// Asks for the first three stored articles (offset 0, count 3) of the new
					// selection. A network read starts only when none are found and the selection
					// is a single channel; an empty category is left as is.
					FeedArrayList<HashMap<String, String>> feeds = 
							mSettings.getLastFromFeedGroup(mCode,
								w_cat, w_name, 0, 3);
					if (feeds.isEmpty()){
						if (!mCategories.contains(channel)){
							// single feed.
							CountryFeed ch = mSettings.getChannelByName(mCode, w_name);
							if (ch!=null){
								String c = ch.getCategory();
								String url = ch.getUrl();
		
								// From Honeycomb on, execute() runs tasks one at a time, so the
								// thread pool executor lets this read run alongside other tasks.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new SingleFeedReaderAsync(mCode, c, url, w_name).
									executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									new SingleFeedReaderAsync(mCode, c, url, w_name).
									execute();
								}		
							}
						}
					}						
					
					// Restarts widget paging at the first article of the new selection; updateAll
					// reads this offset and then advances it by 3.
					mSettings.setFeedWidgetOffset4x2(0);
					
				}						
			}
		});

	}	
	
	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		  public RadioButton radioBtn;
		  public TextView text;
	}	
	private class WidgetsChannelAdapter extends BaseAdapter {
		Context mCtxt;
		ArrayList<String> mList;
		// view holder - inflate this later.
		ViewHolder holder;
		
		public WidgetsChannelAdapter(Context ctxt, ArrayList<String> ChannelsList){
			mCtxt = ctxt;
			mList = ChannelsList;
		}
		public int getCount() {
			return mList.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Every style property is reset to the channel default before the category branch, because
		 * a recycled view may still carry a heading's bold typeface, colours or shadow.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) mCtxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			String entry = mList.get(position);
			
			if (convertView == null) {
	              convertView = mInflater.inflate(R.layout.widget_channels_row, null);
	              holder = new ViewHolder();
	              holder.radioBtn = (RadioButton) convertView.findViewById(R.id.rb_Choice);
	              holder.text = (TextView) convertView.findViewById(R.id.channel_name);
	              convertView.setTag(holder);
			} else {
		          // view already defined, reuse it.
		          holder = (ViewHolder) convertView.getTag();
		    }					
			
	        holder.text.setText(entry);
	        holder.radioBtn.setChecked(false);
	        
	        // default- unselected category.
	        holder.text.setShadowLayer (0, 0, 0, Color.BLACK);
			holder.text.setTypeface(tf);
			holder.text.setTextColor(Color.parseColor("#6a6a6a"));	
			convertView.setBackgroundColor(Color.parseColor("#f9f9f9"));
	        
	        // category row
	        if (mCategories.contains(entry)){
	        	
				String text_color = "#f9f9f9";
				// A category with a stored colour gets that background and shadowed text. Without
				// one it keeps the #f9f9f9 background and switches the text to #ffffff with no
				// shadow.
				String color = mSettings.getCatColor(entry.toLowerCase());
				if (color == null){
					text_color = "#ffffff";
					holder.text.setShadowLayer (0, 0, 0, Color.BLACK);
				}else{
					holder.text.setShadowLayer (1.7f, 0, 0, Color.BLACK);
					convertView.setBackgroundColor(Color.parseColor(color));
				}
				
				holder.text.setTypeface(tf_bold);
		        holder.text.setTextColor(Color.parseColor(text_color));	        	
	        	
	        }
	        
		    // check the correct one.		        
	        String w_cat = mSettings.getFeedWidgetCategory();
			String w_name = mSettings.getFeedWidgetChannel();
			if (entry.equalsIgnoreCase(w_name)){
				 holder.radioBtn.setChecked(true);
			}	
			if (entry.equalsIgnoreCase(w_cat) && w_name == null ){
				 holder.radioBtn.setChecked(true);
			}

			
			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_widget, menu);
		return true;
	}
	
    /**
     * Sets RESULT_OK through showAppWidget before the default back handling, replacing the
     * RESULT_CANCELED set in onCreate.
     */
    @Override
    public void onBackPressed() {
    	showAppWidget();
        super.onBackPressed();
    }	
	
	
	/**
	 * Redraws with the current selection and returns the widget id as RESULT_OK, which tells the
	 * host to keep a widget being placed.
	 */
	private void showAppWidget(){

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		NewsWidgetProvider.updateAll(this, appWidgetManager, mAppWidgetId);
        
	    Intent resultValue = new Intent();
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    setResult(RESULT_OK, resultValue);
	    finish();
	
	}
	
	
	/**
	 * Reads one channel URL off the main thread, merges its articles into the stored group for its
	 * code, category and name, and completes the configuration if any articles arrived.
	 */
	private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer>{
		
		String mUrl=null, mName=null, mCode = null, mCategory = null;
		/**
		 * Filled by readAllways; onPostExecute treats a value of 400 or above as a connection
		 * error.
		 */
		MutableInt status;
		FeedReader feedReader;
		boolean feed_added = false;
		boolean ignoreDb = false;
		ArrayList<HashMap<String, String>> articles = null;
		
		public SingleFeedReaderAsync(String code, String cat, String url, String name) {
			mCode = code;
			mCategory = cat;
			mUrl = url;
			mName = name;

			ignoreDb = false;
			status = new MutableInt(0);

			feedReader = new FeedReader(getApplicationContext());
		}
		
		@Override
		protected Integer doInBackground(String... urls) {
			// A null or empty URL skips the read, leaving feed_added false so the no-feed message
			// shows.
			if (mUrl != null && !mUrl.equals("")) {
				articles = (ArrayList) feedReader.readAllways(mUrl, mName, null, null, status);
				if (articles != null && !articles.isEmpty()) {
					feed_added = true;

					FeedArrayList<HashMap<String, String>> db_articles = 
							mSettings.getAllFeedGroup(mCode, mCategory, mName);

					// With nothing stored, the whole list is saved in one push; otherwise each
					// article absent from the stored list is pushed on its own.
					if (db_articles == null || db_articles.isEmpty()) {
						mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
					} else {
						// check for updates
						Collections.reverse(articles);
						for (HashMap<String, String> entry: articles){
							// contains uses HashMap equality, so an entry counts as new if it
							// differs in any key or value. Adding it to db_articles also stops a
							// duplicate later in the list from being pushed twice.
							if (!db_articles.contains(entry)) {
								// in any case update the db list auxiliary variable. 
								feed_added = db_articles.add(entry);
								// commit change into db. 
								long id = mSettings.pushSingleFeed(mCode, mCategory, mName, entry);
								feed_added = (id != 0);
								// feed_added ends true whenever the read returned articles,
								// whatever the push results were.
								feed_added = true;
							}
						}
					}
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread; on success it finishes the screen through showAppWidget,
			// otherwise it shows a message and leaves the screen open.
			if (feed_added){
				showAppWidget();
			}else{
				String error = getString(R.string.no_feed_found);
				if (status.value >= 400) {
					error = getString(R.string.error_msg_concection_error);
				}
				Utils.showInfo(getApplicationContext(), error);
			}
		}
	}	
	
}
