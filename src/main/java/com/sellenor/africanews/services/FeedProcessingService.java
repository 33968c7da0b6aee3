/*
 * Finds related news items for the last selected country and stores each related pair through
 * MyRelatedfeedDao. Every start request calls initService, which loads settings and the two DAOs
 * and calls doWork when the settings mark processing as pending. doWork runs on an AsyncTask,
 * guarded by the static isProcessing flag, and passes up to 30 feeds each from the news and sport
 * categories to processFeedList. processFeedList pairs each feed with recent feeds of the same
 * code and category, and sequencesMatching decides each pair with word bags scored by compareBags
 * and the Jaro metric.
 */
package com.sellenor.africanews.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.africanews.models.MyFeedDao;
import com.sellenor.africanews.models.MyRelatedfeedDao;
import com.sellenor.afriquelive.models.Relatedfeeds;
import com.sellenor.africanews.viewutils.FeedBoardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;

import uk.ac.shef.wit.simmetrics.similaritymetrics.InterfaceStringMetric;
import uk.ac.shef.wit.simmetrics.similaritymetrics.Jaro;

public class FeedProcessingService extends Service {
	public class MyBinder extends Binder {
		FeedProcessingService getService() {
			return FeedProcessingService.this;
		}
	}
	
	private static final String TAG = FeedProcessingService.class.getName();
	private final IBinder mBinder = new MyBinder();
	FeedBoardUtils mBoadUtils;
	ArrayList<HashMap<String, String>> notifSelection;
	Context myContext;
	
	MyFeedDao mFeedDao;
	MyRelatedfeedDao mRelatedfeedsDao;
	
	Settings mSettings = null;
	
	String mCode = null;
	String mCountryName = null;
	
	boolean notificationSend = false;
	
	static FeedProcessingService mInstance = null; 
	/**
	 * Shared by all instances; doInBackground claims it with compareAndSet so only one processing
	 * run proceeds at a time.
	 */
	static AtomicBoolean isProcessing = new AtomicBoolean(false);
	
	/**
	 * A word pair matches when its Jaro score exceeds 0.7133, multi-word phrases match when
	 * compareBags reaches 0.812, and two one-word phrases match at a Jaro score of at least 0.8.
	 */
	private static final double JARO_WORD_MIN_MATCH_FACTOR = 0.7133;
	private static final double BAG_MIN_MATCH_FACTOR = 0.812;
	private static final double JARO_SINGLE_WORD_PHRASE_MIN_MATCH_FACTOR = 0.8;
	private final InterfaceStringMetric jaroMetric = new Jaro();

