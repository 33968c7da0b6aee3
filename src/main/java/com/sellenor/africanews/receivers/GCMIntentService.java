/*
 * Handles push messages by reading the CODE and TYPE extras and acting only when CODE matches,
 * ignoring case, the country last selected in Settings. NEW_STATION refreshes local channels on a
 * background task. NEW_EVENT stores the pushed article in the feed database, posts a status bar
 * notification and asks the main screen to refresh, then starts the update service and rearms its
 * timer. Any other type, a missing last country or a broadcast without extras does nothing.
 */
package com.sellenor.africanews.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.legacy.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sellenor.africanews.FeedActivity;
import com.sellenor.africanews.FeedUpdateService;
import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.Date;
import java.util.HashMap;

public class GCMIntentService extends WakefulBroadcastReceiver {

	private static final String TAG = "GCMIntentService";

	@Override
	public void onReceive(Context context, Intent intent) {
	
		processChatMessage(context, intent, true);
	}

	static void processChatMessage(Context context, Intent intent,
			boolean notify) {
		
		Bundle b = intent.getExtras();
	
		if(b!=null){
			
			String code = b.getString("CODE");
			String type = b.getString("TYPE");		
		
			// The NEW_STATION branch returns early, so a message is never handled as both kinds.
			if(type!=null && !type.equals("")){
				String lastCountry = Settings.getInstance(context).getLastSelectedCountry();
				Log.d(TAG, "lastCountry: "+lastCountry);
				if(type.equals("NEW_STATION") && lastCountry!=null && lastCountry.equalsIgnoreCase(code)){
					updateStation(context, code);
					return;
				}
			}
			
			if(type!=null && !type.equals("")){
				String lastCountry = Settings.getInstance(context).getLastSelectedCountry();
				Log.d(TAG, "lastCountry: "+lastCountry);
				if(type.equals("NEW_EVENT") && lastCountry!=null && lastCountry.equalsIgnoreCase(code)){
					// Params code,category,source,title,article,link,pubdate, img 
					notifyNewsEvent(context, b);
				}
			}
			
		}
		
	}
	
