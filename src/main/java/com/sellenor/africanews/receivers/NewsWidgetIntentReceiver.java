/*
 * Reacts to home-screen widget broadcasts by their action string. Previous and next page through
 * the stored feed group three items at a time, keeping the current offset in Settings so
 * successive presses continue from it, then redraw the board and push the new RemoteViews. The
 * config action opens NewsWidgetActivity, and the three feed-click actions open MainActivity with
 * the clicked feed's extras.
 */
package com.sellenor.africanews.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sellenor.africanews.MainActivity;
import com.sellenor.africanews.NewsWidgetActivity;
import com.sellenor.africanews.NewsWidgetProvider;
import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Settings;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.HashMap;

import org.ocpsoft.prettytime.PrettyTime;

public class NewsWidgetIntentReceiver extends BroadcastReceiver {

	/**
	 * Both are recreated on each page press, so they hold no state between broadcasts.
	 */
	private ImageLoader mImageLoader;
	private Settings mSettings;
	
    public static int clickCount=0;
    private static PrettyTime ptime = new PrettyTime();
    
    private String[] msg = null;

	@Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.sellenor.africanews.intent.action.PREVIOUS_WIDGET")) {
            updateWidgetPreviousButtonListener(context);
        }else if (intent.getAction().equals("com.sellenor.africanews.intent.action.CONFIG_WIDGET")) {
          launchConfigActivity(context);
        }else if (intent.getAction().equals("com.sellenor.africanews.intent.action.NEXT_WIDGET")) {
          updateWidgetNextButtonListener(context);
        }
        else if (intent.getAction().equals("com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_0")) {
            launchFeedFragment(context, intent);
          }
        else if (intent.getAction().equals("com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_1")) {
            launchFeedFragment(context, intent);
        }
        else if (intent.getAction().equals("com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_2")) {
            launchFeedFragment(context, intent);
        }
        
    }

	private void launchConfigActivity(Context context){

       RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
       remoteViews.setOnClickPendingIntent(R.id.sync_next, NewsWidgetProvider.buildConfigButtonPendingIntent(context));   
      
       Intent popUpIntent = new Intent(context, NewsWidgetActivity.class);
       // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context;
       // CLEAR_TOP with SINGLE_TOP reuses an instance already on top.
       popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
    		   Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
       
       context.startActivity(popUpIntent);   	
    	
    }
    
    private void launchFeedFragment(Context context, Intent w_intent){

    	String code = w_intent.getStringExtra("code");
    	String category = w_intent.getStringExtra("category");
    	String name = w_intent.getStringExtra("name");
    	@SuppressWarnings("unchecked")
		HashMap<String, String> feed = (HashMap<String, String>) w_intent.getSerializableExtra("feed");

		Intent intent = new Intent(context, MainActivity.class);
    	
        intent.putExtra("code", code);
        intent.putExtra("category", category);
        intent.putExtra("name", name);
        intent.putExtra("feed", feed);
    	
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
     		   Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        
        context.startActivity(intent);
		
    }

    private void updateWidgetNextButtonListener(Context context){

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.sync_next, NewsWidgetProvider.buildNextButtonPendingIntent(context));        

        mImageLoader = new ImageLoader(context);
        mSettings = new Settings(context);
        

		FeedArrayList<HashMap<String, String>> mFeeds = null;
		
		int widget_offset = mSettings.getFeedWidgetOffset4x2();
		String code =  Config.LOCAL_CODE;
		
		
		String category = mSettings.getFeedWidgetCategory();
		String channel = mSettings.getFeedWidgetChannel();
		
		// The header shows the channel when one is set, otherwise the category.
		remoteViews.setTextViewText(R.id.title, ""+((channel!=null)?channel:category));
		// Advances one page of three: offset 6 becomes 9.
		widget_offset += 3;

	 	mFeeds = mSettings.getLastFromFeedGroup(code, category, channel, widget_offset, 3);
		
  	 	// Past the end: wrap around to the first page
  	 	if(mFeeds.isEmpty()){
  	 		// With offset 9 and nothing stored from position 9 on, the offset resets to 0 and the
  	 		// first three items load instead.
  	 		widget_offset = 0;
  	 		mFeeds = mSettings.getLastFromFeedGroup(code, category, channel, widget_offset, 3);
  	 	}
  	 
  	 	// Saved after the wrap check, so the next press starts from the page actually shown.
  	 	mSettings.setFeedWidgetOffset4x2(widget_offset);
		
		NewsWidgetProvider.updateWidgetBoard(context, mFeeds, remoteViews, mImageLoader);
		NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }
    
    private void updateWidgetPreviousButtonListener(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.sync_previous, NewsWidgetProvider.buildPreviousButtonPendingIntent(context));       
        
        mImageLoader = new ImageLoader(context);
        mSettings = new Settings(context);
        
		FeedArrayList<HashMap<String, String>> mFeeds = null;
		int widget_offset = mSettings.getFeedWidgetOffset4x2();
		
		// On the first page the board is not reloaded; only the views carrying the button listener
		// are pushed.
		if(widget_offset == 0){
			 NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
			 return;
		}
		// Steps back three and clamps at zero: offset 7 becomes 4, and offset 2 becomes 0.
		widget_offset -= 3;
		if(widget_offset<0) widget_offset = 0;
		
		// Unlike the next button, the offset is saved before loading, with no empty-page check.
		mSettings.setFeedWidgetOffset4x2(widget_offset);
		String code =  Config.LOCAL_CODE;
				
		String category = mSettings.getFeedWidgetCategory();
		String channel = mSettings.getFeedWidgetChannel();
		
		remoteViews.setTextViewText(R.id.title, ""+((channel!=null)?channel:category));		
		
 	 	mFeeds = mSettings.getLastFromFeedGroup(code, category, channel, widget_offset, 3);
 	 	
		NewsWidgetProvider.updateWidgetBoard(context, mFeeds, remoteViews, mImageLoader);
       
		NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
	}    
    
}
