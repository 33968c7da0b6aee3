/*
 * Fetches news articles, radio and TV station lists and trending topics for the country selected
 * in Settings, stores them through Settings and the DAOs, and tells the UI through main-thread
 * Handler messages and EventBus events. Work comes in through socket events, queueStationCode,
 * queueFeedIdList, queueFeed and the static doUpdate, and each path hands it to a worker thread.
 * Each worker blocks in wait() on its queue's list until the enqueuing method calls notifyAll, and
 * is started by the first enqueue call that finds it still in state NEW. A station update turns
 * each active category's feed ids into feed-id batches, and FeedIdsReaderThread downloads, stores
 * and announces them. Static state is shared with the static update path and the AsyncTasks: the
 * running instance, the update and skip flags, the station caches and the notification candidates.
 * initService must run before the queues are used, because it creates the readers, DAOs and
 * Settings those paths read.
 */
package com.sellenor.afriquelive.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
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

import androidx.core.app.NotificationCompat;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup happens in two steps: onCreate builds the worker threads and the socket, and every
 * onStartCommand calls initService. initService reloads Settings-derived state, recreates the
 * static caches and schedules a delayed update.
 */
public class FeedUpdateService extends Service {

    private static final String TAG = FeedUpdateService.class.getName();
    /**
     * Radio station lists per country code, filled by StationsThread.updateStations. onDestroy
     * sets this to null, and getInstance or updateStations create a new map.
     */
    public static HashMap<String, List<HashMap<String, String>>> StationCache = new HashMap<>();
    /**
     * TV station lists per country code, filled the same way as StationCache but only cleared, not
     * nulled, by onDestroy.
     */
    public static HashMap<String, List<HashMap<String, String>>> TVCache = new HashMap<>();
    /**
     * Reset to zero by onCreate and at the start of every doUpdate run.
     */
    static AtomicInteger channelTotalCount = new AtomicInteger(0);
    /**
     * When true, FeedIdReaderAsync.onPostExecute returns before choosing a notification. doUpdate
     * overwrites it at the start of every run.
     */
    static AtomicBoolean mSkipNotification = new AtomicBoolean(false);
    static AtomicBoolean mUpdateRunning = new AtomicBoolean(false);
    /**
     * Number of articles fetched by the current doUpdate run. It is reset when a run finds
     * channels and again when its task finishes.
     */
    static AtomicInteger mReadFeedCount = new AtomicInteger(0);
    /**
     * Static copies set by initService, so the static update path and the AsyncTasks can reach
     * Settings and a Context without a service instance.
     */
    static Context myContext;
    static Settings mSettings;
    /**
     * Notification candidates added by FeedIdReaderAsync. Only initService replaces it with a new
     * list, so candidates from earlier runs stay selectable until then.
     */
    static ArrayList<Map<String, String>> notifSelection;
    static FeedUpdateService mInstance;
    String mCode = null;
    String mCountryName = null;
    NotificationCompat.Builder mBuilderUpdate;
    NotificationManager mUpdateNotificationManager;
    AtomicInteger channelCount;
    MyChannelsDao channelDao;
    FeedManager mFeedManager;
    MyStationDao stationDao;
    StationsThread stationsReaderThread;
    FeedReaderThread feedReaderThread;
    ImageSeekerThread mImageSeekerThread;
    ReadFeedNotifyThread mReadFeedNotifyThread;
    MyCountryFeedDao myCountryFeedDao;
    List<String> mSeekUrlList;
    TopicNotifyThread mTopicNotifyThread;
    boolean notificationSend = false;
    List<HashMap<String, String>> mRadios = new LinkedList<>();
    List<HashMap<String, String>> mTVs = new LinkedList<>();
    /**
     * Page size passed to MyStationDao.updateFromServer for both the TV and the radio list.
     */
    int itemsPerPage = 90;
    AtomicBoolean mAsForegroundService = new AtomicBoolean(false);
    /**
     * New-article count per category. FeedReaderThread adds to it, while FeedIdsReaderThread
     * replaces the whole map with each batch's result, so the two readers share this map.
     */
    private Map<String, Integer> mFeedCounteMap = new HashMap<>();
    /**
     * Per-category queues, keyed by the category plus "_even" or "_odd" and created by
     * getReaderQueue.
     */
    private Map<String, FeedQueue> mFeedQueueMap = new HashMap<>();
    private Map<String, FeedIdsQueue> mFeedIdsQueueMap = new HashMap<>();
    private Map<String, FeedReaderThread> mFeedReaderTheadMap = new HashMap<>();
    private Map<String, FeedIdsReaderThread> mFeedIdsReaderTheadMap = new HashMap<>();
    /**
     * Last parity counter value handed out to each category by getReaderQueue.
     */
    private Map<String, Integer> mFeedQueueIndex;
    AtomicInteger mQueueIndex = new AtomicInteger(1);
    FeedQueue feedsQueue = new FeedQueue();
    CodesQueue stationQueue = new CodesQueue();
    ReadFeedQueue mReadFeedsQueue = new ReadFeedQueue();
    TopicQueue mTopicQueue = new TopicQueue();
    FeedReader mFeedReader = null;
    Socket mSocket;
    private final IBinder mBinder = new MyBinder();
    private Handler mHandler = new Handler();
    Gson gson = new Gson();

    /**
     * Counter shared by all categories in getReaderQueue. It starts at -1 so that a category's
     * first queue gets index 0 and the "_even" suffix.
     */
    AtomicInteger mCatIndex = new AtomicInteger(-1);
    FeedIdsQueue feedIdsQueue = new FeedIdsQueue();
    FeedIdsReaderThread readerThread;

    /**
     * The feed-id reader thread is only built here. The first queueFeedIdList call starts it.
     */
    public FeedUpdateService() {
        mFeedQueueIndex = new HashMap<>();
        readerThread = new FeedIdsReaderThread(feedIdsQueue, feedIdsQueue.getKey());

    }

    /**
     * Returns the running service, or null before onCreate and after onDestroy. The caches are
     * recreated here because onDestroy sets StationCache to null while static callers may still
     * read it.
     */
    public static FeedUpdateService getInstance() {
        if(StationCache == null) {
            StationCache = new HashMap<>();
        }
        if(TVCache == null) {
            TVCache = new HashMap<>();
        }
        return mInstance;
    }

    /**
     * Runs on every onStartCommand. It rebuilds the reader, FeedManager and DAOs from the given
     * Context and rereads the last selected country from Settings. mCode, set here, is what socket
     * events are compared against. It also discards both station caches and all notification
     * candidates, then schedules delayedStart.
     */
    public void initService(Context aContext) {

        myContext = aContext;
        mSettings = Settings.getInstance(myContext);
        mFeedReader = new FeedReader(myContext);
        mFeedManager = new FeedManager(myContext);
        channelDao = new MyChannelsDao(myContext);
        stationDao = new MyStationDao(myContext);
        myCountryFeedDao = new MyCountryFeedDao(myContext);
        channelCount = new AtomicInteger(0);
        this.mSeekUrlList = Collections.synchronizedList(new ArrayList<String>());
        mCode = mSettings.getLastSelectedCode();
        mCountryName = mSettings.getLastSelectedCountryName();
        notifSelection = new ArrayList<>();
        StationCache = new HashMap<>();
        TVCache = new HashMap<>();
        delayedStart();

    }