	double mIndex = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand and so initService again.
		initService(this);
		return Service.START_STICKY;

	}

	public static FeedProcessingService getInstance() {
		return mInstance;
	}

	public void initService(Context ctxt) {

		this.myContext = ctxt;
		
		mSettings = new Settings(myContext);
		mInstance = this;
		
		mCode = mSettings.getLastSelectedCountry();
		mCountryName = mSettings.getLastSelectedCountryName();
		
		mFeedDao = new MyFeedDao(myContext);
		mRelatedfeedsDao = new MyRelatedfeedDao(myContext);
		
		// doWork sets this flag for the whole run, so a run cut off before finishing is started
		// again the next time the service initialises.
		if (mSettings.isFeedProsessingPending()) {
			doWork();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	
	/**
	 * Reverses the caller's list in place. Titles are compared first; descriptions are compared
	 * only when the titles don't match, and each match inserts one Relatedfeeds row.
	 */
	private void processFeedList(List<Feed> feeds) {
		if (feeds == null || feeds.isEmpty()) {
			return;
		}
		//reverse order for feeds to process older items first
		Collections.reverse(feeds);
		
		for (Feed f : feeds) {
			long feed_id = f.getId();
			
			String cat = f.getCategory();
			String code = f.getCode();
			
			String title = f.getTitle();
			String desc = f.getDescription();
			
			Feed req_feed = new Feed();
			req_feed.setCode(code);
			req_feed.setCategory(cat);
			
			// Ids already related to f are skipped below, so a pair found on an earlier run is not
			// inserted again.
			List<Long> RelatedFeedsIds = mRelatedfeedsDao.getRelatedIds(f);
			List<Feed> feed_samples = mFeedDao.getListDESC(req_feed, 80);
			//reverse order for feeds to process older items first
			Collections.reverse(feed_samples);
			
			for (Feed fs : feed_samples) {
				if (fs.getId() == feed_id) {
					continue;
				}
				if (RelatedFeedsIds.contains(fs.getId())) {
					continue;
				}
				if (title == null || title.equals("")) {
					continue;
				}
				if (fs.getTitle() == null || fs.getTitle().equals("")) {
					continue;
				}
				if (fs.getDescription() == null || fs.getDescription().equals("")) {
					continue;
				}
				String s1 = desc == null ? null : desc.toLowerCase();
				String s2 = fs.getDescription().toLowerCase();
				
				String s11 = title.toLowerCase();
				String s12 = fs.getTitle().toLowerCase();
				
				if (s1 == null || s1.equals("") || s2 == null || s2.equals("")) {
					continue;
				}
				
				boolean match = sequencesMatching(s11, s12);
				
				if (!match) {
					// Descriptions may hold HTML, so Jsoup keeps only their text before comparing;
					// titles are compared unparsed.
					s1 = Jsoup.parse(s1).text();
					s2 = Jsoup.parse(s2).text();
					
					match = sequencesMatching(s1, s2);
				} 

				if (match) {
					Relatedfeeds rf = new Relatedfeeds();
					rf.setFeed_id(feed_id);
					rf.setRelated_id(fs.getId());
					
					mRelatedfeedsDao.insert(rf);
				}
			}
		}
	}
	
	
	/**
	 * Keeps only ASCII letters, digits and whitespace, so accented letters are dropped, then
	 * splits on runs of whitespace. Two one-word phrases go straight to Jaro; otherwise the bag
	 * with fewer words goes first into compareBags, and phrase2 goes first when the counts are
	 * equal.
	 */
	public boolean sequencesMatching(String phrase1, String phrase2) {
		String phrase1LowerCase = removeNonAlphanumeric(phrase1).toLowerCase();
		String phrase2LowerCase = removeNonAlphanumeric(phrase2).toLowerCase();
		
		//get words - sequences separated by space(s) - into lists
		List<String> phrase1Bag = new ArrayList<String>(Arrays.asList(phrase1LowerCase.split("\\s+")));
		List<String> phrase2Bag = new ArrayList<String>(Arrays.asList(phrase2LowerCase.split("\\s+")));
		
		//if a sequence is single-word long phrase use jaro
		if (phrase1Bag.size() == 1 && phrase2Bag.size() == 1) {
			return jaroMetric(phrase1LowerCase, phrase2LowerCase) >= JARO_SINGLE_WORD_PHRASE_MIN_MATCH_FACTOR; 
		}
		
		boolean isLTRight = false;

		
		//pick the shorter bag as the first argument of compareBags
		if (phrase1Bag.size() < phrase2Bag.size()) {
			//phrase1 is the short bag
			isLTRight = true;
			
		} else if (phrase1Bag.size() > phrase2Bag.size()){
			
			//phrase2 is the short bag
			isLTRight = false;
			
		} else {
			//if both bags have an equal number of words
			isLTRight = false;
			
		}
		
		if (isLTRight) {
			//phrase1 is the short bag
			double phrase1score = compareBags(phrase1Bag, phrase2Bag);

			return phrase1score >= BAG_MIN_MATCH_FACTOR;
			
		} else {
			//phrase2 is the short bag
			double phrase2score = compareBags(phrase2Bag, phrase1Bag);
			
			return phrase2score >= BAG_MIN_MATCH_FACTOR;
		}
	}
	
	
	
	
	/**
	 * Returns a likeness factor between 0 and 1 with 1 meaning that all words match
	 * @param bagA
	 * @param bagB
	 * note: call this method with bagA size always less than or equal to bagB size
	 */
	private double compareBags(List<String> bagA, List<String> bagB) {
		if (bagA.size() > bagB.size()) {
			throw new IllegalArgumentException("bagA size must be less than bagB size for algorithm to work!");
		}
		
		// The score is matched characters over all characters of both bags, with the total counted
		// before any removal, so it lies between 0 and 1. Example: bagA [rain, falls] and bagB
		// [rain, falls, today] give a total of 4+5+4+5+5 = 23 and a matched count of 8+10 = 18, so
		// 18/23 ≈ 0.78, below 0.812.
		double matchedLength = 0.0;
		double overalLength = 0.0;
		
		for (String word : bagA) {
			overalLength += word.length();
		}
		for (String word : bagB) {
			overalLength += word.length();
		}
		// Takes the first bagB word above the threshold, not the best one, and removes it from the
		// caller's list so each bagB word pairs at most once; break ends the scan right after
		// removal.
		for (String a_word : bagA) {
			for (int it_b = 0; it_b < bagB.size(); it_b++) {	
				String b_word = bagB.get(it_b);
				
				mIndex = jaroMetric(a_word, b_word);
				
				//delete word if found a suitable match
				if (mIndex > JARO_WORD_MIN_MATCH_FACTOR) {
					bagB.remove(it_b);
					matchedLength += (a_word.length() + b_word.length());
					break;
				}
			}
		}
		
		return matchedLength / overalLength;
	}
	
	
	private double jaroMetric(String word1, String word2) {
		return jaroMetric.getSimilarity(word1, word2);
	}

	
	
	private String removeNonAlphanumeric(String str) {
		return str.replaceAll("[^a-zA-Z0-9\\s]", "");
	}
	
	
	@SuppressLint("NewApi")
	public void doWork() {
		AsyncTask<String, Integer, Integer> task =  new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				
				// Returns early when no country code is set or another run already holds the flag;
				// compareAndSet claims it atomically.
				if (mCode == null || mCode.isEmpty() || !isProcessing.compareAndSet(false, true)) {
					return null;
				}
				isProcessing.set(true);
				mSettings.setFeedProsessingPending(true);
				
				Feed req_feed = new Feed();
				req_feed.setCode(mCode);
				req_feed.setCategory("news");
				
				
				List<Feed> feedList = mFeedDao.getListDESC(req_feed, 30);
				
				processFeedList(feedList);
				
				req_feed.setCategory("sport");
				List<Feed> feedList_other = mFeedDao.getListDESC(req_feed, 30);
				processFeedList(feedList_other);
				
				isProcessing.set(false);
				mSettings.setFeedProsessingPending(false);
				
				return null;
			}
		};
		
		// From Honeycomb on, execute runs AsyncTasks one after another, so the thread pool
		// executor is used to avoid queuing behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		} else {
			task.execute();
		}
	}

}
