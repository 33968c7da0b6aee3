/*
 * Renders the home-screen widget from articles stored in Settings. updateAll reads the selected
 * category or channel and a paging offset, fetches three articles at that offset, and fills three
 * fixed cells described by WidgetUtils.WIDGETS_4x2. A cell shows an image with a short title and
 * favicon, or, when no image is found, a bold title with the description. Tapping a cell
 * broadcasts that cell's action with the article attached, while the navigation and config buttons
 * broadcast plain action strings. mSettings and mImageLoader are static and rebuilt on every
 * updateAll call.
 */
package com.sellenor.africanews;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.ImageLoader;
import com.sellenor.africanews.viewutils.WidgetUtils;

import java.util.Date;
import java.util.HashMap;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Implementation of App Widget functionality.
 */
public class NewsWidgetProvider extends AppWidgetProvider {
	
	private static ImageLoader mImageLoader; 
	private static Settings mSettings;
	private static PrettyTime ptime = new PrettyTime();
	
	
	/**
	 * One action per cell index. PendingIntent matching ignores extras, so with request code 0
	 * distinct actions keep the three cells' intents apart; FLAG_UPDATE_CURRENT makes the extras
	 * of the last build for each action win.
	 */
	private static String[] FEED_ACTIONS = {
		"com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_0",
		"com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_1",
		"com.sellenor.africanews.intent.action.CLICK_FEED_ACTION_2"
	};