    /**
     * After 2.5 seconds, and only when no UI is running, runs a full update of every category for
     * the last selected country with notifications skipped, then stops the service. doUpdate
     * returns as soon as its AsyncTask is launched, so stopService is reached before the fetch has
     * finished.
     */
    private void delayedStart() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isAppRunning()) {
                    Log.d(TAG, "initService ");
                    doUpdate(mSettings.getLastSelectedCode(), "all", true);
                    stopService();
                }
            }
        }, 2500);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        startAsForegroundService();
        feedReaderThread = new FeedReaderThread(feedsQueue, "1");
        stationsReaderThread = new StationsThread(stationQueue);
        mReadFeedNotifyThread = new ReadFeedNotifyThread(mReadFeedsQueue);
        mTopicNotifyThread = new TopicNotifyThread(mTopicQueue);
        mImageSeekerThread = new ImageSeekerThread();
        channelTotalCount = new AtomicInteger(0);
        // EventBus refuses to register a class that has no @Subscribe method, which is why the
        // empty processEvent exists.
        EventBus.getDefault().register(this);
        mAsForegroundService.set(false);
        createWebSocketClient();
    }

    @Override
    public void onDestroy() {

        try {
            StationCache.clear();
        } catch (Exception ex) {}
        StationCache = null;

        try {
            if(TVCache != null) {
                TVCache.clear();
            }
        } catch (Exception ex) {}

        EventBus.getDefault().unregister(this);
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
        }
        feedReaderThread.interrupt();
        stationsReaderThread.interrupt();
        mReadFeedNotifyThread.interrupt();
        mTopicNotifyThread.interrupt();
        // ImageSeekerThread swallows interrupts during its sleep, so its loop only ends because
        // the finished flag is set before the interrupt.
        mImageSeekerThread.mFinished = true;
        mImageSeekerThread.interrupt();
        readerThread.interrupt();
        for (FeedReaderThread t : mFeedReaderTheadMap.values()) {
            t.interrupt();
        }

        // Clearing the instance makes getInstance return null to every caller after destruction.
        mInstance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        initService(this);

        String from = "";
        if (intent != null) {
            from = intent.getStringExtra("FROM");
            
        }
        createWebSocketClient();
        startAsForegroundService();
        return START_STICKY;
    }

    /**
     * Only on API 26 and later, and only while no UI is running, puts the service in the
     * foreground with the notification from createNotificationChannel. A failing startForeground
     * is swallowed, and the foreground flag is set to true anyway.
     */
    private void startAsForegroundService() {

        mUpdateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification notif = createNotificationChannel(mUpdateNotificationManager);

        if (android.os.Build.VERSION.SDK_INT >= 26 && !isAppRunning()) {
            try {
                startForeground(11001, notif);
            } catch (Exception ex) {
            }
            try {
                mAsForegroundService.set(true);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the progress bar and cancels every notification this app has posted. The update flag
     * is released only when both the builder and the manager exist. It then leaves the foreground
     * and stops the service.
     */
    public void stopService() {

        if(mBuilderUpdate != null) {
            mBuilderUpdate.setProgress(0, 0, false);
            if(mUpdateNotificationManager != null) {
                mUpdateNotificationManager.cancelAll();
                mUpdateRunning.set(false);
            }
        }
        stopMe();
    }

    /**
     * Channel ID must be unique for each notification channel
     */
    private Notification createNotificationChannel(NotificationManager manager) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            String id = "AfricaLive Service";
            String name = "AlicaLive";

            // The channel is deleted and recreated on every call, so it always ends up with low
            // importance, no sound and secret lock-screen visibility.
            manager.deleteNotificationChannel(id);

            NotificationChannel mChannel;

            mChannel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            manager.createNotificationChannel(mChannel);
        }

        // The builder is created on every API level and kept in mBuilderUpdate so stopService can
        // clear its progress bar. Its channel id must match the id created above for API 26 and
        // later.
        mBuilderUpdate = new NotificationCompat.Builder(this, "AfricaLive Service");
        mBuilderUpdate.setContentTitle(getString(R.string.news_sync))
                .setContentText("").setOngoing(false)
                .setProgress(0, 0, true)
                .setSmallIcon(R.mipmap.ic_notification_af)
                .setAutoCancel(true);

        return mBuilderUpdate.build();
    }

    /**
     * The UI counts as running when the FragmentsController singleton exists.
     */
    boolean isAppRunning() {
        return FragmentsController.getInstance() != null;
    }

    /**
     * stopForeground(true) also removes the foreground notification before the service stops
     * itself.
     */
    public void stopMe() {

        stopForeground(true);
        this.stopSelf();
    }

    /**
     * Instance shortcut to the static doUpdate, with the service itself as the Context.
     */
    public void doUpdate(String code, String category, boolean skipNotification) {

        doUpdate(this, code, category, skipNotification);
    }
    
    /**
     * Only one update runs at a time. The flag is set here and cleared in
     * FeedIdReaderAsync.onPostExecute, by stopService, or here when there was nothing to read. A
     * call made meanwhile is dropped, not queued.
     */
    public static void doUpdate(Context context, String code, String category, boolean skipNotification) {

        if(mUpdateRunning.get()) {
            return;
        }
        mUpdateRunning.set(true);
        mSkipNotification.set(skipNotification);
        channelTotalCount.set(0);

        if (launchFeedLecture(context, code, category) == 0) mUpdateRunning.set(false);
    }

    @SuppressLint("NewApi")
    public static int launchFeedLecture(Context context, String code, String category) {

        if(code == null || code.equals("")) {
            return 0;
        }

        ArrayList<HashMap<String, Object>> lst = Settings.getInstance(context).getFeedChannels(code, category);

        if (lst == null) {
            return 0;
        }

        int count = lst.size();

        if (!lst.isEmpty()) {
            // Reset before the task adds the number of articles it fetches.
            mReadFeedCount.set(0);
            List<String> feed_ids = new ArrayList();
            for (HashMap<String, Object> feed : lst) {
                feed_ids.add((String)feed.get("feed_id"));
            }
            FeedIdReaderAsync readFutur = new FeedIdReaderAsync(context, feed_ids, code, category, 0);
            // executeOnExecutor runs the task on the shared thread pool instead of the serial
            // default executor; the method only exists from Honeycomb on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                readFutur.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                readFutur.execute();
            }
        }

        return count;
    }

    /**
     * Posts event 503 on EventBus with the category and the unviewed count. The main Handler is
     * only checked for null, so nothing is posted while Settings has no main handler.
     */
    static void reloadArticles(final Context context, String category, int totalUnviewed) {

        Settings.getInstance(context);
        Handler uiHandler = Settings.getMainHandler();

        if (uiHandler == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", 503);
        bundle.putString("category", category);
        bundle.putInt("count", totalUnviewed);
        postEvent(503, bundle);
    }

    /**
     * Sends message 309 to the radio fragment's handler when that fragment exists, and otherwise
     * to the main handler from Settings.
     */
    void reloadTVStationList() {
        Handler msgHandler = Settings.getMainHandler();

        if (RadioFragment.instance != null) {
            msgHandler = RadioFragment.instance.getMessageHandler();
        }

        if (msgHandler != null) {
            Message m = msgHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("MSG_ID", 309);
            m.setData(bundle);
            msgHandler.sendMessage(m);
        }
    }

    /**
     * Posts event 306 through FragmentsController and also sends message 311 to that controller's
     * own handler. With no FragmentsController instance, nothing is sent.
     */
    void reloadStationList() {

        Handler uiHandler = Settings.getMainHandler();

        if (FragmentsController.getInstance() != null) {
            FragmentsController.getInstance().postEvent(306);
        }

        if (FragmentsController.getInstance() != null) {
            Handler msgHandler = FragmentsController.getInstance().getMsgHandler();

            if (msgHandler != null) {
                Message m = msgHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("MSG_ID", 311);
                m.setData(bundle);
                msgHandler.sendMessage(m);
            }
        }
    }

    /**
     * Chooses the handler the same way as reloadTVStationList, with message 308.
     */
    void showEmptyStationList() {

        Handler msgHandler = Settings.getMainHandler();
        if (RadioFragment.instance != null) {
            msgHandler = RadioFragment.instance.getMessageHandler();
        }

        if (msgHandler != null) {
            Message m = msgHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("MSG_ID", 308);
            m.setData(bundle);
            msgHandler.sendMessage(m);
        }
    }

    /**
     * Sends message 515 with the category, or with no category when it is null. With a delay of 0
     * or less the message goes to the front of the queue, so it is handled before messages already
     * waiting there, such as an earlier show request.
     */
    private static void hideFeedLoadingProgressBar(Context context, String category, int delay) {

        Settings.getInstance(context);
        Handler uiHandler = Settings.getMainHandler();

        if (uiHandler == null) {
            return;
        }
        Message msg = uiHandler.obtainMessage(515);

        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", 515);
        if (category != null)
            bundle.putString("category", category);
        msg.setData(bundle);
        if (delay > 0) {
            uiHandler.sendMessageDelayed(msg, delay);
        } else {
            uiHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Sends message 518 only when both the main handler and the category exist, so a null category
     * shows nothing.
     */
    private void showFeedLoadingProgressBar(String category) {

        Handler uiHandler = Settings.getMainHandler();

        if (uiHandler == null)
            return;

        if(category == null) {
            return;
        }

        Message m = uiHandler.obtainMessage();

        Bundle bundle = new Bundle();
        bundle.putInt("MSG_ID", 518);
        if (category != null)
            bundle.putString("category", category);
        m.setData(bundle);
        uiHandler.sendMessage(m);
    }

    /**
     * Under the list's lock, removes this same Bundle instance if it is already queued, appends it
     * and wakes ReadFeedNotifyThread. Clean compares references, so a different Bundle with equal
     * contents is queued a second time.
     */
    public void queueReadFeed(Bundle bundle) {

        synchronized (mReadFeedsQueue.ReadFeedsToNotify) {
            mReadFeedsQueue.Clean(bundle);
            mReadFeedsQueue.ReadFeedsToNotify.add(bundle);
            try {
                mReadFeedsQueue.ReadFeedsToNotify.notifyAll();
            } catch(Exception ex) { }
        }

        // The thread is started only while it is still NEW, because starting a Thread twice throws
        // IllegalThreadStateException.
        if (mReadFeedNotifyThread.getState() == Thread.State.NEW && !mReadFeedNotifyThread.isAlive()) {
            mReadFeedNotifyThread.start();
        }
    }

    /**
     * Same pattern as queueReadFeed for topic bundles, waking TopicNotifyThread. Here Clean runs
     * before the lock is taken.
     */
    public void queueTopic(Bundle bundle) {

        mTopicQueue.Clean(bundle);
        synchronized (mTopicQueue.TopicList) {
            mTopicQueue.TopicList.add(bundle);
            try {
                mTopicQueue.TopicList.notifyAll();
            } catch(Exception ex) { }
        }

        if (mTopicNotifyThread.getState() == Thread.State.NEW && !mTopicNotifyThread.isAlive()) {
            mTopicNotifyThread.start();
        }
    }

    /**
     * Starts the seeker the first time it is called. Later calls only resume it when it is paused.
     * Resuming releases a wait in doWait, but a seeker already inside its 30-minute sleep keeps
     * sleeping until that ends. Any exception is swallowed.
     */
    public void startImageSeeker() {

        try {
            if (mImageSeekerThread.getState() == Thread.State.NEW) {
                if(!mImageSeekerThread.isAlive())
                    mImageSeekerThread.start();
            } else if (mImageSeekerThread.isPaused()) {
                mImageSeekerThread.onResume();
            }
        } catch(Exception ex) { }
    }

    /**
     * Only sets the pause flag. The seeker notices it between articles or at the top of its loop.
     */
    public void suspendImageSeeker() {

        if(mImageSeekerThread.isAlive()) {
            mImageSeekerThread.onPause();
        }
    }

    /**
     * A code that is already waiting in the queue is not added again. A code that has already been
     * taken out and is being processed can be queued once more.
     */
    public void queueStationCode(String aCode) {

        synchronized (stationQueue.codesToLoad) {
            if (stationQueue.codesToLoad.contains(aCode)) {
                return;
            }
            stationQueue.codesToLoad.add(aCode);
            stationQueue.codesToLoad.notifyAll();
        }

        if (stationsReaderThread.getState() == Thread.State.NEW && !stationsReaderThread.isAlive()) {
            stationsReaderThread.start();
        }
    }

    /**
     * One FeedReaderThread per queue key, created on first request and kept in
     * mFeedReaderTheadMap, so every bundle of a queue goes to the same thread.
     */
    private FeedReaderThread getReaderFeed(String cat, FeedQueue queue) {

        FeedReaderThread readerFeedThread = mFeedReaderTheadMap.get(queue.getKey());

        if(readerFeedThread == null) {
            readerFeedThread = new FeedReaderThread(queue, queue.getKey());
            mFeedReaderTheadMap.put(queue.getKey(), readerFeedThread);
        }

        return readerFeedThread;
    }

    /**
     * Alternates each category between an "_even" and an "_odd" queue. The category's stored index
     * is loaded into the shared counter, incremented and stored back. A category seen for the
     * first time continues from whatever the counter last held. Starting from -1: "news" gets 0
     * and "news_even", "news" again gets 1 and "news_odd", then a new "sport" gets 2 and
     * "sport_even".
     */
    private FeedQueue getReaderQueue(String aKey) {

        if(mFeedQueueIndex.containsKey(aKey)) {
            mCatIndex.set(mFeedQueueIndex.get(aKey));
        }

        mCatIndex.incrementAndGet();
        mFeedQueueIndex.put(aKey, mCatIndex.get());

        String queueKey = "";

        if ((mCatIndex.get() % 2) == 0) {
            queueKey = aKey + "_even";
        } else {
            queueKey = aKey + "_odd";
        }

        FeedQueue mFeedCurrentQueue = mFeedQueueMap.get(queueKey);

        if (mFeedCurrentQueue == null) {
            mFeedCurrentQueue = new FeedQueue();
            mFeedQueueMap.put(queueKey, mFeedCurrentQueue);
            // A newly created queue also resets its category's count in mFeedCounteMap to 0, which
            // is the value FeedReaderThread adds to.
            mFeedCounteMap.put(aKey, 0);
            mFeedCurrentQueue.setKey(queueKey);
            mFeedCurrentQueue.setIndex(mCatIndex.get());
        }

        return mFeedCurrentQueue;
    }

    /**
     * Resets the notified and added counters of every queue. Queued bundles stay where they are.
     */
    private void resetAllQeueues() {

        try {
            synchronized (mFeedQueueMap) {
                for (String key : mFeedQueueMap.keySet()) {
                    mFeedQueueMap.get(key).resetNotified();
                    mFeedQueueMap.get(key).reset();
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * True when neither parity queue of the category holds bundles. A queue that was never created
     * counts as empty.
     */
    private boolean isAllQueueEmpty(String aKey) {


        FeedQueue mFeedCurrentQueue = mFeedQueueMap.get(aKey + "_even");
        if (mFeedCurrentQueue != null && !mFeedCurrentQueue.isEmpty()) {
            return false;
        }

        mFeedCurrentQueue = mFeedQueueMap.get(aKey + "_odd");
        if (mFeedCurrentQueue != null && !mFeedCurrentQueue.isEmpty())
            return false;

        return true;
    }

    public void queueFeedIdList(List<String> feeds, String code, String category) {

        queueFeedIdList(feeds, code, category, null, null);
    }

    /**
     * Wraps the ids, code, category, optional extras and optional limit in a map for
     * FeedIdsReaderThread, which uses "150" when no limit is given. The calling thread then sleeps
     * 800 ms before showing the category's progress bar. That delay blocks every caller, including
     * the socket listener and StationsThread.
     */
    public void queueFeedIdList(List<String> feeds, String code, String category, Bundle bundle, String limit) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("feedIds", feeds);
        map.put("code", code);
        map.put("cat", category);

        if(limit != null && !limit.equals("")) {
            map.put("limit", limit);
        }

        if(bundle != null) {
            map.put("bundle", bundle);
        }

        synchronized (feedIdsQueue) {
            feedIdsQueue.add(map);
            feedIdsQueue.notifyQueue();
        }

        try {
            if (readerThread.getState() == Thread.State.NEW && !readerThread.isAlive()) {
                readerThread.start();
            }
        } catch (IllegalThreadStateException ex) { }

        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        showFeedLoadingProgressBar(category);
    }

    /**
     * Routes a feed bundle by its "feed_category" to one of that category's two queues and to that
     * queue's reader thread. A bundle whose "feed_url" is already in the chosen queue is dropped.
     * The parity counter has advanced even then, so the next bundle goes to the other queue.
     */
    public void queueFeed(Bundle bundle) {

        if(bundle == null) {
            return;
        }

        String category = bundle.getString("feed_category");

        FeedQueue queue = getReaderQueue(category);

        if (queue == null) {
            return;
        }

        if (queue.contains(bundle)) {
            return;
        }

        FeedReaderThread readerFeedThread = getReaderFeed(category, queue);

        if (readerFeedThread == null) {
            return;
        }

        synchronized (queue) {
            queue.add(bundle);
            queue.notifyQueue();
        }

        try {
            if (readerFeedThread.getState() == Thread.State.NEW && !readerFeedThread.isAlive()) {
                readerFeedThread.start();
            }
        } catch (IllegalThreadStateException ex) { }

        showFeedLoadingProgressBar(category);
    }

    /**
     * Removes the listeners from any existing socket and disconnects it, then creates a new
     * socket, registers the listeners and connects. Socket.IO calls the listeners on its own event
     * thread, not on the main thread.
     */
    private void createWebSocketClient() {

        try {
            if (mSocket != null) {
                mSocket.off();
                mSocket.disconnect();
            }
            mSocket = IO.socket("https://api.example:3001");

            mSocket.on (Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }

            }).on("trendsEvent", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject updateEvent = (JSONObject) args[0];

                    String code = null;
                    JSONObject apiData = null;

                    try {
                        code = updateEvent.getString("code");
                    } catch (JSONException ex) { }
                    try {
                        apiData = updateEvent.getJSONObject("data");
                    } catch (JSONException ex) { }

                    // Trends are applied only for the country held in mCode. Before initService
                    // has run, mCode is null and no trends event matches.
                    if (code != null && code.equals(mCode)) {
                        if (apiData != null) { // If the trends concern the actual country code and are not empty we handle them

                            try {
                                String trends = apiData.getJSONObject("trends").toString();
                                handleTrends(trends, code);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }).on("feedUpdateEvent", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    JSONObject updateEvent;

                    try {
                        updateEvent = (JSONObject) args[0];
                    } catch (Exception ex) {
                        return;
                    }

                    String code = null;
                    int count = 0;
                    JSONObject apiData = null;

                    try {
                        code = updateEvent.getString("code");
                    } catch (JSONException ex) { }
                    try {
                        count = updateEvent.getInt("count");
                    } catch (JSONException ex) { }
                    try {
                        apiData = updateEvent.getJSONObject("data");
                    } catch (JSONException ex) { }

                    // Besides the current country, the codes "a00" and "NONE" are also accepted.
                    // Before initService has run, mSettings is null, so such events stop at the
                    // categories check below.
                    if (code != null && (code.equals(mCode) || code.equals("a00") || code.equals("NONE"))) {

                        if (count > 0) { // If the update concerns the actual country code and is not empty we handle the update by requesting the data to the server

                            ArrayList<String> categories = null;
                            if(mSettings != null) {
                                categories = mSettings.getCountryActiveCategories(mCode);
                            }

                            if(categories == null || categories.isEmpty()) {
                                return;
                            }

                            // These extras carry message id 303 and travel with the queued ids, so
                            // FeedIdsReaderThread can post them back once the batch is stored.
                            // "code" and "feed_code" hold the selected country; the sender's code
                            // is kept as "trend_country_code".
                            Bundle extras = new Bundle();
                            extras.putInt("MSG_ID", 303);
                            extras.putInt("count", count);
                            extras.putString("trend_country_code", code);
                            extras.putString("code", mSettings.getLastSelectedCode());
                            extras.putString("feed_code", mSettings.getLastSelectedCode());

                            JSONObject jstats = null;
                            String basefeeds_ids = null;

                            if(apiData != null) {
                                try {
                                    jstats = apiData.getJSONObject("categories_count");
                                } catch (JSONException e) { }
                                try {
                                    basefeeds_ids = apiData.getJSONArray("basefeeds").toString();
                                    extras.putString("basefeeds_ids", basefeeds_ids);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    extras.putString("basefeeds_names", apiData.getJSONObject("basefeed_names").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    String jTrends = apiData.getJSONObject("trends").toString();
                                    handleTrends(jTrends, code);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Each integer value in categories_count becomes an int extra
                                // named after its category key. Values of any other type are
                                // skipped.
                                if (jstats != null) {
                                    Iterator<String> iterator = jstats.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        try {
                                            if (jstats.get(key) instanceof Integer) {
                                                int nbUnread = (Integer) jstats.get(key);
                                                try {
                                                    extras.putInt(key, nbUnread);
                                                } catch (Exception ex) { }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // The basefeeds array, kept above as JSON text, is parsed back into a
                            // list with Gson and mapped through Settings to channel maps. Their
                            // "feed_id" values are queued under the category "AllCat" with a limit
                            // of 200.
                            List<String> fromIds = gson.fromJson(basefeeds_ids, List.class);

                            List<? extends HashMap> feeds = mSettings.getFeedChannelsFromIds(fromIds);

                            if(feeds == null || feeds.isEmpty()) {
                                return;
                            }

                            List<String> feedIds = new ArrayList();
                            for(HashMap feed : feeds) {
                                feedIds.add((String) feed.get("feed_id"));
                            }

                            queueFeedIdList(feedIds, code, "AllCat", extras, "200");
                        }
                    }
                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }

            });
            mSocket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the trends JSON and its country code in Settings, then posts event 314 with both from
     * a new thread. A null or empty string changes nothing.
     */
    public void handleTrends(final String trends_json, final String code) {

        if (trends_json == null || trends_json.equals("")) {
            return;
        }

        mSettings.setLastTrendsJson(trends_json);
        mSettings.setLastTrendsCodeJson(code);

        new Thread() {
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("MSG_ID", 314);
                bundle.putString("trends", trends_json);
                bundle.putString("code", code);

                postEvent(314, bundle);
            }
        }.start();
    }

    /**
     * Starts FeedTaggingService and also calls Utils.startFeedTaggingService with 3L. Any
     * exception from either call is swallowed.
     */
    public static void startFeedTaggingService(Context context) {

        try {
            Intent _service = new Intent(context, FeedTaggingService.class);
            context.startService(_service);
            Utils.startFeedTaggingService(context, 3L);
        } catch (Exception ex) { }
    }

    /**
     * Wraps the message id and bundle in a Messages object for EventBus subscribers. Any failure
     * while posting is swallowed.
     */
    public static void postEvent(int msgid) {

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("MSG_ID", msgid);
            bundle.putBundle("PAYLOAD", bundle);

            EventBus.getDefault().post(new Messages(msgid, bundle));
        } catch (Exception ex) { }
    }

    /**
     * Changes the caller's bundle in place: its "MSG_ID" is overwritten with msgid before posting.
     */
    public static void postEvent(int msgid, Bundle bundle) {

        try {
            bundle.putInt("MSG_ID", msgid);
            bundle.putBundle("PAYLOAD", bundle);

            EventBus.getDefault().post(new Messages(msgid, bundle));
        } catch (Exception ex) { }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages m) {

    }

    /**
     * Suppresses notifications only for the run in progress. The next doUpdate overwrites the flag
     * with its own argument.
     */
    public void skipNotification() {
        mSkipNotification.set(true);
    }

    /**
     * Takes country codes from queueStationCode one at a time and refreshes that country's feeds
     * and stations.
     */
    class StationsThread extends Thread {

        CodesQueue mCodeQueue;
        private Object mPauseLock;
        private boolean mPaused;
        int articles = 0;

        public StationsThread(CodesQueue queue) {
            super();
            mCodeQueue = queue;
            mPauseLock = new Object();
            mPaused = false;
        }

        public void run() {

            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // Waits only while the queue is empty, until queueStationCode's notifyAll
                    // wakes it. The size is checked again outside the lock, and a wake-up that
                    // finds the queue still empty sends the empty-station message.
                    synchronized (mCodeQueue.codesToLoad) {
                        if (mCodeQueue.codesToLoad.size() == 0) {
                            mCodeQueue.codesToLoad.wait();
                        }
                    }

                    if (mCodeQueue.codesToLoad.size() != 0) {
                        String code = null;
                        synchronized (mCodeQueue.codesToLoad) {
                            code = mCodeQueue.codesToLoad.remove();
                        }

                        // Codes other than the currently selected country are dropped, so only the
                        // latest selection gets processed. Nothing runs before Settings is
                        // available.
                        if(mSettings == null || code == null || (mSettings != null && code != null && !code.equals(mSettings.getLastSelectedCode()))) {
                            continue;
                        }
                        updateStations(code);
                        if (mCodeQueue.isEmpty()) {}
                    } else {
                        showEmptyStationList();
                    }

                    // Thread.interrupted clears the flag while checking it. An interrupt during
                    // wait() arrives instead as the InterruptedException that ends run.
                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Results of the last updateStations call, kept as fields of the thread.
         */
        HashMap<String, Object> media = null;
        ArrayList<HashMap<String, String>> remStations = null;
        List<CountryFeed> remChannel = null;
        ArrayList<HashMap<String, String>> remTvs = null;
        List<HashMap<String, String>> radios = null;
        List<HashMap<String, String>> tvs = null;

        /**
         * Adds the service's own feed to the feed list
         * @param feeds The feed list from the server
         * @param code The country code
         * @return The feed list with the added feed and updated if already added
         */
        private List<CountryFeed> addOrUpdateSellenorFeed(List<CountryFeed> feeds, String code) {
            // A null list is returned as null without adding anything. The URL check marks every
            // matching entry, not just the first.
            if (feeds != null) {
                boolean isSellenorAdded = false;
                for (CountryFeed feed : feeds) { // Looking in the list for our feed
                    if (feed.getFeedUrl() != null && feed.getFeedUrl().contains("api.example/feeds/get.rss")) { // if we found our feed
                        feed.setPosition(-1); // this feed must be the first, so we set his position to -1
                        isSellenorAdded = true;
                    }
                }

                if (!isSellenorAdded) { // If our feed is not added to the feed list
                    // The country part of the current locale is stored as the added feed's
                    // language.
                    String langCode = getResources().getConfiguration().locale.getCountry();
                    CountryFeed feed = new CountryFeed();
                    feed.setFeed_id(mSettings.getSpecialBasefeedId());
                    feed.setPosition(-1);
                    feed.setCategory("News");
                    feed.setWebsite("portal.example");
                    feed.setUrl("http://api.example/feeds/get.rss?country=" + code.toLowerCase());
                    feed.setFeedUrl("http://api.example/feeds/get.rss?country=" + code.toLowerCase());
                    feed.setLogo("http://portal.example/uploads/images/587df7a3074a3_file.png");
                    feed.setMetakey(0);
                    feed.setDescription(getString(R.string.feed_name));
                    feed.setSubscribers("8766666");
                    feed.setLanguage(langCode);
                    feed.setCode(code);
                    feed.setCountry(code);
                    feed.setName(getString(R.string.feed_name));

                    feeds.add(feed); // adding the new feed to the feed list
                }
            }

            return feeds;
        }

        /**
         * Fetches the country's media map ("radios", "feeds", "tvs") and the base feed channels
         * (arguments 0 and 60). It then updates feeds, TV stations and radio stations in that
         * order. Feeds go to MyCountryFeedDao, with one queueFeedIdList call, limit "150", per
         * active category that has feed ids. Both station lists are stored in their cache under
         * the code. A null media map shows the empty station list and returns before Settings
         * records the update time.
         */
        private void updateStations(String code) {

            if(mFeedManager == null) {
                return;
            }

            media = mFeedManager.getCountryMedia(code);
            BaseFeed baseFeeds = mFeedManager.getBaseFeedChannelsByCode(code,0,60);

            if (media == null) {
                showEmptyStationList();
                return;
            }

            mSettings.setLastUpdate();

            remStations = (ArrayList<HashMap<String, String>>) media.get("radios");
            remChannel = (List<CountryFeed>) media.get("feeds");
            remTvs = (ArrayList<HashMap<String, String>>) media.get("tvs");

            CountryFeed[] officialFeeds = null;

            if(baseFeeds != null) {
                officialFeeds = baseFeeds.getRSS().getCountryFeed();
            }

            List<Long> idsList = null;

            if (remChannel != null) {

                // Official base feeds are appended to the server's feed list before the own-feed
                // check, so one DAO update stores both sets.
                if(officialFeeds != null && officialFeeds.length > 0) {
                    for (CountryFeed feed : officialFeeds) {
                        remChannel.add(feed);
                    }
                }

                remChannel = addOrUpdateSellenorFeed(remChannel, code);

                // The returned ids matter only later: when they are null or empty, the radio list
                // is cached but the station list is not reloaded.
                idsList = myCountryFeedDao.updateFromServer(code, remChannel);

                ArrayList<String> categories = mSettings.getCountryActiveCategories(code);

                // Each category's queueFeedIdList call sleeps 800 ms. Five active categories with
                // feeds hold this thread for about four seconds before any station is handled.
                for(String category : categories) {
                    List<String> feeds = new ArrayList();
                    List<Long> feedIds = myCountryFeedDao.getCountryFeedIds(code, category);
                    if(feedIds != null && feedIds.size() > 0) {
                        for (Long feedId : feedIds) {
                            feeds.add("" + feedId);
                        }
                        queueFeedIdList(feeds, code, category, null, "150");
                    }
                }
            }

            if (TVCache == null) {
                TVCache = new HashMap<>();
            }

            // mTVs is cleared and then replaced by the cached list for this code, which may be
            // null. The server result below either refills that list in place or becomes the new
            // list.
            if(mTVs != null) {
                mTVs.clear();
                mTVs = TVCache.get(code);
            }

            tvs = null;
            if(remTvs != null) {
                stationDao.cleanDeadTVStations(code, remTvs);
                tvs = stationDao.updateFromServer(code, remTvs, itemsPerPage);
            }

            if (tvs != null) {
                if(mTVs != null) {
                    mTVs.clear();
                    mTVs.addAll(tvs);
                } else {
                    mTVs = tvs;
                }
                TVCache.put(code, mTVs);
                reloadTVStationList();
            }

            if (mRadios != null) {
                mRadios.clear();
            }

            try {
                mRadios = StationCache.get(code);
            } catch (Exception ex) { }

            // Radios are cleaned against the server list and updated, then reread from the DAO by
            // country. The reread list is the one that gets cached and shown.
            stationDao.cleanDeadRadioStations(code, remStations);
            radios = stationDao.updateFromServer(code, remStations, itemsPerPage);
            radios = stationDao.getByCountry(code);

            if (radios != null) {
                if(mRadios != null) {
                    mRadios.clear();
                    mRadios.addAll(radios);
                } else {
                    mRadios = radios;
                }
                if (StationCache == null) {
                    StationCache = new HashMap<>();
                }
                StationCache.put(code, mRadios);
                if(idsList != null && !idsList.isEmpty()) {
                    reloadStationList();
                }
            } else {
                showEmptyStationList();
            }
        }
    }

    /**
     * FIFO of country codes. Its list is also the lock and the wait object shared by
     * queueStationCode and StationsThread.
     */
    class CodesQueue {

        private LinkedList<String> codesToLoad = new LinkedList<>();

        public boolean isEmpty() {
            return this.codesToLoad.isEmpty();
        }
    }

    /**
     * Sends queued topics to the server through FeedManager.notifyTopic.
     */
    class TopicNotifyThread extends Thread {

        TopicQueue mTopicQueue;
        private Object mPauseLock;
        private boolean mPaused;

        public TopicNotifyThread(TopicQueue topicQueue) {
            super();
            mTopicQueue = topicQueue;
            mPauseLock = new Object();
            mPaused = false;
        }

        @SuppressLint("NewApi")
        public void run() {

            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) { }
                        }
                    }

                    synchronized (mTopicQueue.TopicList) {
                        if (mTopicQueue.TopicList.size() == 0){
                            mTopicQueue.TopicList.wait();
                        }
                    }

                    if (mTopicQueue.TopicList.size() != 0) {
                        Bundle bundle = null;
                        synchronized (mTopicQueue.TopicList) {
                            // The bundle is only peeked, and removed once notifyTopic returns a
                            // non-null result. A failed send leaves it at the head, so the queue
                            // is not empty and the loop retries at once without the five-minute
                            // pause.
                            bundle = mTopicQueue.TopicList.peek();
                        }

                        if(bundle == null) {
                            continue;
                        }

                        String headline = bundle.getString("code");
                        String topic = bundle.getString("topic");
                        // Notifying the topic here
                        try {

                            JSONObject id = mFeedManager.notifyTopic(headline, topic);

                            if (id != null) {
                                synchronized (mTopicQueue.TopicList) {
                                    mTopicQueue.TopicList.remove(bundle);
                                }
                            }
                        } catch (Exception ex) { }
                    }

                    // Wait 5 minutes before the next pass
                    if (mTopicQueue.TopicList.isEmpty()) {
                        Thread.sleep(300000L);
                    }

                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Fills in images for stored articles that have none, and works only on Wi-Fi. It pauses
     * itself when the network is not Wi-Fi or no article lacks an image, then sleeps in 30-minute
     * steps (1,800,000 ms) until startImageSeeker resumes it. Only mFinished ends the outer loop.
     */
    class ImageSeekerThread extends Thread {

        private Object mPauseLock = new Object();
        private boolean mPaused = false;
        private boolean mFinished = false;

        public ImageSeekerThread() {
            super();
        }

        /**
         * Blocks between articles while the thread is paused. onResume's notifyAll releases it.
         */
        private void doWait() {

            // Waiting mechanism using object mPauseLock
            // --------------------------------------
            synchronized (mPauseLock) {
                while (mPaused) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * An interrupt only cuts the sleep short, because the exception is caught here and the
         * loop goes on.
         */
        private void goSleep() {
            try {
                Thread.sleep(1800000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void run() {

            MyFeedDao feedDao = new MyFeedDao(getApplication());
            ImageLoader mImageLoader = new ImageLoader(getApplication());

            while (!mFinished) {

                if (mPaused) {
                    goSleep();
                    continue;
                }

                if (!Utils.isNetworkTypeWifi(getApplication())) {
                    onPause();
                    goSleep();
                    continue;
                }

                List<Feed> feeds = feedDao.getArticlesWithNoImage();

                if (feeds.isEmpty()) {
                    onPause();
                    goSleep();
                    continue;
                } else {
                    for (Feed feed : feeds) {
                        String imgUrl;

                        if (mPaused) {
                            goSleep();
                            break;
                        }

                        if (!Utils.isNetworkTypeWifi(getApplication())) {
                            onPause();
                            goSleep();
                            break;
                        }

                        imgUrl = mImageLoader.getImageUrlFromHtml(feed.getLink(), null, feed.getTitle(), feed.getSeek());
                        // An article for which no image was found gets "NONE" stored, so every
                        // visited article is written back with a non-empty image value.
                        if (imgUrl == null || imgUrl.equals(""))
                            imgUrl = "NONE";

                        if (imgUrl != null && !imgUrl.equals("")) {
                            feed.setImage(imgUrl);
                            try {
                                feedDao.update(feed);
                            } catch (Exception e) {
                            }
                        }

                        // Waits here only if suspendImageSeeker has paused the thread since the
                        // checks above.
                        doWait();
                    }
                }
            }
        }

        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        public boolean isPaused() {
            return mPaused;
        }

        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }
    }

    /**
     * Sends the reading notices queued by queueReadFeed through FeedManager.notifyReading. Like
     * TopicNotifyThread, it only peeks, so a bundle stays queued and is retried until a non-null
     * status comes back.
     */
    class ReadFeedNotifyThread extends Thread {

        ReadFeedQueue mFeedQueue;
        private Object mPauseLock;
        private boolean mPaused;

        public ReadFeedNotifyThread(ReadFeedQueue queue) {
            super();
            mFeedQueue = queue;
            mPauseLock = new Object();
            mPaused = false;
        }

        @SuppressLint("NewApi")
        public void run() {

            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) { }
                        }
                    }

                    synchronized (mFeedQueue.ReadFeedsToNotify) {
                        if (mFeedQueue.ReadFeedsToNotify.size() == 0){
                            mFeedQueue.ReadFeedsToNotify.wait();
                        }
                    }

                    if (mFeedQueue.ReadFeedsToNotify.size() != 0) {
                        Bundle bundle = null;
                        synchronized (mFeedQueue.ReadFeedsToNotify) {
                            bundle = mFeedQueue.ReadFeedsToNotify.peek();
                        }

                        if(bundle == null) {
                            continue;
                        }

                        String code = bundle.getString("code");
                        String categoryTitle = bundle.getString("title");
                        String categoryLink = bundle.getString("link");
                        String category = bundle.getString("category");
                        String categoryDesc = bundle.getString("description");
                        String categoryMedia = bundle.getString("media");
                        String type = bundle.getString("type");
                        String pubdate = bundle.getString("pubdate");
                        String headline = bundle.getString("maintitle");

                        // Notifying new article here
                        try {
                            JSONObject status = mFeedManager.notifyReading(code, category, categoryTitle, categoryLink, categoryDesc, categoryMedia, pubdate, headline, type);

                            if (status != null) {
                                synchronized (mFeedQueue.ReadFeedsToNotify) {
                                    mFeedQueue.ReadFeedsToNotify.remove(bundle);
                                }
                            }
                        } catch (Exception ex) { }
                    }

                    // Wait 5 minutes before the next pass
                    if (mFeedQueue.ReadFeedsToNotify.isEmpty()) {
                        Thread.sleep(300000L);
                    }

                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returned by onBind. It adds no methods.
     */
    public class MyBinder extends Binder {
    }

    /**
     * FIFO of feed bundles for one category parity queue. Its list is the lock and the wait object
     * of FeedReaderThread. mMax counts the bundles added since the last reset, and mNotified
     * counts the reads that found new articles.
     */
    class FeedQueue {
        private LinkedList<Bundle> feedsToLoad = new LinkedList<>();
        private AtomicInteger mNotified = new AtomicInteger(0);
        private AtomicInteger mMax = new AtomicInteger(0);
        private String key;
        private int index;

        public void add(Bundle aValue) {

            synchronized (feedsToLoad) {
                feedsToLoad.add(aValue);
                mMax.incrementAndGet();
            }
        }

        public void setNotified() {
            mNotified.incrementAndGet();
        }

        public void resetNotified()  {
            mNotified.set(0);
        }

        public void reset() {
            mMax.set(0);
        }

        public void notifyQueue() {
            synchronized (feedsToLoad) {
                feedsToLoad.notifyAll();
            }
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Scans without taking the list's lock. A match is the same instance or an equal
         * "feed_url". A queued bundle without "feed_url" throws a NullPointerException that ends
         * the scan with false.
         */
        boolean contains(Bundle aValue) {

            int counter = 0;
            if (aValue == null)
                return false;

            try {
                while (true) {
                    if (counter >= feedsToLoad.size()) {
                        break;
                    }
                    if (feedsToLoad.get(counter) == aValue) {
                        return true;
                    } else if (feedsToLoad.get(counter).getString("feed_url").equals(aValue.getString("feed_url"))) {
                        return true;
                    }
                    counter++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            } catch (NullPointerException e) {
            }

            return false;
        }

        public boolean isEmpty() {
            return feedsToLoad.isEmpty();
        }
    }

    /**
     * Same shape as FeedQueue, for the maps built by queueFeedIdList. It has no key setter, so
     * getKey returns null.
     */
    class FeedIdsQueue {

        private LinkedList<Map<String, Object>> feedsToLoad = new LinkedList<>();
        private AtomicInteger mNotified = new AtomicInteger(0);
        private AtomicInteger mMax = new AtomicInteger(0);
        private String key;

        public void add(Map<String, Object> aValue) {

            synchronized (feedsToLoad) {
                feedsToLoad.add(aValue);
                mMax.incrementAndGet();
            }
        }

        public void setNotified() {
            mNotified.incrementAndGet();
        }

        public void reset() {
            mMax.set(0);
        }

        public void notifyQueue() {
            synchronized (feedsToLoad) {
                feedsToLoad.notifyAll();
            }
        }

        public String getKey() {
            return key;
        }

        public boolean isEmpty() {
            return feedsToLoad.isEmpty();
        }
    }

    class TopicQueue {

        private LinkedList<Bundle> TopicList = new LinkedList<>();

        /**
         * Removes every entry that is the same Bundle instance, comparing references. The index
         * advances only when nothing was removed, so the element that shifts into place is checked
         * too.
         */
        public void Clean(Bundle aValue) {

            int counter = 0;
            if (aValue == null)
                return;

            try {
                while (true) {
                    if (counter >= TopicList.size()) {
                        break;
                    }
                    if (TopicList.get(counter) == aValue) {
                        TopicList.remove(counter);
                    } else {
                        counter++;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    class ReadFeedQueue {

        private LinkedList<Bundle> ReadFeedsToNotify = new LinkedList<>();

        /**
         * Same reference-based removal as TopicQueue.Clean, over the reading-notice list.
         */
        public void Clean(Bundle aValue) {

            int counter = 0;
            if (aValue == null)
                return;

            try {
                while (true) {
                    if (counter >= ReadFeedsToNotify.size()) {
                        break;
                    }
                    if (ReadFeedsToNotify.get(counter) == aValue) {
                        ReadFeedsToNotify.remove(counter);
                    } else {
                        counter++;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Reads RSS feeds bundle by bundle from one FeedQueue and stores new articles. When both
     * parity queues of the category are empty, it finishes the pass with cache and UI updates.
     */
    class FeedReaderThread extends Thread {

        FeedQueue mFeedQueue;
        String mIndex = "";
        private Object mPauseLock;
        private boolean mPaused;
        AtomicBoolean notifyEmpty = new AtomicBoolean(false);

        public FeedReaderThread(FeedQueue queue, String i) {
            super();
            mFeedQueue = queue;
            mPauseLock = new Object();
            mPaused = false;
            mIndex = i;
        }

        @SuppressLint("NewApi")
        public void run() {

            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) { }
                        }
                    }

                    synchronized (mFeedQueue.feedsToLoad) {
                        if (mFeedQueue.feedsToLoad.size() == 0) {
                            mFeedQueue.feedsToLoad.wait();
                        }
                    }

                    if (mFeedQueue.feedsToLoad.size() != 0) {

                        Bundle bundle = null;

                        synchronized (mFeedQueue.feedsToLoad) {
                            bundle = mFeedQueue.feedsToLoad.remove();
                        }

                        String feed_id = bundle.getString("feed_id");
                        String name = bundle.getString("feed_name");
                        String url = bundle.getString("feed_url");
                        String cat = bundle.getString("feed_category");
                        String hash = bundle.getString("hash");
                        String code = bundle.getString("feed_code");
                        int seek = bundle.getInt("seek");
                        MutableInt errorcode = new MutableInt(0);

                        CountryFeed channel = new CountryFeed(code, cat);
                        channel.setUrl(url);
                        channel.setName(name);

                        String actualCode = mSettings.getLastSelectedCode();

                        // A bundle with code "a00" is treated as belonging to the selected
                        // country.
                        if (code != null && code.equals("a00")) code = actualCode;

                        // Bundles for any other country are dropped without being read. The check
                        // is repeated after the read because the selection can change in the
                        // meantime.
                        if (code != null && !code.equals(actualCode)) {
                            continue;
                        }

                        // doInBackground may requeue a copy of this bundle with a longer timeout.
                        // getReaderQueue places that copy in the other parity queue.
                        int count = doInBackground(feed_id, code, cat, url, name, hash, seek, errorcode, bundle);

                        if (!code.equals(actualCode)) {
                            continue;
                        }

                        if (count > 0) {
                            // Starts from the 0 seeded by getReaderQueue, or from 0 when the entry is gone.
                            Integer prevCount = mFeedCounteMap.get(cat);
                            mFeedCounteMap.put(cat, (prevCount == null ? 0 : prevCount) + count);
                            mFeedQueue.setNotified();
                            Date now = new Date();
                            mSettings.setChannelLastUpdate(channel, now);
                        }

                        if (mFeedQueue.isEmpty()) {
                            mFeedQueue.reset();
                        } else {
                            notifyEmpty.set(false);
                        }

                        // The end-of-pass work runs only when both the even and the odd queue of
                        // this category are empty, so a burst spread over the two queues leads to
                        // a single reload.
                        if (isAllQueueEmpty(cat)) {
                            hideFeedLoadingProgressBar(myContext, cat, 0);
                            resetAllQeueues();
                            try {
                                mSettings.clearFeedCacheByKey(code, cat);
                            } catch (Error ex) { }
                            // Bundles from a socket update carry "basefeeds_ids" and are reported
                            // as event 303 with their own extras. Other bundles trigger
                            // reloadArticles with the accumulated count.
                            if(bundle.containsKey("basefeeds_ids")) {
                                mSettings.updateFeedCacheCat(mSettings.getLastSelectedCode(), cat);
                                postEvent(303, bundle);
                            } else {
                                mSettings.updateFeedCacheCat(mSettings.getLastSelectedCode(), cat);
                                reloadArticles(myContext, cat, mFeedCounteMap.get(cat));
                            }
                            mFeedCounteMap.put(cat, 0);
                            startImageSeeker();
                            // Tagging starts once per drained pass. The flag is cleared again only
                            // when a processed bundle leaves more work in this queue.
                            if (!notifyEmpty.get()) {
                                if (FeedTaggingService.getInstance() != null) {
                                    FeedTaggingService.getInstance().startDelayedProcessing(true);
                                }
                                notifyEmpty.set(true);
                            }
                        }
                    }

                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Reads the feed and stores only new articles. With no stored group for this code,
         * category and feed name, the whole list is pushed at once and the badge rises by the item
         * count. Otherwise each article not already in the group is pushed on its own. For
         * example, 10 items of which 7 are stored give a count of 3 and raise the badge by 3.
         */
        private int doInBackground(String feed_id, String code, String cat, String url, String name, String hash,
                                   int seek, MutableInt errorcode, Bundle bundle) {

            int count = 0;

            if (url == null || url.equals("")) {
                return 0;
            }

            int timeOut = 0;

            if(bundle != null)
                timeOut = bundle.getInt("feed_timeout");

            List<Map<String, String>> items = mFeedReader.read(feed_id, url, name, null, hash, errorcode, timeOut);

            if (items == null) {

                // Only non-HTTPS URLs that failed with error code 800 are requeued, with a 40000
                // ms timeout. Any other failure just returns 0.
                if (!url.contains("https://")) { // Set timeout to 40 seconds and retry

                    if (errorcode.value == 800) { // 800 Means timeout code so it's a timeout from the server
                        Bundle extras = new Bundle(bundle);
                        extras.putInt("feed_timeout", 40000);
                        queueFeed(extras);
                    }
                }
            }

            if (items == null || items.isEmpty()) {
                return 0;
            }

            FeedArrayList<Map<String, String>> articles = mSettings.getAllFeedGroup(code, cat, name);

            if (articles == null || articles.isEmpty()) {
                count = mSettings.pushFeedGroup(code, cat, name, items, seek);
                if(count > 0) {
                    if (FragmentsController.getInstance() != null) {
                        FragmentsController.getInstance().addAndUpdateUnviewBadge(items.size());
                    } else {
                        mSettings.updateUnviewCount(items.size());
                    }
                }
                return count;
            }

            int total = 0;

            for(Map<String, String> article : items) {

                if (articles.contains(article)) {
                    continue;
                }

                articles.add(article);
                long ret = mSettings.pushSingleFeed(code, cat, name, article, seek);
                total = ret < 0?-1:ret == 0?0:1;
                count++;
            }

            if (FragmentsController.getInstance() != null) {
                FragmentsController.getInstance().addAndUpdateUnviewBadge(count);
            } else {
                mSettings.updateUnviewCount(count);
            }

            return count;
        }
    }

    /**
     * Takes batches from queueFeedIdList, fetches their articles through FeedManager.getArticles
     * and stores them, then refreshes the UI for the categories involved.
     */
    class FeedIdsReaderThread extends Thread {

        FeedIdsQueue mFeedQueue;
        String mIndex = "";
        private Object mPauseLock;
        private boolean mPaused;
        AtomicBoolean notifyEmpty = new AtomicBoolean(false);

        public FeedIdsReaderThread(FeedIdsQueue queue, String i) {
            super();
            mFeedQueue = queue;
            mPauseLock = new Object();
            mPaused = false;
            mIndex = i;
        }

        @SuppressLint("NewApi")
        public void run() {

            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) { }
                        }
                    }

                    synchronized (mFeedQueue.feedsToLoad) {
                        if (mFeedQueue.feedsToLoad.size() == 0) {
                            mFeedQueue.feedsToLoad.wait();
                        }
                    }

                    if (mFeedQueue.feedsToLoad.size() != 0) {

                        Map<String, Object> bundle = null;

                        synchronized (mFeedQueue.feedsToLoad) {
                            bundle = mFeedQueue.feedsToLoad.remove();
                        }

                        List<String> ids = (List<String>)bundle.get("feedIds");
                        String cat = (String)bundle.get("cat");
                        String code = (String)bundle.get("code");
                        String limit = "150";

                        if(bundle.containsKey("limit")) {
                            limit = (String) bundle.get("limit");
                        }

                        String from = (String)bundle.get("fromNotification");
                        Bundle extras = (Bundle)bundle.get("bundle");
                        // The result replaces mFeedCounteMap and discards any counts
                        // FeedReaderThread had accumulated.
                        mFeedCounteMap = doInBackground(ids, code, cat, limit);


                        if(mFeedCounteMap.size() > 0) {
                            mFeedQueue.setNotified();
                            for(String key : mFeedCounteMap.keySet()) {
                                // With socket extras, each category count is added to the extras,
                                // and event 303 is posted once per category, each time with all
                                // extras gathered so far.
                                if(extras != null && extras.containsKey("basefeeds_ids")) {
                                    extras.putInt(key, mFeedCounteMap.get(key));
                                    mSettings.updateFeedCacheCat(mSettings.getLastSelectedCode(), cat);
                                    postEvent(303, extras);
                                }
                            }
                        }

                        if (mFeedQueue.isEmpty()) {
                            mFeedQueue.reset();
                        } else {
                            notifyEmpty.set(false);
                        }

                        hideFeedLoadingProgressBar(myContext, cat, 0);
                        mSettings.clearFeedCacheByKey(code, cat);

                        if(from != null && !from.equals("")) {
                            mSettings.updateFeedCacheCat(mSettings.getLastSelectedCode(), cat);
                            Bundle b = new Bundle();
                            b.putInt(cat, mFeedCounteMap.get(cat));
                            postEvent(303, b);
                        } else {
                            // Without "fromNotification", every category in the result gets its
                            // cache updated and a reload event. Each event carries the batch's
                            // category together with that key's count.
                            for(String key : mFeedCounteMap.keySet()) {
                                mSettings.updateFeedCacheCat(mSettings.getLastSelectedCode(), key);
                                reloadArticles(myContext, cat, mFeedCounteMap.get(key));
                            }
                        }

                        mFeedCounteMap.put(cat, 0);

                        startImageSeeker();

                        if (!notifyEmpty.get()) {
                            if (FeedTaggingService.getInstance() != null) {
                                FeedTaggingService.getInstance().startDelayedProcessing(true);
                            }
                            notifyEmpty.set(true);
                        }
                    }

                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Returns the distinct, lowercased, non-empty "category" values in first-seen order, or
         * null for a null list.
         */
        private List<String> getArticlesCategories(List<Map<String, String>> articles) {

            if(articles == null) {
                return null;
            }

            List<String> categories = new ArrayList<>();

            for(Map<String, String> article : articles) {
                try {
                    String category = article.get("category");
                    if(category != null && !category.equals("")) {
                        category = category.toLowerCase();
                        if(!categories.contains(category))
                            categories.add(category);
                    }
                } catch(Exception ex) { }
            }

            return categories;
        }

        /**
         * Fetches articles for the ids with the given limit and "0", stores each with
         * pushSingleFeed, and counts positive results per category. For example, three articles in
         * "News", "News" and "Sport" that all store give {News=2, Sport=1}. A result of 0 or less
         * is not counted. An empty fetch returns an empty map.
         */
        private Map<String, Integer> doInBackground(List<String> feedIds, String code, String cat, String limit) {

            Map<String, Integer> counter = new HashMap<>();

            String[] ids = new String[feedIds.size()];

            feedIds.toArray(ids);

            List<Map<String, String>> articles = mFeedManager.getArticles(ids, code, limit, "0");

            if (articles == null || articles.isEmpty()) {
                return counter;
            }

            List<String> categories = getArticlesCategories(articles);

            for(Map<String, String> article : articles) {
                boolean pushed = false;
                String category = article.get("category");
                // For an "international" batch, only the article map's "category" is overwritten.
                // The local category used for storing and counting was read before this change.
                if (cat != null && cat.toLowerCase().equals("international")) {
                    article.put("category", cat);
                }

                long ret = mSettings.pushSingleFeed(code, category, null, article, 0);
                pushed = ret < 0?false:ret == 0?false:true;

                if(pushed) {
                    if (counter.containsKey(category)) {
                        counter.put(category, counter.get(category) + 1);
                    } else {
                        counter.put(category, 1);
                    }
                }
            }

            // Hides the progress bar for each lowercased category found in the fetched articles.
            for(String category : categories) {
                hideFeedLoadingProgressBar(myContext, category, 0);
            }

            return counter;
        }
    }

    /**
     * Loads a 240 by 240 bitmap for the chosen article in the background, then posts the status
     * bar notification with it.
     */
    private static class UpdateNotifierAsync extends AsyncTask<String, Integer, Integer> {

        Context mContext;
        Map<String, String> mEntry;
        ImageLoader mImageLoader;
        Bitmap feedBitmap;

        public UpdateNotifierAsync(Context aContext, Map<String, String> entry) {
            mEntry = entry;
            this.mContext = aContext;
            mImageLoader = new ImageLoader(mContext);
            mImageLoader.setScaleImages(false); // We don't want to scale images in this Async
        }

        @Override
        protected Integer doInBackground(String... args) {

            if (mEntry == null) {
                return null;
            }

            String link = mEntry.get("link");
            String image = mEntry.get("image");
            String title = mEntry.get("title");
            String seek = mEntry.get("seek");

            // The image digest is the SHA-1 of the image URL when there is one, and otherwise of
            // the link. The loaded bitmap is cached again under the SHA-1 of the link and of the
            // title.
            String digest = Utils.getSHA1(link);
            if (image != null && !image.equals(""))
                digest = Utils.getSHA1(image);

            int seekInt = 0;
            try {
                seekInt = Integer.parseInt(seek);
            } catch (Exception ex) { }
            feedBitmap = mImageLoader.getBitmapFromArticle(link, image, digest, title, seekInt, 240, 240);

            if (feedBitmap != null) {
                mImageLoader.addCacheBitmap(feedBitmap, Utils.getSHA1(link));
                mImageLoader.addCacheBitmap(feedBitmap, Utils.getSHA1(title));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (mEntry == null) {
                return;
            }

            String feedTitle = mEntry.get("name");
            String category = mEntry.get("category");
            String code = mEntry.get("code");
            String countryName = mEntry.get("country_name");
            String position = mEntry.get("position");
            int intPos = -1;

            // Parsing goes in order. A bad "position" leaves intPos at -1 and skips the timestamp
            // update. A bad "id" skips only the update. For an id other than -1, the stored
            // article's timestamp is set to the current time.
            try {
                intPos = Integer.parseInt(position);
                String id = mEntry.get("id");
                int intID = Integer.parseInt(id);

                if(intID != -1) {
                    FeedDao dao = new FeedDao(mContext);
                    Feed f = dao.get((long) intID);
                    if(f != null) {
                        String timestamp = "" + new Date().getTime();
                        try {
                            f.setTimestamp(Long.parseLong(timestamp));
                        } catch(Exception ex) { }

                        dao.update(f);
                    }
                }
            } catch (NumberFormatException nfe) { }

            Utils.sendStatusBarNotification(mContext, code, countryName, category, feedTitle, intPos, mEntry, feedBitmap);
            // The article list is reloaded only when the UI is running.
            if (FragmentsController.getInstance() != null) {
                reloadArticles(mContext, category, 0);
            }
        }
    }

    /**
     * Runs one doUpdate fetch: downloads up to 500 articles for all the given feed ids, stores the
     * new ones under the category and collects a notification candidate. When it completes, it
     * releases the update flag and may post a notification.
     */
    private static class FeedIdReaderAsync extends AsyncTask<String, Integer, Integer> {

        Context mContext;
        String mCode = null;
        String mCategory = null;
        List<String> mFeedIds = null;

        int mSeek = 0;
        int mPosition = 0;
        Map<String, String> notification_entry = null;
        boolean feed_added = false;
        Date startDate = null;
        Date stopDate = null;
        int articlesCount = 0;
        List<Map<String, String>> articles = null;
        FeedReader mFeedReader;
        MutableInt status;
        FeedManager feedManager;

        public FeedIdReaderAsync(Context aContext, List<String> feedIds, String code, String category, int seek) {
            mFeedIds = feedIds;
            mCode = code;
            mCategory = category;
            feedManager = new FeedManager(aContext);
            status = new MutableInt(0);
            mFeedReader = new FeedReader(aContext);
            mContext = aContext;
            mSeek = seek;
        }

        @Override
        protected Integer doInBackground(String... uri) {

            if(mFeedIds.isEmpty()) {
                return null;
            }

            startDate = new Date();

            String[] ids = new String[mFeedIds.size()];

            mFeedIds.toArray(ids);

            articles = feedManager.getArticles(ids, mCode, "500", "0");

            // Returning 0 still reaches onPostExecute, which releases the update flag.
            if(articles == null || articles.isEmpty()) { return 0; }
            articlesCount = articles.size();
            mReadFeedCount.set(mReadFeedCount.get() + articles.size());
            FeedArrayList<Map<String, String>> actualFeeds = null;
            try {
                actualFeeds = Settings.getInstance(mContext).getAllFeedGroup(mCode, mCategory, null);
            } catch(Exception ex) {}

            // On the category's first run, everything is pushed as one group and no notification
            // candidate is taken.
            if(actualFeeds == null || actualFeeds.isEmpty()) {
                int feedCount = Settings.getInstance(mContext).pushFeedGroup(mCode, mCategory, null, articles, mSeek);
                feed_added = true;
                if (FragmentsController.getInstance() != null) {
                    FragmentsController.getInstance().addAndUpdateUnviewBadge(feedCount);
                } else {
                    Settings.getInstance(mContext).updateUnviewCount(feedCount);
                }
            } else {
                int addCounter = 0;
                mPosition = 0;
                // Articles are reversed before the loop, so the positions recorded below refer to
                // the reversed order. For example, the last of 20 fetched articles gets position
                // 0.
                Collections.reverse(articles);
                for (Map<String, String> article : articles) {
                    long id = -1;
                    if (actualFeeds.contains(article)) {
                        continue;
                    } else {
                        feed_added = actualFeeds.add(article);

                        id = Settings.getInstance(mContext).pushSingleFeed(mCode, mCategory, null, article, mSeek);
                        feed_added = id>0?true:feed_added;
                        feed_added = true;
                        addCounter++;

                        // Only the first new article in a whitelisted category becomes this task's
                        // candidate. It gets the position, category, code, country name, seek and
                        // stored id that UpdateNotifierAsync reads.
                        if(notification_entry == null && feed_added && Config.NOTIF_FEED_WHITELIST.contains(mCategory)) {
                            notification_entry = article;
                            mPosition = articles.indexOf(article);
                            article.put("position", "" + mPosition);
                            article.put("category", mCategory);
                            article.put("code", mCode);
                            article.put("country_name", Settings.getInstance(mContext).getLastSelectedCountryName());
                            article.put("seek", "" + mSeek);
                            article.put("id", "" + id);
                            notifSelection.add(article);
                        }
                    }
                }

                if (FragmentsController.getInstance() != null) {
                    FragmentsController.getInstance().addAndUpdateUnviewBadge(addCounter);
                } else {
                    Settings.getInstance(mContext).updateUnviewCount(addCounter);
                }
            }

            // Any added article marks the category's initial run as done in Settings.
            if (feed_added) {
                Settings.getInstance(mContext).saveInitialRun(mCategory, false);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer res) {

            stopDate = new Date();

            if (FeedTaggingService.getInstance() != null) {
                FeedTaggingService.getInstance().startDelayedProcessing(true);
            }

            // The flag is released before the skip check, so a skipped run still lets the next
            // doUpdate start.
            mUpdateRunning.set(false);
            mReadFeedCount.set(0);

            // Returning here also skips hiding the progress bar at the end.
            if (mSkipNotification.get()) {
                return;
            }

            if (mSkipNotification.get()) {
                mSkipNotification.set(false);
                return;
            }

            if((notifSelection == null) ? false : !notifSelection.isEmpty()) {
                int count = notifSelection.size();
                Random rand = new Random();
                // nextInt(count) returns 0 to count - 1. For example, with 3 candidates the
                // index is 0, 1 or 2.
                int random = count > 1?rand.nextInt(count):0;
                notification_entry = notifSelection.get(random);
                // Settings decides whether the status bar notification is shown. Message 507 is
                // sent either way.
                if (mSettings.shouldShowUpdateNotification()) {
                    UpdateNotifierAsync updateNotifierAsync = new UpdateNotifierAsync(mContext, notification_entry);
                    updateNotifierAsync.execute();
                }
                Handler uiHandler = Settings.getMainHandler();
                if (uiHandler != null) {
                    Message m = uiHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MSG_ID", 507);
                    m.setData(bundle);
                    uiHandler.sendMessage(m);
                }
            }

            // Reached after a notification was chosen or when there were no candidates.
            hideFeedLoadingProgressBar(mContext, mCategory, 0);
        }
    }
}
