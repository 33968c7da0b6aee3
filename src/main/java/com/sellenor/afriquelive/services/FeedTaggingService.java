/*
 * A bound and sticky started service that tags stored news feeds. For each feed of the last
 * selected country that has no tag yet, it strips HTML from the title, gets tags from FeedTagger,
 * stores a FeedsTags row and marks the feed tagged. A run starts in onCreate when the tagger is
 * ready, on an EventBus message whose Bundle carries MSG_ID 4000, or from a delayed retry. Each
 * run executes on the AsyncTask thread pool, and the static inProcess flag lets only one run
 * through at a time. A blocked or unready run is retried after 10 seconds, and tagging is skipped
 * while FragmentsController has an instance.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedsTags;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.MyTagsDao;
import com.sellenor.afriquelive.models.dao.FeedsTagsDao;
import com.sellenor.afriquelive.utils.FeedList;
import com.sellenor.feedpostagger.FeedTagger;

import info.debatty.java.stringsimilarity.Cosine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;

public class FeedTaggingService extends Service {
    private static final String TAG = FeedTaggingService.class.getSimpleName();

    private final IBinder mBinder = new MyBinder();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    static FeedTaggingService mInstance = null;
    /**
     * Both counters are reset at the start of each run: one counts processed titles, the other
     * counts FeedsTags inserts that returned a positive id.
     */
    AtomicInteger mTitleCount = new AtomicInteger(0);
    AtomicInteger mFeedTagsCount = new AtomicInteger(0);
    MyFeedDao dao = null;

    Cosine cos = new Cosine();
    /**
     * A single shared runnable lets tryAgain cancel a pending retry before posting a new one, so
     * at most one retry is queued.
     */
    ProcessRunnable retryRunnable = new ProcessRunnable();
    /**
     * Created with the service on the main thread, so messages are handled there. The id is read
     * from the Bundle key MSG_ID, not from msg.what, and WITH_NOTIF defaults to false when absent.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            boolean with_notif = msg.getData().containsKey("WITH_NOTIF") ? msg.getData().getBoolean("WITH_NOTIF") : false;
            if (msg_id == 4000) {
                prosessTaggindAsync(with_notif);
            }
        }
    };

    /**
     * Static and atomic, so every run on the thread pool sees the same flag; compareAndSet in
     * processTagging lets only one run in at a time.
     */
    static AtomicBoolean inProcess = new AtomicBoolean(false);
    private static boolean show_log = true;
    private class ProcessRunnable implements Runnable{
        boolean withNotif = false;

        public void setWithNotif(boolean with_notif){
            withNotif = with_notif;
        }

        @Override
        public void run() {
            Log.d(TAG, "* Tagger try again");
            startProcessing(withNotif);
            withNotif = false;
        }
    }

    public class MyBinder extends Binder {

    }

    public static FeedTaggingService getInstance() {
        return mInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        dao = new MyFeedDao(this);

        // Registration lets processEvent receive Messages on the main thread; onDestroy undoes it.
        EventBus.getDefault().register(this);

        // If the tagger is already initialised, a run starts at once without notification.
        if(FeedTagger.isReady())
            prosessTaggindAsync(false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops pending retries and messages so none of them fires after the service is gone.
        msgHandler.removeCallbacksAndMessages(null);
        mInstance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command initialises FeedTagger again; START_STICKY asks the system to
        // recreate the service if it is killed.
        initService(this);

        return Service.START_STICKY;
    }

    public void initService(Context context){
        FeedTagger.init(context, null);
    }

    /**
     * Tags the newly stored feeds once the update that stored them is done (the retry delay).
     */
    public void startDelayedProcessing(boolean withNotif){
        tryAgain(withNotif);
    }

    public void startProcessing(boolean withNotif){
        prosessTaggindAsync(withNotif);
    }

    private void tryAgain(boolean withNotif){
        // Removing the pending retry first means repeated calls push the retry back instead of
        // stacking it, e.g. calls at 0 s and 4 s give one run at about 14 s.
        msgHandler.removeCallbacks(retryRunnable);
        retryRunnable.setWithNotif(withNotif);
        msgHandler.postDelayed(retryRunnable, 10000); //try again in 10 sec
    }

    //
    // Start tagging process in a background asynchronous thread
    private void prosessTaggindAsync(boolean with_notification){
        new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                processTagging(with_notification);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //
    // Tags every feed of the last selected country that has no tag yet
    private void processTagging(boolean withNotif){
        // While FragmentsController has an instance, the run returns at once and no retry is
        // scheduled.
        if(FragmentsController.getInstance() != null) return;
        if(!FeedTagger.isReady()){
            tryAgain(withNotif);
            return;
        }
        // If another run holds the flag, this one backs off and retries in 10 seconds instead of
        // running alongside it.
        if(!inProcess.compareAndSet(false, true)){
            tryAgain(withNotif);
            return;
        }
        mFeedTagsCount.set(0);
        mTitleCount.set(0);

        String cc = Settings.getInstance(FeedTaggingService.this).getLastSelectedCode();
        MyTagsDao tagsDao = new MyTagsDao(FeedTaggingService.this);
        FeedsTagsDao fdao = new FeedsTagsDao(FeedTaggingService.this);

        Feed filter = new Feed();
        filter.setCode(cc);
        FeedList<Feed> fl = dao.getWithNoTag(filter);
        // Tag lists are cached by category, so each category is read from MyTagsDao once per run.
        Map<String, List<String>> tagcache= new HashMap<>();

        if(fl != null){
            FeedTagger.init(this, null);
            for(Feed fd : fl){
                if(!tagcache.containsKey(fd.getCategory())){
                    List<String> tags = tagsDao.getTagList(fd.getCategory());
                    tagcache.put(fd.getCategory(), tags);
                }

                List<String> tagList = tagcache.get(fd.getCategory());

                String ftitle = fd.getTitle();
                // An exception from parsing, tagging or storing skips only this feed; the loop
                // goes on with the next one.
                try {
                    // Jsoup parses the title as HTML and text() keeps only its visible text, so
                    // markup in a title is not passed to the tagger.
                    org.jsoup.nodes.Document doc = Jsoup.parse(ftitle);
                    ftitle = doc.text();
                    String ffull_tags = FeedTagger.getTags(ftitle);

                    // The feed gets the lower-cased tags, while the FeedsTags row keeps them in
                    // the tagger's case.
                    fd.setTags(ffull_tags.toLowerCase());
                    long tr = fdao.insert(new FeedsTags(fd.getId(), ffull_tags));
                    if(tr > 0){
                        mFeedTagsCount.incrementAndGet();
                    }

                    fd.setTagged(true);
                    dao.update(fd);
                    mTitleCount.incrementAndGet();
                }
                catch (Exception e){

                }

            }

        }
        // The flag is released whether or not any untagged feeds were found, so a new run can
        // start.
        inProcess.set(false);
        // The feed cache of the country is recorded, and FeedUpdateService is stopped if it is
        // running, only when FragmentsController has no instance.
        if(FragmentsController.getInstance() == null) {
            Settings.getInstance(FeedTaggingService.this).updateFeedCache(cc);
            if (FeedUpdateService.getInstance() != null)
                FeedUpdateService.getInstance().stopService();
        }
    }

    //
    // Handle messages with Bundle parameters and using Event Bus
    //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages msg) {
        if(msg == null) return;
        // Passes the event to msgHandler, so its id and payload are handled as a Handler message
        // on the main thread.
        handleMessage(msg.getId(), msg.getPayload());
    }

    protected void handleMessage(int id, Bundle payload){
        Message m = msgHandler.obtainMessage();
        m.what = id;
        // The payload becomes the message data, which is where msgHandler reads MSG_ID and
        // WITH_NOTIF.
        m.setData(payload);
        msgHandler.sendMessage(m);
    }
}
