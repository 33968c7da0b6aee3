/*
 * Uploads queued comments, each naming a media file, to a server from one background worker thread
 * and reports progress in a single status notification. enqueueComment adds comments to a shared
 * linked list, which acts as the queue and the lock, and wakes the worker. The worker takes the
 * head, posts it through FeedAgent and removes it on a response carrying "RESP"; a failed post
 * stays at the head and is retried after 20 s. Progress and results reach the main-thread Handler
 * as messages, and the Handler rebuilds the notification from one cached builder. Open activities
 * showing the comment's article are told once the upload has a response.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.net.CountingFileRequestBody;
import com.sellenor.afriquelive.net.FeedAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadService extends Service {

    private static final String LOG_TAG = UploadService.class.getCanonicalName();

    /**
     * Set in onCreate and cleared in onDestroy, so getUploadService returns null whenever no
     * instance is alive.
     */
    private static UploadService _singleton;

    private NotificationManager mNfMgr;
    /**
     * Head of the queue currently being posted. The worker writes it, and it stays the same object
     * until that item is removed.
     */
    private HashMap<String, String> mCurrentComment = null;
    /**
     * Shared between callers of enqueueComment and the worker thread. It is also the monitor the
     * worker waits on, and each enqueue calls notifyAll on it.
     */
    private LinkedList<Map<String, String>> mCommentList = new LinkedList<>();

    private FeedAgent mFeedAgent;

    private NotificationCompat.Builder mBuilder = null;

    CommentsLoader commentUploaderThread = new CommentsLoader();

    /**
     * Used as the notification group key in getNotificationBuilder.
     */
    public static String NAMESPACE = "com.grassfieldsoft.hiphopandsoul";

    private final IBinder mBinder = new LocalBinder();
    /**
     * When the worker finds this set after a post, it clears the flag, empties the queue and waits
     * for the next enqueue.
     */
    private AtomicBoolean mAbortUpload = new AtomicBoolean(false);

    private static int MAX_PROGRESS = 100;
    /**
     * Read on the main thread to build notification titles, so progress updates are skipped while
     * it is null.
     */
    private String mMediaFilename;

    /**
     * Used as the notification id for every state, so started, progress, done, failed and aborted
     * each replace the same notification.
     */
    private final int EVENT_NOTIFICATION = 1000;
    private final int EVENT_CHECK_WORK = 2000;
    private final int EVENT_UPLOAD_STARTED = 3000;
    private final int EVENT_UPLOAD_FINISHED = 3001;
    private final int EVENT_UPLOAD_FAILED = 3002;
    private final int EVENT_UPLOAD_PROGRESS = 3003;
    private final int EVENT_WORKER_DONE = 3004;
    private final int EVENT_UPLOAD_ABORTED = 3005;

    @Override
    public void onCreate() {
        super.onCreate();
        _singleton = this;
        Log.d(LOG_TAG, "UploadService started.");
        mNfMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mFeedAgent = new FeedAgent(this);
        // Starts the worker at creation, so comments enqueued later are picked up without a
        // separate start call.
        work();
    }

    public static UploadService getUploadService() {
        return _singleton;
    }

    private NotificationChannel getNotificationChannel(String channelId, String channelName) {

        NotificationChannel mChannel = null;
        NotificationManager notificationManager;

        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O onward, so older versions get null and no channel
            // is created.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;

            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(channelId, channelName, importance);
        } catch (Exception | NoSuchMethodError ignored) {
            // If the channel could not be constructed, this returns null, and the builder is still
            // used without a registered channel.
            return mChannel;
        }
        try {
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);

            // Low importance with sound, vibration and lights off keeps the frequent progress
            // updates silent.
            notificationManager.createNotificationChannel(mChannel);
        } catch (Exception | NoSuchMethodError ignored) {}

        return mChannel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, so queued comments held only
        // in memory are lost then.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        _singleton = null;
    }

    /**
     * Holds no methods. Bound clients reach the service through getUploadService instead.
     */
    public class LocalBinder extends Binder {
    }


    private void updateProgress(final int newValue) {
        // Throttles notification updates to roughly one per 900 ms. A call below the threshold
        // only measures the time since the last update. The next call after the threshold is
        // crossed posts the update and resets the timer. For example, with startTime 1000 and a
        // call at 1950, elapsedTime becomes 950; the following call then posts.
        if(elapsedTime > 900) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mMediaFilename == null) {
                    return;
                }

                String title = getResources().getString(R.string.upload_text_uploading)
                        .replace("%s", mMediaFilename);
                // The progress value is drawn against MAX_PROGRESS (100).
                mNfMgr.notify(EVENT_NOTIFICATION,
                        getNotificationBuilder(title)
                                .setContentText(title)
                                .setProgress(MAX_PROGRESS, newValue, false)
                                .build());
                startTime=System.currentTimeMillis();
                elapsedTime = 0;
            }
        });
                Log.d("Andrognito", newValue+" Progress");

        }else {
            Date d2 = new Date();
            long end = d2.getTime();
            elapsedTime =end - startTime;
}
    }

    /**
     * Messages come from mHandler, so handling always happens on that handler's thread whatever
     * thread sends them.
     */
    protected Message getMessage(int what) {
        return mHandler.obtainMessage(what, null);
    }

    /**
     * Called from the worker thread and the progress listener to hand events to the main-thread
     * handler. arg1 carries the progress value.
     */
    public void sendPrivateMessage(int msg,
                                   int arg1, int arg2) {
        Message mssg = getMessage(msg);

        mssg.arg1 = arg1;
        mssg.arg2 = arg2;
        mssg.sendToTarget();
    }

    /**
     * Created while the service is constructed, so it is bound to the main looper. This is where
     * notifications and updateProgress run.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message m) {
            switch (m.what) {

                // Restarts the worker if it has never been started. A started thread is left
                // alone.
                case 10005050:
                    work();
                    break;

                case EVENT_UPLOAD_STARTED:
                    // Shows an indeterminate, ongoing notification until progress messages arrive.
                    String title = getResources().getString(R.string.upload_text_uploading).replace("%s", mMediaFilename);
                    mNfMgr.notify(EVENT_NOTIFICATION,
                            getNotificationBuilder(title)
                                    .setContentText(title)
                                    .setContentInfo("")
                                    .setProgress(0, 0, false)
                                    .setOngoing(true)
                                    .setSmallIcon(R.mipmap.ic_upload)
                                    .build());
                    break;

                case EVENT_UPLOAD_FINISHED:
                case EVENT_WORKER_DONE:
                    // The done notification appears only when nothing is left in the queue when
                    // this is handled, so a batch shows done once rather than per comment.
                    if (mCommentList.size() != 0)
                        break;
                    Log.d(LOG_TAG, "Worker thread finished, all videos uploaded");
                    title = getResources().getString(R.string.upload_text_done);
                    mNfMgr.notify(EVENT_NOTIFICATION,
                            getNotificationBuilder(title)
                                    .setContentText(title)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.mipmap.ic_upload_success)
                                    .build());
                    break;

                case EVENT_UPLOAD_FAILED:
                    title = getResources().getString(R.string.upload_text_failed);
                    mNfMgr.notify(EVENT_NOTIFICATION,
                            getNotificationBuilder(title)
                                    .setContentText(title)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.mipmap.ic_upload_error)
                                    .build());
                    break;

                case EVENT_UPLOAD_ABORTED:
                    title = getResources().getString(R.string.upload_text_aborted);
                    mNfMgr.notify(EVENT_NOTIFICATION,
                            getNotificationBuilder(title)
                                    .setContentText(title)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.mipmap.ic_upload_error)
                                    .build());
                    break;

                case EVENT_UPLOAD_PROGRESS:
                    int pcnt = m.arg1;
                    updateProgress(pcnt);
                    break;
            }
        }
    };



    private NotificationCompat.Builder getNotificationBuilder(String title) {

        // The title is passed as the channel id, but the builder is created once. So its channel
        // id is the title of the first notification built after the service starts.
        final String channelId = title;
        final String channelName = "Uplaod";
        getNotificationChannel(channelId, channelName);

        if (mBuilder == null) {
            // Cached for the service's lifetime, so later callers change only the fields they set
            // and keep earlier settings such as the content intent.
            mBuilder = new NotificationCompat.Builder(this);

            Intent myIntent = new Intent(this, FragmentsController.class);
            // Tapping the notification opens FragmentsController.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);

            mBuilder.setAutoCancel(false)
                    .setContentTitle(getResources().getString(R.string.upload_title))
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_upload)
                    .setGroup(NAMESPACE)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(channelId);
            }
        }
        return mBuilder;
    }

    private void work() {
        // A Thread can be started only once. Checking for NEW makes repeated calls harmless while
        // the worker runs or after it has ended.
        if (commentUploaderThread.getState() == Thread.State.NEW)
            commentUploaderThread.start();

    }

    /**
     * Returns null for a null or empty comment. Otherwise it returns a map with RESP "OK_PENDING",
     * meaning the comment is queued and not yet sent.
     */
    public synchronized HashMap<String, Object> enqueueComment(HashMap<String, String> commentBean) {

        if ((commentBean == null) || (commentBean.isEmpty())) {
            return null;
        }

        synchronized (mCommentList) {
            mCommentList.add(commentBean);
            // Wakes the worker if it is waiting on an empty queue, on the network back-off, or
            // after an abort.
            mCommentList.notifyAll();
            work();
        }

        HashMap<String, Object> response = new HashMap<>();
        response.put("RESP", "OK_PENDING");
        return response;

    }

    class CommentsLoader extends Thread {

        @Override
        public void run() {
            try {
            while (true) {

                    // Wait for new items added to the queue
                    synchronized (mCommentList) {
                        // An if rather than a loop, so a wake-up with an empty queue falls through
                        // to the size check below and comes back here.
                        if (mCommentList.size() == 0) {
                            mCommentList.wait();
                        }
                    }

                    // Make sure there is at least a new item
                    if (mCommentList.size() != 0) {
                        synchronized (mCommentList) {
                            // Take the top comment without removing it
                            mCurrentComment = (HashMap) mCommentList.peek();
                            mMediaFilename = mCurrentComment.get("media_filename");

                            if (mMediaFilename == null) {
                                // A comment without "media_filename" has no file to send; it is
                                // dropped and the worker goes on with the next one.
                                mCommentList.remove();
                                continue;
                            }

                            mMediaFilename.split("/");

                            String fln = mMediaFilename;

                            mMediaFilename = fln;

                            // Notify upload process
                            sendPrivateMessage(EVENT_UPLOAD_STARTED, 0, 0);

                            // Post the comment on the server
                            HashMap<String, Object> response = mFeedAgent.postComment(mCurrentComment, mCommentProgresslistener);

                            // A null response, or one without RESP, leaves the comment queued. The
                            // worker sleeps 20 s while holding the list lock, so enqueueComment
                            // callers block until the sleep ends.
                            if (response == null || !response.containsKey("RESP")) {
                                sendPrivateMessage(EVENT_UPLOAD_FAILED, 0, 0);
                                Thread.sleep(20 * 1000);
                            } else {
                                // Each open activity is told about the comment's article only when
                                // its instance exists. The player is skipped while paused.
                                if (mCurrentComment.containsKey("article")) {
                                    String ns = mCurrentComment.get("article");
                                    if ((PlayerActivity.getInstance() != null) && (!PlayerActivity.getInstance().isPaused())) {
                                        Bundle data = new Bundle();
                                        data.putString("ROOM", ns);
                                        PlayerActivity.getInstance().notifyRoom(mCurrentComment.get("article"), data);
                                    }
                                    if (CommentsActivity.getInstance() != null) {
                                        Bundle data = new Bundle();
                                        data.putString("ROOM", ns);
                                        CommentsActivity.getInstance().notifyRoom(mCurrentComment.get("article"), data);
                                    }

                                    if (FeedViewActivity.getInstance() != null) {
                                        Bundle data = new Bundle();
                                        data.putString("ROOM", ns);
                                        FeedViewActivity.getInstance().notifyRoom(mCurrentComment.get("article"), data);
                                    }
                                }
                                // Remove uploaded comment from list
                                mCommentList.remove();
                                // Notify upload process
                                String resStr = (String) response.get("RESP");
                                // A response with RESP but a value other than "OK" counts as
                                // failed, yet the comment has already been removed and is not
                                // retried.
                                if (resStr != null && resStr.equals("OK"))
                                    sendPrivateMessage(EVENT_UPLOAD_FINISHED, 0, 0);
                                else
                                    sendPrivateMessage(EVENT_UPLOAD_FAILED, 0, 0);
                            }

                            // Check abortion request
                            if (mAbortUpload.getAndSet(false)) {
                                synchronized (mCommentList) {
                                    mCommentList.clear();
                                    // After clearing, the worker waits for the next enqueueComment
                                    // before the aborted notification is sent.
                                    mCommentList.wait();
                                    sendPrivateMessage(EVENT_UPLOAD_ABORTED, 0, 0);
                                }
                            }


                            // Without a network the worker sleeps until the next enqueueComment
                            // wakes it, or for 20 s, and then tries again.
                            if (!isInternetAvailable()) {
                                synchronized (mCommentList) {
                                    mCommentList.wait(20 * 1000);
                                }
                            }
                        }
                    }
            }
            } catch (InterruptedException ignored) {

            }
        }
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return netInfo!=null && netInfo.isConnected();
    }

    CountingFileRequestBody.ProgressListener mCommentProgresslistener = new CountingFileRequestBody.ProgressListener() {
        @Override
        public void transferred(int num) {

            // Runs on the uploading thread. It forwards the transferred value as arg1 so
            // updateProgress handles it on the main thread.
            sendPrivateMessage(EVENT_UPLOAD_PROGRESS, num, 0);


        }
    };
    /**
     * Set by updateProgress when the notification is refreshed. Its first value of zero makes the
     * first measured interval large, so an early update follows soon after.
     */
    long startTime;


    long elapsedTime = 0;

}