	  @Override
	  public void onEnabled(Context context) {
		  super.onEnabled(context);
		  
		  mSettings = new Settings(context);
		  // Paging restarts at the first article when the first instance of the widget is enabled.
		  mSettings.setFeedWidgetOffset4x2(0);
	  }	
	  
	  
	  @Override
	  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	      int[] appWidgetIds) {
	    // Only the first id is passed on, and pushWidgetUpdate updates the whole component, so
	    // every instance gets the same views.
	    updateAll(context, appWidgetManager, appWidgetIds[0]);
	  }
	  
	  public static void updateAll(Context context,
			  AppWidgetManager appWidgetManager,
		      int appWidgetIds){
		  
		    	mImageLoader = new ImageLoader(context);
			    mSettings = new Settings(context);
			    // The offset is read and stored plus 3 before any views are built, so successive
			    // calls show offsets 0, 3, 6 and so on. This method does not wrap the offset; what
			    // appears past the last stored article depends on getLastFromFeedGroupWigdet.
			    int widget_offset = mSettings.getFeedWidgetOffset4x2();	
			    // next
			    mSettings.setFeedWidgetOffset4x2(widget_offset + 3);
			
			    String code = Config.LOCAL_CODE;
			    String category = mSettings.getFeedWidgetCategory();
			    String name = mSettings.getFeedWidgetChannel();
			    
			    ComponentName thisWidget = new ComponentName(context,
			        NewsWidgetProvider.class);
			    appWidgetManager.getAppWidgetIds(thisWidget);
			    
			    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
			            R.layout.widget_layout);
			    
			    // create buttons actions
			    remoteViews.setOnClickPendingIntent(R.id.sync_previous, 
			    		buildPreviousButtonPendingIntent(context));

			    remoteViews.setOnClickPendingIntent(R.id.sync_next, 
			    		buildNextButtonPendingIntent(context));

			    remoteViews.setOnClickPendingIntent(R.id.config_button, 
			    		buildConfigButtonPendingIntent(context));
			    
			    // The title prefers the channel name, then the category, then empty text.
			    remoteViews.setTextViewText(R.id.title, 
			    		""+( (name!=null) ? name : ( (category!=null) ? category : "") ));
			    
			    FeedArrayList<HashMap<String, String>> feeds = 
			    		mSettings.getLastFromFeedGroupWigdet(code, category, name, widget_offset, 3);

			    updateWidgetBoard(context, feeds, remoteViews, mImageLoader);
				pushWidgetUpdate(context, remoteViews);			    
			    
		    
	  }
	  
	  public static void updateWidgetBoard(Context context,
			  FeedArrayList<HashMap<String, String>> feeds,
			  RemoteViews remoteViews,
			  ImageLoader imageLoader){
		  
		  // A null list leaves the previous views untouched. Otherwise all cells are hidden first,
		  // then each non-empty entry fills the next cell, and empty maps use no cell. The index
		  // wraps from 2 to 0, so a fourth entry would overwrite cell 0.
		  if (feeds!=null){

			  cleanWidgetBoard(context, remoteViews);
		      int index=0;
		      for (HashMap<String, String> entry: feeds){
		    	    		
		    	  if (!entry.isEmpty()){
		    		  String action = FEED_ACTIONS[index];
		    		  updateWidgetFrame(context, WidgetUtils.WIDGETS_4x2.get(index), remoteViews,
		    				  imageLoader, entry, action);
		    		  
		    		  index++;
		    		  if (index>2)
		    			  index = 0;
		    	  }
		      }
		  }
		  
	  }
	  
	  public static void cleanWidgetBoard(Context context, RemoteViews remoteViews){
		  
		  // Hides every view of every cell so content from an earlier page cannot show in cells
		  // this page leaves unfilled.
		  for (HashMap<String, Integer> cell: WidgetUtils.WIDGETS_4x2){
			  remoteViews.setViewVisibility(cell.get("feed_image"), View.GONE);
			  remoteViews.setViewVisibility(cell.get("title_long"), View.GONE);
			  remoteViews.setViewVisibility(cell.get("title"), View.GONE);
			  remoteViews.setViewVisibility(cell.get("favIcon"), View.GONE);
			  remoteViews.setViewVisibility(cell.get("date"), View.GONE);
		  }
	  }


	  public static void updateWidgetFrame(Context context,
			  HashMap<String, Integer> feed_views,
			  RemoteViews remoteViews,
			  ImageLoader imageLoader,
			  HashMap<String, String> entry,
			  String action
			  ){
		  
		  // Two layouts per cell. With a link, an image loader and a found article image, it shows
		  // the image with a short title and returns; otherwise it falls through to the long-text
		  // layout.
		  if (feed_views!=null && remoteViews!=null && entry!=null){
			
			  // Shown up front; the long-text branch hides it again when no image is used.
			  remoteViews.setViewVisibility(feed_views.get("feed_image"), View.VISIBLE);
			  
			  if (feed_views.containsKey("feed_image") && entry.containsKey("link")){
				  
	              if (imageLoader!=null){
	            	  
		        	  String link = entry.get("link");
		        	  String pubDate = entry.get("pubdate");
	            	  
		              // pubdate is shown as relative time by PrettyTime; the date view stays
		              // hidden when the value is missing or does not parse.
		              if (pubDate!=null && !pubDate.equals("")){
		            	  // put date label.
		      			  Date odate = DateParser.parseDate(pubDate);
		      			  if (odate!=null){
							  String newtime = ptime.format(odate);
		      				  remoteViews.setTextViewText(feed_views.get("date"), newtime);
		      				  remoteViews.setViewVisibility(feed_views.get("date"), View.VISIBLE);		      				  
		      			  }
		              }
	            	  
	            	  
	            	  // put favIcon. 
	    			  String favicon_tag = Utils.getFaviconUrlHash(link);
	    			  Bitmap bmp_fav = imageLoader.getLocalBitmapFromHash(favicon_tag);
	    			  if (bmp_fav!=null){
	    				  remoteViews.setViewVisibility(feed_views.get("favIcon"), View.VISIBLE);
	    				  remoteViews.setBitmap(feed_views.get("favIcon"), "setImageBitmap", bmp_fav);
	    			  }else
	    				  remoteViews.setViewVisibility(feed_views.get("favIcon"), View.GONE);
	            	  
	        		  Bitmap bmp = imageLoader.getLocalBitmap(link);
	        		  if (bmp!=null){
	        			  
	        			  remoteViews.setBitmap(feed_views.get("feed_image"), "setImageBitmap", bmp);
	        			  remoteViews.setViewVisibility(feed_views.get("title_long"), View.GONE);
	        			  remoteViews.setTextViewText(feed_views.get("title"), entry.get("title"));
	        			  remoteViews.setViewVisibility(feed_views.get("title"), View.VISIBLE);
	        			  
	        			  remoteViews.setOnClickPendingIntent(feed_views.get("feed_image"),
	        					  buildSelectFeedButtonPendingIntent(context, action, entry));
	        			  
	        			  
	 				      return;
	        		  }
	              }
	              
				  // Set even without an image; the long-text branch then hides this view when the
				  // entry has a title.
				  remoteViews.setTextViewText(feed_views.get("title"), entry.get("title"));

			  }
			  
			  if (feed_views.containsKey("title_long") && entry.containsKey("title")){
				  remoteViews.setViewVisibility(feed_views.get("feed_image"), View.GONE);
				  String title = entry.get("title");
				  String desc = entry.get("description");
				  
				  // Bold title with a period, two line breaks, then the description, rendered
				  // through Html.fromHtml.
				  String html = "<b>"+title+".</b><br><br>"+desc;
				  remoteViews.setTextViewText(feed_views.get("title_long"), Html.fromHtml(html));
				  remoteViews.setViewVisibility(feed_views.get("title_long"), View.VISIBLE);

				  remoteViews.setViewVisibility(feed_views.get("title"), View.GONE);
				  remoteViews.setOnClickPendingIntent(feed_views.get("title_long"),
 					  buildSelectFeedButtonPendingIntent(context, action, entry));
			  }
			  
		  }
	  }
	  
	  public static PendingIntent buildButtonPendingIntent(Context context) {
		    Intent intent = new Intent();
		    intent.setAction("com.sellenor.africanews.intent.action.UPDATE_WIDGET");
		    return PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
	  }	  
	  
	  /**
	   * Each button has its own action, so the shared request code 0 does not merge their pending
	   * intents.
	   */
	  public static PendingIntent buildConfigButtonPendingIntent(Context context){
		    Intent intent = new Intent();
		    intent.setAction("com.sellenor.africanews.intent.action.CONFIG_WIDGET");
		    return PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
	  }
	  
	  public static PendingIntent buildNextButtonPendingIntent(Context context){
		    Intent intent = new Intent();
		    intent.setAction("com.sellenor.africanews.intent.action.NEXT_WIDGET");
		    return PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);
	  }
	  
	  public static PendingIntent buildPreviousButtonPendingIntent(Context context){
		    Intent intent = new Intent();
		    intent.setAction("com.sellenor.africanews.intent.action.PREVIOUS_WIDGET");
		    return PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);		    
	  }	  
	  
	  /**
	   * Attaches the whole article map as a Serializable, plus its code, category and name as
	   * separate strings; a key missing from the map gives a null extra.
	   */
	  public static PendingIntent buildSelectFeedButtonPendingIntent(Context context, String action, HashMap<String, String> feed){
		  	
		    Intent intent = new Intent();
		    
		    Bundle b = new Bundle();
		    b.putString("code", feed.get("code"));
		    b.putString("category", feed.get("category"));
		    b.putString("name", feed.get("name"));
		    b.putSerializable("feed", feed);
		    intent.putExtras(b);
		    
		    intent.setAction(action);
		    return PendingIntent.getBroadcast(context, 0, intent,
		        PendingIntent.FLAG_UPDATE_CURRENT);		    
	  }		  
	  
	  
	  /**
	   * Push a new view to the widget.
	   */
	  public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		  
		    // Updates every instance of this provider at once rather than a single widget id.
		    ComponentName myWidget = new ComponentName(context,
		        NewsWidgetProvider.class);
		    AppWidgetManager manager = AppWidgetManager.getInstance(context);
		    manager.updateAppWidget(myWidget, remoteViews);
	  }
}