	private static void updateStation(final Context context, final String code){
		
		AsyncTask<String, Integer, Integer> task = new AsyncTask<String, Integer, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				
				FeedManager fm = new FeedManager(context);
				// Runs off the main thread through AsyncTask with the arguments 0 and 60; the
				// returned 0 carries no information.
				fm.getLocalChannels(code, 0, 60);
				return 0;
			}
			
		};
		task.execute();
		
	}
	
	@SuppressLint("NewApi")
	private static void notifyNewsEvent(final Context context, Bundle b){
		
		String code = b.getString("CODE");
		String cat = b.getString("CATEGORY");
		String source = b.getString("SOURCE");
		String title = b.getString("TITLE");
		String desc = b.getString("ARTICLE");
		String url = b.getString("LINK");
		String pudDate = b.getString("TIME");
		String encoding = b.getString("ENCODING");
		String image = b.getString("IMG");
		String beep = b.getString("BEEP");
		
		// Every field except ENCODING and BEEP must be present and non-empty; otherwise the
		// message is dropped without starting the thread or the update service.
		if(code!=null && !code.equals("") && code!=null && !code.equals("") && cat!=null && !cat.equals("") && source!=null && !source.equals("") && title!=null && !title.equals("") && desc!=null && !desc.equals("") && url!=null && !url.equals("") && pudDate!=null && !pudDate.equals("") && image!=null && !image.equals("")){
			
			Thread thread = new Thread(){
				
				public void run(){
					
					ImageLoader mImageLoader = new ImageLoader(context);
					FeedDao dao = new FeedDao(context);
					
					// Caps the bitmap decoded for the notification at 500 by 500.
					mImageLoader.setMax_height(500);
					mImageLoader.setMax_width(500);
					
					// Relative image names are resolved against the pictures host
					String logo = image;
					// Names without a scheme get the pictures host prefix. Only the bitmap
					// download uses the prefixed form, while the notification entry and the
					// database keep the raw name.
					if(image!=null && !image.contains("http://") && !image.contains("https://")){
						logo = "http://media-host.example/img/newspics/"+image;
					}
					
					Bitmap mBitmap = mImageLoader.getBitmap(logo);

					String loc_code = code;
					String country_name = Utils.getCountryFromCode(context, loc_code);
					// When the first lookup fails, code "A1" is retried as "a00"; for any other
					// code the retry repeats the same lookup.
					if(loc_code.equals("A1")) loc_code = "a00";
					if(country_name == null) country_name = Utils.getCountryFromCode(context, loc_code);
					
					// mEntry carries the article fields to the status bar notification, with
					// "fromNotification" set to "1".
					HashMap<String, String> mEntry = new HashMap<String, String>();
					mEntry.put("title", title);
					mEntry.put("category", cat);
					mEntry.put("maintitle", source);
					mEntry.put("pubdate", pudDate);
					mEntry.put("code", code);
					mEntry.put("image", image);
					mEntry.put("link", url);
					mEntry.put("description", desc);
					mEntry.put("beep", beep);
					mEntry.put("encoding", encoding);
					mEntry.put("fromNotification", "1");
				
					// Save to database
					Feed db_feed = new Feed(code, cat, source);
					db_feed.setTitle(title);
					db_feed.setDescription(desc);
					
					// Looks for a match on code, category, source, title and description. When one
					// exists, no row is inserted; instead the found row, with a fresh
					// pubdate, link, image, timestamp and flags, is passed to update.
					Feed db_dup = dao.getByExample(db_feed);
					if(db_dup==null){

						// New rows start unread and unsaved, with the current time in milliseconds
						// as their timestamp.
						Feed f = new Feed(code, cat, source);
						f.setTitle(title);
						f.setDescription(desc);
						f.setDescription_short("");
						f.setEncoding(encoding);
						f.setFavicon("");
						f.setImage(image);
						f.setName(source);
						f.setLink(url);
						f.setMaintitle(title);
						f.setPubdate(pudDate);

						java.util.Date odate=new java.util.Date();
						String timestamp = odate.getTime()+"";
						f.setTimestamp(timestamp);
						
						f.setReaded(false);
						f.setSaved(false);
						f.setCreated(new java.util.Date());

						dao.insert(f);
					} else {
						
						db_dup.setPubdate(pudDate);
						db_dup.setLink(url);
						db_dup.setImage(image);
						
						java.util.Date odate=new java.util.Date();
						String timestamp = odate.getTime()+"";
						db_dup.setTimestamp(timestamp);
						
						db_dup.setReaded(false);
						db_dup.setSaved(false);
						db_dup.setCreated(new java.util.Date());
						
						dao.update(db_dup);
					}

					
					Settings.getInstance(context);
					Settings.setMainActivityClass(FeedActivity.class);
					
					Utils.sendStatusBarNotification(context, code, country_name, cat, source, 0, mEntry, mBitmap);
					
					// The refresh is requested on this worker thread after the database write, so
					// a reload triggered by it can see the saved article.
					GCMIntentService.reloadArticles(cat);				
				}				
			};
			thread.start();
			
			// Called right after the thread starts, without waiting for the save or the
			// notification to finish.
			startUpdateService(context);
		
		}
		
	}
	
	private static void startUpdateService(Context context){
		
		Intent i = new Intent(context, FeedUpdateService.class);
		context.startService(i);		
	
		// The rate is multiplied by 60 as in FeedUpdateScheduleReceiver, so a rate of 30 gives
		// 1800.
		long timer =  Settings.getInstance(context).getFeedUpdateRate()*60L;
		Utils.startUpdateTimer(context, timer, false);

	}

	static void reloadArticles(String category){

		// Nothing is sent when no main handler is registered; otherwise the message carries
		// MSG_REFRESH_LIST and the category in its data bundle.
		Handler currentHandler = Settings.getMainHandler();	
		
		if(currentHandler!=null){		
			Message msg = currentHandler.obtainMessage();						
			Bundle b = new Bundle();					
			b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);	
			b.putString("category", category);
			msg.setData(b);					
			currentHandler.sendMessage(msg);		

		}
	}
	

}
