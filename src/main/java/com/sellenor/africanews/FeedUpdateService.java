/*
 * Fetches news feed channels for the selected country, stores their new articles through Settings,
 * and then prompts the UI and FeedProcessingService. In one path, launchFeedLecture starts a
 * parallel AsyncTask for each due channel and counts them in channelCount. The last task to finish
 * picks a random whitelisted new article for a status-bar notification. In a second path,
 * queueFeed spreads Bundles over three worker threads, each blocking on its own FeedQueue, and the
 * shared mReadFeedCount paces list reloads. queueReadFeed feeds a slower thread that reports read
 * articles through FeedManager, and initService must run before any of these paths.
 */
package com.sellenor.africanews;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sellenor.africanews.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.africanews.config.Messages;
import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.africanews.services.FeedProcessingService;
import com.sellenor.africanews.utlis.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.africanews.viewutils.FeedBoardUtils;
import com.sellenor.africanews.viewutils.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FeedUpdateService extends IntentService{
	

	private static final String TAG = FeedUpdateService.class.getName();
	Settings  mSettings = null;
	/**
	 * Country code read in initService; the worker threads and each SingleFeedReaderAsync store
	 * articles under it.
	 */
	String 		 mCode		 = null;
	String mCountryName = null;
	Context myContext;
	/**
	 * Number of SingleFeedReaderAsync tasks still running: launchFeedLecture adds one per task and
	 * each onPostExecute takes one away, so reaching zero marks the end of a batch.
	 */
	AtomicInteger channelCount;
	FeedManager mFeedManager;
	
	boolean notificationSend = false;
	
	/**
	 * Notification candidates gathered across the tasks of a batch, at most one per task; only
	 * initService empties it.
	 */
	ArrayList<HashMap<String, String>> notifSelection;
	
	/**
	 * Three queues, each drained by its own FeedReaderThread; queueFeed picks which one receives a
	 * Bundle.
	 */
	FeedQueue feedsQueue = new FeedQueue();
	FeedQueue feedsQueue2 = new FeedQueue();
	FeedQueue feedsQueue3 = new FeedQueue();
	ReadFeedQueue mReadFeedsQueue = new ReadFeedQueue();
	/**
	 * Feeds read with at least one newly stored article, shared by all three reader threads; its
	 * thresholds decide when to reload the list, hide the progress bar and call
	 * FeedProcessingService.
	 */
	AtomicInteger mReadFeedCount = new AtomicInteger(0);
    
    /**
     * Running count of queueFeed calls, used only to choose a queue.
     */
    AtomicInteger mQueueIndex = new AtomicInteger(0);
	FeedReaderThread feedReaderThread, feedReaderThread2, feedReaderThread3;
	ReadFeedNotifyThread mReadFeedNotifyThread;
	FeedReader mFeedReader = null;
	FeedBoardUtils mBoadUtils ;
	
	/**
	 * Latest instance, set by both constructors and onCreate, and cleared by onDestroy only if it
	 * still points here.
	 */
	static FeedUpdateService mInstance = null;
	public FeedUpdateService() {
		super("FeedUpdate service");
		mInstance = this;
	}
	
	public FeedUpdateService(String name) {
		super(name);
		mInstance = this;
	}

	
	public static FeedUpdateService getInstance ()
	{
		// Null before any instance exists or after the current one is destroyed.
		return mInstance;
	}
	/**
	 * Must run before any read or queue work, or mSettings, mFeedReader and mFeedManager are null.
	 * Each call replaces those helpers and starts an empty notifSelection. channelCount is
	 * created once and kept across calls.
	 */
	public void initService(Context ctxt)
	{
		myContext = ctxt;
		mSettings = new Settings(myContext);
		mBoadUtils = new FeedBoardUtils(myContext);
		mFeedReader = new FeedReader(myContext);
		mFeedManager = new FeedManager (myContext);
		if (channelCount == null)
			channelCount = new AtomicInteger(0);
		
		
		mCode = mSettings.getLastSelectedCountry();
		mCountryName = mSettings.getLastSelectedCountryName();
		
		notifSelection = new ArrayList<HashMap<String,String>>();
	}
	
	//-------------------------------------------------------------------
	// Binder handed out to bound clients
	//-------------------------------------------------------------------
	private final IBinder mBinder = new MyBinder();
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Every bound client gets the same MyBinder, whose getService returns this instance.
		return mBinder;
	}
	
	public class MyBinder extends Binder {
		FeedUpdateService getService() {
			return FeedUpdateService.this;
		}
	}
	//-------------------------------------------------------------------
	//-------------------------------------------------------------------
	
    @Override
    public void onCreate() {
        super.onCreate(); // if you override onCreate(), make sure to call super().
        	// The threads are only created here; queueFeed1, queueFeed2, queueFeed3 and
        	// queueReadFeed start each one on its first use.
        	feedReaderThread = new FeedReaderThread(feedsQueue);
        	feedReaderThread2 = new FeedReaderThread(feedsQueue2);
        	feedReaderThread3 = new FeedReaderThread(feedsQueue3);
        	
        	mReadFeedNotifyThread = new ReadFeedNotifyThread(mReadFeedsQueue);
        	
        	mInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Settings are re-read on every start request, so a changed country selection is picked
    	// up.
    	initService(this);
    	
    	// START_STICKY asks the system to recreate the service if it is killed.
    	return START_STICKY;
    }

    @Override
    public void onDestroy() {
    	// An interrupt ends each loop: a blocking queue wait or sleep throws InterruptedException,
    	// and otherwise the Thread.interrupted check at the end of the pass breaks out.
    	feedReaderThread.interrupt();
    	feedReaderThread2.interrupt();
    	feedReaderThread3.interrupt();
    	mReadFeedNotifyThread.interrupt();
    	if (mInstance == this)
    		mInstance = null;
    	super.onDestroy();
    }
    private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable(){
		public void run(){
			// Reads the feeds, then schedules itself again, so once posted it repeats at the
			// configured rate.
			launchFeedLecture(mCode);
            startTimerTask();
		}
	};	
	
	private void startTimerTask() 
	{
		// update rate is expressed in hours
		long alarm_time = mSettings.getFeedUpdateRate() * 60L * 60 * 1000;
		// Runs mRunnable after alarm_time ms; a rate of 3 gives 3*60*60*1000 = 10,800,000 ms, and
		// the 60L keeps the product in long arithmetic.
		mHandler.postDelayed(mRunnable, alarm_time);
	
	}	

	public void doUpdate (String code)
	{
		launchFeedLecture(code);
	}
	
    @SuppressLint("NewApi")
	public int launchFeedLecture (String code)
    {
    	Log.d(TAG, "launchFeedLecture service");
    	int ret = 0;
    	
        if(code == null || code.equals(""))
		    return ret;
		
    	// Both codes use the channel list stored under a00.
    	if(code.equals("A1") || code.equals("A00"))
    		code = "a00";
    	
    	ArrayList<HashMap<String, Object>> mFeedList = mBoadUtils.getFeedChannels(code, null);
		
		if( mFeedList == null) {return ret;}
		
		int length	= mFeedList.size();
		if( ! mFeedList.isEmpty() )
		{
			for(HashMap<String, Object> entry : mFeedList)
			{
				String url  = (String) entry.get("url");
				String name = (String) entry.get("name");
				// The category is lowercased before it is used as a storage key.
				String cat   = ((String) entry.get("category")).toLowerCase();
				String hash = (String) entry.get("hash");
				
				Date lastUpdate	= (Date) entry.get("lastUpdate");
				
				//If update is enabled
				boolean shouldUpdate = Utils.shouldUpdateChannel(lastUpdate);
				
				if (shouldUpdate)
				{
					SingleFeedReaderAsync feedReader = new SingleFeedReaderAsync(mCode, cat, url, name, hash);
					
					// From Honeycomb on, plain execute runs tasks one after another; the thread
					// pool lets the channel reads overlap.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						feedReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						feedReader.execute();
					
					// Counted once the task is started; the matching decrement happens in
					// onPostExecute on the main thread.
					channelCount.incrementAndGet();
				}
			}
		}
		
		return length;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	initService(this);
    	
    	notificationSend = false;
    }
    
    
	void reloadArticles()
	{		    
		Handler currentHandler = Settings.getMainHandler();
		if(currentHandler != null) {
			// Puts MSG_REFRESH_LIST in the message data under MSG_ID; does nothing when no main
			// handler is registered.
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}
	private void hideFeedLoadingProgressBar()
	{
		Handler currentHandler = Settings.getMainHandler();
		if(currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			// Same message path as reloadArticles, carrying MSG_HIDE_PROGRESS.
			b.putInt("MSG_ID", Messages.MSG_HIDE_PROGRESS);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}
	
	public void queueFeed(Bundle b)
	{
        // Dispatch by call count: even counts go to queue 2, odd multiples of 3 go to queue 3, and
        // the rest go to queue 1. Counts 0 to 5 go to queues 2, 1, 2, 3, 2, 1.
        if((mQueueIndex.get() % 2) == 0)//Dispatch feed to the second thread
        	queueFeed2(b);
        else
        	if((mQueueIndex.get() % 3) == 0)//Dispatch feed to the third thread
        		queueFeed3(b);
        	else
        		queueFeed1(b);//Dispatch feed to the first thread
        
        mQueueIndex.incrementAndGet();
	}
	private void queueFeed1(Bundle b)
	{
		
			// Clean removes this same Bundle object if it is already queued, so queuing it again
			// moves it to the tail instead of adding a second copy.
			feedsQueue.Clean(b);
		
			synchronized (feedsQueue.feedsToLoad) {
				feedsQueue.feedsToLoad.add(b);
			    // Wakes the reader thread if it is waiting on this list.
			    feedsQueue.feedsToLoad.notifyAll();
			}
		
		// A Thread can be started only once, so start is attempted only while the thread is still
		// NEW.
		if(feedReaderThread.getState() == Thread.State.NEW)
			feedReaderThread.start();
	}
	
	private void queueFeed2(Bundle b)
	{		
			feedsQueue2.Clean(b);
			synchronized (feedsQueue2.feedsToLoad) {
				feedsQueue2.feedsToLoad.add(b);
			    feedsQueue2.feedsToLoad.notifyAll();
			}
		
		if(feedReaderThread2.getState() == Thread.State.NEW)
			feedReaderThread2.start();
	}
	
	private void queueFeed3(Bundle b)
	{
			feedsQueue3.Clean(b);
			synchronized (feedsQueue3.feedsToLoad) {
				feedsQueue3.feedsToLoad.add(b);
			    feedsQueue3.feedsToLoad.notifyAll();	
			}
		if(feedReaderThread3.getState() == Thread.State.NEW)
			feedReaderThread3.start();
	}
	
	public void queueReadFeed(Bundle b)
	{
			mReadFeedsQueue.Clean(b);
			synchronized (mReadFeedsQueue.ReadFeedsToNotify) {
				mReadFeedsQueue.ReadFeedsToNotify.add(b);
			    mReadFeedsQueue.ReadFeedsToNotify.notifyAll();
			}
		if(mReadFeedNotifyThread.getState() == Thread.State.NEW && !mReadFeedNotifyThread.isAlive())
			mReadFeedNotifyThread.start();
	}
	
	class FeedReaderThread extends Thread { 
		
		/**
		 * Drains one FeedQueue: each Bundle names a channel that is read and stored under mCode,
		 * and the shared counters then decide which UI messages and processing calls to send.
		 */
		FeedQueue mFeedQueue;
		public FeedReaderThread (FeedQueue queue)
		{
			super();
			mFeedQueue = queue;
			mPauseLock = new Object();
	        mPaused = false;
		}
		private Object mPauseLock;
		private boolean mPaused;
		CountryFeed mChannel;
		MutableInt status;
		
		
		public void onPause()
		{
			// The pause takes effect at the start of the next pass; a read already in progress
			// finishes first.
			synchronized (mPauseLock) {
                mPaused = true;
            }
		}
		public void onResume()
		{
			synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
		}
		@SuppressLint("NewApi")
		public void run() {
			while (true) {
				try {
					
					synchronized (mPauseLock) {
				        // Blocks while paused until onResume calls notifyAll.
				        while (mPaused) {
				            try {
				                mPauseLock.wait();
				            } catch (InterruptedException e) {
				            }
				        }
				    }
					
					Bundle b;

					synchronized (mFeedQueue.feedsToLoad) {
						// Waits only when the list is empty; a wake-up may still find it empty,
						// and the check below handles that by hiding the progress bar.
						if(mFeedQueue.feedsToLoad.size() == 0)
						    mFeedQueue.feedsToLoad.wait();
					}

					if( mFeedQueue.feedsToLoad.size() == 0)
						hideFeedLoadingProgressBar();
					else //Pull the next feed out of the queue
					{
						synchronized (mFeedQueue.feedsToLoad) {
							// LinkedList.remove takes the head, so Bundles are read in queue
							// order.
							b = mFeedQueue.feedsToLoad.remove(); 
						}
					
							String name    = b.getString("feed_name");
							String url     = b.getString("feed_url");
							String cat     = b.getString("feed_category");
							String hash    = b.getString("hash");
							
							String code = mCode;
							MutableInt status = new MutableInt(0);						
							
							CountryFeed channel =  new CountryFeed(code, cat);
							            channel.setUrl(url);
							            channel.setName(name);
							
							// A null or emptied result means nothing new was stored, so the
							// counter block below is skipped.
							ArrayList<HashMap<String, String>> articles =  doInBackground(code, cat, url, name, hash, status);
						
							if( articles != null && !articles.isEmpty())
							{
								Date update = new Date();
								mSettings.setChannelLastUpdate(channel, update);
								// Traced by stored-feed count: the first three each reload the
								// list, the progress bar is hidden from the fifth on (count > 4),
								// FeedProcessingService runs from the seventh on, and the eighth
								// triggers one more reload. While the count stays at 8, every pass
								// reloads again.
								if (mReadFeedCount.get() < 3)
									reloadArticles(); 
								if (mReadFeedCount.get() > 5)//Activate service once more than five feeds have been loaded
								{
									if(FeedProcessingService.getInstance() != null)
										FeedProcessingService.getInstance().doWork();	
								}
								
								mReadFeedCount.incrementAndGet();
							}
							
							if(mReadFeedCount.get() > 4)
							{
								hideFeedLoadingProgressBar();
							}
							
							if (mReadFeedCount.get() == 8)
							{
								reloadArticles();
							}
							
							// When this thread's own queue is drained, the list is refreshed
							// whatever the other two queues hold.
							if(mFeedQueue.feedsToLoad.size() == 0)
							{
								hideFeedLoadingProgressBar();
								reloadArticles();
							}
							
							// Processing runs only when no reader queue holds a Bundle.
							if( isAllQueueEmpty() )
							{
								if(FeedProcessingService.getInstance() != null)
									FeedProcessingService.getInstance().doWork();	
							}
					}
					
			        // Thread.interrupted also clears the flag; an interrupt that arrives during a
			        // read is noticed only here.
			        if (Thread.interrupted())
			        {
			            break;
			        }
				}  catch (InterruptedException e) {
					break;
				}
			}
		}
		
		/*
	* Reads the channel and stores the new articles. Returns the read articles,
	* emptied when none of them was new, or null when there is no url.
	*/
		private ArrayList<HashMap<String, String>> doInBackground (String code, String cat, String url, String name, String hash, MutableInt status) 
		{ 
			if(url == null || url.equals(""))
				return null;
			
			ArrayList<HashMap<String, String>> articles = (ArrayList) mFeedReader.read(url, name, null, hash, status);
			
			boolean newFeedAdded = false;
			if(articles != null)
				Log.d(TAG, ">=============== POST name: reading cat: " + cat + " - " + name + " =======(" + articles.size() +")========<");
			else
				Log.d(TAG, ">=============== POST name: reading cat: " + cat + " - " + name + " =======(0)========<");
			//Save feed only if not empty
			if( articles == null || articles.isEmpty())
				return articles;
			
			// Articles already stored for this channel; when there are none, the whole read list
			// is saved as one group.
			FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(code, cat, name);
			
			if( db_articles == null || db_articles.isEmpty())
			{
				long rtn = mSettings.pushFeedGroup(code, cat, name, articles);
				if(rtn > 0) 
					newFeedAdded = true;
			}
			else
			{
				// Walked in reverse, so the last entries of the read list are stored first.
				Collections.reverse(articles);
				for(HashMap<String, String> entry : articles)
				{
					// contains compares maps by content, and each stored entry is added to
					// db_articles, so a duplicate later in the same read is skipped.
					if(! db_articles.contains(entry) )
					{
						db_articles.add(entry);
						long rtn = mSettings.pushSingleFeed(code, cat, name, entry);
						if(rtn != 0)
						{
							
						}
						
						// Set for every entry that was not already stored, whatever pushSingleFeed
						// returned.
						newFeedAdded = true;
					}
				}
			}
			
			// Clearing the list tells run that nothing new was stored, so run skips the
			// last-update write and the counters.
			if(! newFeedAdded && articles != null)
				articles.clear();
			
			return articles;
		}
	}

//---------------------------------------------	
class FeedQueue
{
	/**
	 * Shared between the caller that queues and one reader thread; the list itself serves as the
	 * lock and the wait/notify monitor.
	 */
	private LinkedList <Bundle> feedsToLoad = new LinkedList<Bundle>();
	public FeedQueue() {}
	
	public void Clean( Bundle b)
	{
		// Compares by reference, not by content. j advances only when nothing was removed, because
		// a removal shifts the next element into index j.
		if ( b == null)
			return;
		
		synchronized (feedsToLoad) {
		int j = 0;
		while (j < feedsToLoad.size())
		{
			try{	
		    	if(feedsToLoad.get(j) == b)
		    	{
		    		feedsToLoad.remove(j);
		    		continue;
		    	}
		    	j++;
			} catch ( ArrayIndexOutOfBoundsException e) {
				//could be queue is empty.. no guard
			}
		}
		}
	}
	
	public boolean isEmpty ( )
	{
		// Read without the list's lock; isAllQueueEmpty relies on it.
		return feedsToLoad.isEmpty();
	}
}

class ReadFeedQueue
{
	/**
	 * Bundles describing read articles waiting to be reported; as in FeedQueue, the list is its
	 * own lock.
	 */
	private LinkedList<Bundle> ReadFeedsToNotify = new LinkedList<Bundle>();
	public ReadFeedQueue() {}
	
	public void Clean( Bundle b)
	{
		// Uses the same reference-based removal as FeedQueue.Clean.
		if ( b == null)
			return;
		
		synchronized (ReadFeedsToNotify) {
		int j = 0;
		while (j < ReadFeedsToNotify.size())
		{
			try{	
		    	if(ReadFeedsToNotify.get(j) == b)
		    	{
		    		ReadFeedsToNotify.remove(j);
		    		continue;
		    	}
		    	j++;
			} catch ( ArrayIndexOutOfBoundsException e) {
				//could be queue is empty.. no guard
			}
		}
		}
	}
	
	public boolean isEmpty ( )
	{
		return ReadFeedsToNotify.isEmpty();
	}
}

//---------------------------------------------
class ReadFeedNotifyThread extends Thread {
	private Object mPauseLock;
	private boolean mPaused;
	ReadFeedQueue mFeedQueue;
	
	public ReadFeedNotifyThread(ReadFeedQueue queue) {
		super();
		mFeedQueue = queue;

		mPauseLock = new Object();
		mPaused = false;
	}

	CountryFeed mChannel;
	MutableInt status;

	public void onPause() {
		synchronized (mPauseLock) {
			mPaused = true;
		}
	}

	public void onResume() {
		synchronized (mPauseLock) {
			mPaused = false;
			mPauseLock.notifyAll();
		}
	}

	@SuppressLint("NewApi")
	public void run() {
		while (true) {
			try {

				synchronized (mPauseLock) {
					while (mPaused) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}

				Bundle b;

				synchronized (mFeedQueue.ReadFeedsToNotify) {
					if (mFeedQueue.ReadFeedsToNotify.size() == 0)
						mFeedQueue.ReadFeedsToNotify.wait();
				}

				if (mFeedQueue.ReadFeedsToNotify.size() == 0)
				{
					//Do nothing
				}
				else // Notify the head of the queue, removed only once acknowledged
				{
					synchronized (mFeedQueue.ReadFeedsToNotify) {
						// peek leaves the Bundle queued until notifyReading returns a response; a
						// null response keeps it at the head, to be retried on the next pass.
						b = mFeedQueue.ReadFeedsToNotify.peek();
					}

					if(b == null)
						continue;
					
					String code = b.getString("code");
					String title = b.getString("title");
					String url = b.getString("link");
					String cat = b.getString("category");
					String desc = b.getString("description");

					// mFeedManager belongs to the enclosing service, so initService must have run
					// before the first Bundle is reported.
					JSONObject resp = mFeedManager.notifyReading(code, cat,
							title, url, desc);

					if (resp != null) {
						synchronized (mFeedQueue.ReadFeedsToNotify) {
							mFeedQueue.ReadFeedsToNotify.remove(b);
						}
					}
				}
				
				Thread.sleep(300000);//Every 5 minutes
				
				if (Thread.interrupted()) {
					break;
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}



}
//---------------------------------------------	

	private boolean isAllQueueEmpty()
	{
		// True only when none of the three reader queues holds a Bundle.
		return (feedsQueue.isEmpty() && feedsQueue2.isEmpty() && feedsQueue3.isEmpty());	
	}
	
    //--------------------------------------
	private class UpdateNotifierAsync extends AsyncTask<String, Integer, Integer>
    {   
        /**
         * Set in doInBackground and read in onPostExecute; stays null when no image could be
         * loaded.
         */
        Bitmap feedBitmap;
        HashMap<String, String> mEntry;
        ImageLoader mImageLoader;
        
        public UpdateNotifierAsync(HashMap<String, String> entry)
        {
        	mEntry = entry;
            mImageLoader = new ImageLoader( myContext );
                                   
            // Images are loaded unscaled for the notification.
            mImageLoader.setScaleImages(false);
        }

        protected Integer doInBackground(String... params) 
        {
        	if (mEntry != null) {
				String link  = mEntry.get("link");
				String image = mEntry.get("image");
				String title = mEntry.get("title");
				
				String url_hash = Utils.getSHA1(link);
				      // The image URL's hash is used when an image URL exists; otherwise the
				      // link's hash is used.
				      url_hash  =  (image != null && !image.equals(""))?  Utils.getSHA1(image) : url_hash;
				
				feedBitmap = mImageLoader.getBitmapFromArticle(link, image, url_hash, title, 240, 240);
				
	            if( feedBitmap != null)
	            	mImageLoader.addCacheBitmap(feedBitmap, Utils.getSHA1(link));	
			}
            return null;
        }

        protected void onPostExecute(Integer result) 
        {
        	if(mEntry != null)
            {
                String name = mEntry.get("name");
                String category = mEntry.get("category");
                String code = mEntry.get("code");
                String country_name = mEntry.get("country_name");
                String position = mEntry.get("position");
                // position was written by SingleFeedReaderAsync as a decimal string; a missing
                // value makes parseInt throw NumberFormatException.
                int pos = Integer.parseInt( position );
                
		    	Settings.getInstance(myContext);
		    	Settings.setMainActivityClass(FeedActivity.class);
		    	
                Utils.sendStatusBarNotification(myContext, code, country_name, category, name, pos , mEntry, feedBitmap);
                
                  //update feed ads list
				 if(FeedProcessingService.getInstance() != null)
					 FeedProcessingService.getInstance().doWork();	
            }
        }
    }
	//--------------------------------------    
	//--------------------------------------
	private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer>
	{	       
	    /**
	     * Per-channel inputs; mCode here hides the service's field of the same name.
	     */
	    String mUrl=null, mName=null, mCode=null, mHash=null, mCategory = null;
	    
	    /**
	     * Index of the chosen entry in the reversed list, also stored in that entry as position.
	     */
	    int mPosition = 0;
	    /**
	     * First new entry of this channel chosen for a notification, null until one is found;
	     * onPostExecute overwrites it with the batch's random pick.
	     */
	    HashMap<String, String> notification_entry = null;
	    boolean feed_added = false;
	    
	    FeedReader mFeedReader;
	    MutableInt status;
	    CountryFeed mChannel;
	    ArrayList<HashMap<String, String>> articles = null;
	    public SingleFeedReaderAsync(String code, String cat, String url, String name, String hash) 
	    {  	
	    	mCode = code;
	    	mCategory = cat;
	    	mUrl  = url;
	    	mName = name;
	    	mHash = hash;
	    	status = new MutableInt(0);
	    	// Each task creates its own FeedReader instead of using the service's.
	    	mFeedReader = new FeedReader(myContext);
			mChannel =  new CountryFeed(mCode, mCategory);
			             mChannel.setUrl(mUrl);
			             mChannel.setName(mName);
	    }
	    
	        protected Integer doInBackground(String... str) 
	        {
	        	// Returns 0 on every path; the outcome is carried by feed_added and
	        	// notifSelection.
	        	if( mUrl == null)
	        		return 0;
	        	
	            articles = (ArrayList) mFeedReader.read(mUrl, mName, null, mHash, status);
	            if( articles != null && !articles.isEmpty() )
	            {
	            	// Serializes the read-compare-store step across parallel tasks, which also
	            	// keeps additions to the shared notifSelection ArrayList from overlapping.
	            	synchronized (FeedUpdateService.this)
	            	{
		            	FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);
					
						if( db_articles == null || db_articles.isEmpty())
						{
							// A channel with nothing stored yet gets the whole list and yields no
							// notification candidate.
							mSettings.pushFeedGroup(mCode, mCategory, mName, articles);	
							feed_added = true;
						}
						else
						{
							mPosition = 0;
							Collections.reverse(articles);
							for(HashMap<String, String> entry : articles)
							{
								if(! db_articles.contains(entry) )
								{
									// Only the first new entry, and only in a whitelisted
									// category, becomes a candidate; it is tagged with the fields
									// the notification needs.
									if (notification_entry == null && Config.NOTIF_FEED_WHITELIST.contains(mCategory)) {
										notification_entry = entry;
										
										// With read articles a, b, c the walk order is c, b, a, so
										// picking b gives position 1.
										mPosition = articles.indexOf(entry);
										entry.put("position", "" + mPosition); 
										entry.put("category", mCategory);
										entry.put("code", mCode);
										entry.put("country_name", mCountryName);
										entry.put("name", mName);
										notifSelection.add(notification_entry);
										
										
										Log.d(TAG, "notifSelection feed:" + entry);
									}
									
									db_articles.add(entry);
									
									boolean stored = ( mSettings.pushSingleFeed(mCode, mCategory, mName, entry) != 0 ) ?  true : false;
									
									feed_added = feed_added || stored;
								}
							}
						}
					}
	            	
	            	if(feed_added)
	            	{
						// Only when something was stored is the initial-run flag cleared and the
						// channel's last update stamped.
						mSettings.saveInitialRun(mCategory, false);
						
						Date update = new Date();
			            mSettings.setChannelLastUpdate(mChannel, update);
	            	}
	            }
	            
	            return 0;
	        }

	        protected void onPostExecute(Integer result) 
	        {
	        	// Runs on the main thread for each task; the task that brings the count to zero
	        	// handles the whole batch.
	        	int count = channelCount.decrementAndGet();
	            if( count == 0 )//Last feed loaded send notification
	            {
	            	// With a non-null list, this is true exactly when the list holds at least one
	            	// candidate.
	            	if( (notifSelection != null) == !notifSelection.isEmpty()) // check that we have at least one item to notify
	            	{
	            		//ensure widget offset starts above to read 'THE NEW' news as the first news 
	            		mSettings.setFeedWidgetOffset4x2(0);
	            		
	            		//Randomly select notification in category white list
	            		int ncSize = notifSelection.size();
	            		Random rand = new Random();
	            		int  n = 0;
	            		// nextInt(ncSize) returns 0 to ncSize-1, so 3 candidates give index 0, 1
	            		// or 2; a single candidate uses index 0 directly.
	            		if (ncSize > 1)
	            			n = rand.nextInt(ncSize);
	            		
	            		notification_entry = notifSelection.get(n);
	            		//-
	            		if (mSettings.shouldShowUpdateNotification()) {
	            			Log.d(TAG, "onPostExecute notify: " + notification_entry.toString());
	            			// Loads the image in the background and posts the notification
	            			// afterwards.
	            			UpdateNotifierAsync una = new UpdateNotifierAsync(notification_entry);
	            			una.execute();
	            		}
	            		
	            		Handler currentHandler = Settings.getMainHandler();
	        			if(currentHandler != null) {
	        				Message msg = currentHandler.obtainMessage();
	        				Bundle b = new Bundle();
	        				// The channel list refresh is sent whether or not the notification was
	        				// shown.
	        				b.putInt("MSG_ID", Messages.MSG_REFRESH_CHANNELS);
	        				msg.setData(b);
	        				currentHandler.sendMessage(msg);
	        			}
	            		
	        			 
	            	}
	            	else{
	            		// Logs this task's own candidate, which may be null.
	            		Log.d(TAG, "onPostExecute notify nothing: " + notification_entry);
	            	}
	            }
        }
	}
	//--------------------------------------
}
