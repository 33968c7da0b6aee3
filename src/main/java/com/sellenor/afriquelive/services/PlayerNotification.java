/*
 * Keeps a foreground notification for radio playback. While a station plays it shows a stop
 * button, and otherwise a play button, with the station name and, when a logo URL is known, its
 * image. Other components reach the running service through getInstance() and post player state
 * messages to getHandler(). handleMessage maps each message id to showStopNotification() or
 * showPlayNotification(). Taps on the notification come back as intents to onStartCommand, which
 * starts playback through FragmentsController, stops it through PlaybackService, or leaves the
 * foreground. Both builders read the shared station name and logo fields and post under
 * notification id 101, so each replaces the other in the status bar.
 */
package com.sellenor.afriquelive.services;

import com.sellenor.afriquelive.net.OkHttp3Downloader_2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PlayerNotification extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * callers must check it before posting to the handler.
     */
    static PlayerNotification mInstance;
    protected String mMeta = "";
    protected String mStationName = "";
    protected String mStationLogo;
    private final String LOG_TAG = "PlayerNotification";
    Notification status;
    private NotificationManager notifManager;
    Picasso mPicasso;
    NotificationChannel mChannel = null;
    /**
     * Id of the last message handled, used to drop a repeat of the same state; it starts at -1, so
     * the first message is handled unless its id is -1.
     */
    int last_msg_id = -1;
    protected Handler msgHandler;
    /**
     * Last non-null intent passed to onStartCommand, returned by getServiceIntent().
     */
    private Intent mServiceIntent;

    public PlayerNotification() {
        // Built without a Looper argument, the handler binds to the thread that constructs the
        // service, which the system does on the main thread, so messages are handled one at a time
        // there.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each message carries its id in its data bundle under MSG_ID; a message without
                // that key reads as id 0.
                int msg_id = msg.getData().getInt("MSG_ID");
                // A repeated state is dropped; each metadata update (210) may carry a new title
                // or logo.
                if (last_msg_id == msg_id && msg_id != 210) {
                    return;
                }

                msg.getData().getBundle("PAYLOAD");
                PlaybackService player = null;
                // The player comes from the FragmentsController instance and stays null when that
                // activity is gone; only case 210 uses it.
                if (FragmentsController.getInstance() != null) {
                    player = FragmentsController.getInstance().getPlayer();
                }

                // Player messages that switch the notification to the stop or play button
                switch (msg_id) {
                    case 100:
                    case 106:
                    case 109:
                        // Other failures are logged by the inner catch, and linkage errors from
                        // the notification classes are swallowed by the outer one, so neither
                        // escapes handleMessage.
                        try {
                            try {
                                showStopNotification();
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "Error: " + e);
                            }
                        } catch (NoSuchMethodError | NoClassDefFoundError error) {
                        }
                        break;
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 112:
                    case 200:
                        try {
                            try {
                                showPlayNotification();
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "Error: " + e);
                            }
                        } catch (NoSuchMethodError | NoClassDefFoundError error) {
                        }
                        break;
                    case 210:
                        if (player == null) {
                            break;
                        }

                        // The title is copied only when the stream reports one, so a missing title
                        // keeps the previous value of mMeta.
                        if (player.getMetaStreamTitle() != null) {
                            String meta = player.getCurrentTitle();
                            mMeta = meta;
                        }

                        String logoUrl = player.getMetaStreamUrl();
                        // Only URLs ending in .jpg or .png become the logo. One ending in .png is
                        // taken, while one ending in .jpeg or with a query after the extension
                        // leaves the current logo unchanged.
                        if ((logoUrl != null) && !logoUrl.equals("") && (logoUrl.endsWith(".jpg") || logoUrl.endsWith(".png"))) {
                            setStationLogo(logoUrl);
                        }

                        // A metadata update always redraws the stop layout, which picks up the new
                        // logo.
                        try {
                            showStopNotification();
                        } catch (NoSuchMethodError error) {
                            Log.d(LOG_TAG, "Error: " + error);
                        } catch (Exception | NoClassDefFoundError e) {
                        }
                        break;
                }

                // Recorded for every message, even ids with no case. So the sequence 100, 210, 100
                // handles all three, while 100, 100 drops the second.
                last_msg_id = msg_id;
            }
        };

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding; the service is driven only by start intents and its
        // handler.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Picasso instance built on the OkHttp client from APIClient; it loads the station logo
        // for both notification layouts.
        this.mPicasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader_2(APIClient.getUnsafeOkHttpClient()))
                .build();
    }

    public static PlayerNotification getInstance() {
        return mInstance;
    }

    public String getStationName() {
        // Turns a null name into an empty string so the channel ids and notification text built
        // from it are never null.
        if (mStationName == null) {
            mStationName = "";
        }
        return mStationName;
    }

    public void setStationName(String name) {
        this.mStationName = name;
    }

    public void setStationLogo(String logo) {
        this.mStationLogo = logo;
    }

    Intent getServiceIntent() {
        return mServiceIntent;
    }

    @Override
    public void onDestroy() {
        mInstance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY service recreated by the system receives a null intent; it then keeps
        // running without updating the notification.
        if (intent == null) {
            return START_STICKY;
        }

        mServiceIntent = intent;

        // The play, stop and stopforeground actions match the pending intents built by the two
        // notification builders; startforeground, prev and next are not set anywhere in this
        // class.
        if (intent.getAction().equals("com.sellenor.afriquelive.action.startforeground")) {
            showStopNotification();
        } else if (intent.getAction().equals("com.sellenor.afriquelive.action.prev")) {
            // The previous and next actions only show a toast and log; they do not change
            // playback.
            Toast.makeText(this, "Clicked Previous", Toast.LENGTH_SHORT).show();
            Log.i(LOG_TAG, "Clicked Previous");
        } else if (intent.getAction().equals("com.sellenor.afriquelive.action.play")) {

            // Play is attempted only when the activity and its player both exist; otherwise the
            // tap does nothing.
            if ((FragmentsController.getInstance() != null) && (FragmentsController.getInstance().mPlayer != null)) {
                FragmentsController.getInstance().Play();
            }

        } else if (intent.getAction().equals("com.sellenor.afriquelive.action.stop")) {
            // Stopping goes through PlaybackService; when no FragmentsController instance exists,
            // this service also stops itself.
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().sendStopSignal();
            }
            if (FragmentsController.getInstance() == null) {
                stopMe();
            }
        } else if (intent.getAction().equals("com.sellenor.afriquelive.action.next")) {
            Toast.makeText(this, "Clicked Next", Toast.LENGTH_SHORT).show();
            Log.i(LOG_TAG, "Clicked Next");
        } else if (intent.getAction().equals(
                "com.sellenor.afriquelive.action.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // The collapse button leaves the foreground, which removes the notification, and then
            // ends the service.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    public void stopMe() {
        // Leaving the foreground with true removes the notification before stopSelf ends the
        // service.
        stopForeground(true);
        stopSelf();
    }

    @SuppressLint("NewApi")
    private void showPlayNotification() {
        // The play layout uses a channel id distinct from the stop layout: for a station named
        // Alpha it is Alphaplay, while showStopNotification uses Alpha.
        String NOTIFICATION_CHANNEL_ID = getStationName() + "play";
        String notGroup = getPackageName();

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(this.getPackageName(), R.layout.statusbar_player_controls);
        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);

        // Default art goes only into the expanded layout; both layouts get the logo later if it
        // loads.
        bigViews.setImageViewBitmap(R.id.status_bar_album_art, Config.getDefaultAlbumArt(this));


        Intent notificationIntent = new Intent(this,
                FragmentsController.class);
        notificationIntent.setAction("com.sellenor.afriquelive.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the body opens FragmentsController in a fresh task, since CLEAR_TASK together
        // with NEW_TASK clears any existing activities of that task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, PlayerNotification.class);
        previousIntent.setAction("com.sellenor.afriquelive.action.play");
        // Both service pending intents use request code 0 and no flags. They stay distinct because
        // their actions differ, and an existing matching one is reused.
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent closeIntent = new Intent(this, PlayerNotification.class);
        closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
        PendingIntent enditpendingIntent = PendingIntent
                .getService(this, 0, closeIntent, 0);

        // The play button sends the play action back to onStartCommand, which starts the player.
        views.setOnClickPendingIntent(R.id.status_bar_play, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, ppreviousIntent);


        views.setOnClickPendingIntent(R.id.status_bar_collapse,
                enditpendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse,
                enditpendingIntent);

        views.setImageViewResource(R.id.status_bar_play,
                R.mipmap.ic_action_playback_play);
        bigViews.setImageViewResource(R.id.status_bar_play,
                R.mipmap.ic_action_playback_play);


        views.setTextViewText(R.id.status_bar_track_name, getStationName());
        bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());

        // The player's current logo, when set, replaces the stored logo before the image load
        // below.
        if (PlaybackService.getInstance() != null) {
            if (FragmentsController.getInstance() != null) {
                PlaybackService player = FragmentsController.getInstance().getPlayer();
                if (player != null) {
                    if (player.getCurrentStationLogo() != null) {
                        setStationLogo(player.getCurrentStationLogo());
                    }
                }
            }
        }

        if (notifManager == null) {
            notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Channel setup failures are ignored, and the notification is still built.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notifManager.getNotificationChannel(notGroup) == null) {
                    // The channel has low importance and no vibration, sound or lights, so
                    // repeated updates of the ongoing notification stay silent.
                    NotificationChannel serviceChannel = new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            getStationName(),
                            NotificationManager.IMPORTANCE_LOW
                    );
                    serviceChannel.enableVibration(false);
                    serviceChannel.setSound(null, null);
                    serviceChannel.enableLights(false);
                    notifManager.createNotificationChannel(serviceChannel);
                }
            }
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
        }

        try {
            // On Android O and later a notification must name a channel to be shown; older
            // releases take none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                status = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification_player3)
                        .setContentText(getStationName())
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .build();
            } else {
                status = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification_player3)
                        .setContentText(getStationName())
                        .build();
            }
        } catch (NoSuchMethodError err) {
            // If the builder methods are missing, nothing is posted and the service does not enter
            // the foreground.
            return;
        }

        status.contentView = views;
        status.bigContentView = bigViews;
        // Assigning flags replaces any set by the builder and leaves only the ongoing flag, so the
        // user cannot swipe the notification away.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.mipmap.ic_notification_player3;
        status.contentIntent = pendingIntent;

        if (mStationLogo != null && !mStationLogo.equals("")) {
            if (mPicasso != null) {
                // Unless the image is already in memory, Picasso calls onPrepareLoad first, so the
                // notification goes to the foreground at once with default art. onBitmapLoaded
                // then posts it again with the logo and its reflection, and onBitmapFailed keeps
                // the default art.
                mPicasso.load(mStationLogo).transform(new ReflectionTransform()).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                        bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                        myStartForeground(101, status);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        myStartForeground(101, status);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        myStartForeground(101, status);
                    }
                });
            }
        } else {
            // Without a logo URL the notification is posted at once.
            myStartForeground(101, status);
        }
    }

    /**
     * The service runs already (this is called from its own start command), so it only goes to
     * the foreground: starting itself again would hand it the same command again, endlessly.
     */
    private void myStartForeground(int id, Notification notification) {
        startForeground(id, notification);
    }

    @SuppressLint("NewApi")
    private void showStopNotification() {
        // The stop channel id is the bare station name, so a change of station leads to a new
        // channel below.
        String NOTIFICATION_CHANNEL_ID = getStationName();
        String notGroup = getPackageName();

        RemoteViews views = new RemoteViews(notGroup, R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(notGroup, R.layout.statusbar_player_controls);
        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);

        bigViews.setImageViewBitmap(R.id.status_bar_album_art, Config.getDefaultAlbumArt(this));

        Intent notificationIntent = new Intent(this, FragmentsController.class);
        notificationIntent.setAction("com.sellenor.afriquelive.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, PlayerNotification.class);
        // The button sends the stop action, which onStartCommand passes on to PlaybackService.
        previousIntent.setAction("com.sellenor.afriquelive.action.stop");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent closeIntent = new Intent(this, PlayerNotification.class);
        closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
        PendingIntent enditpendingIntent = PendingIntent
                .getService(this, 0, closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, ppreviousIntent);


        views.setOnClickPendingIntent(R.id.status_bar_collapse, enditpendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, enditpendingIntent);

        // The stop icon matches the action the button sends.
        views.setImageViewResource(R.id.status_bar_play, R.mipmap.ic_action_playback_stop);
        bigViews.setImageViewResource(R.id.status_bar_play, R.mipmap.ic_action_playback_stop);


        views.setTextViewText(R.id.status_bar_track_name, getStationName());
        bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());


        if (notifManager == null) {
            notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is kept in mChannel and recreated only when the station name
                // changes. Going from Alpha to Beta creates a second channel, Beta, while a repeat
                // of Alpha reuses the first.
                if (mChannel == null || !mChannel.getId().equals(NOTIFICATION_CHANNEL_ID)) {
                    mChannel = new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            getStationName(),
                            NotificationManager.IMPORTANCE_LOW
                    );

                    mChannel.enableVibration(false);
                    mChannel.setSound(null, null);
                    mChannel.enableLights(false);
                    notifManager.createNotificationChannel(mChannel);
                }
            }
        } catch (Exception e) {
            // Here failures are printed, and the notification is still built.
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                status = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification_player3)
                        .setContentText(getStationName())
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .build();
            } else {
                status = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification_player3)
                        .setContentText(getStationName())
                        .build();
            }
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
            return;
        }

        status.contentView = views;
        status.bigContentView = bigViews;
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.mipmap.ic_notification_player3;
        status.contentIntent = pendingIntent;

        // Here the logo is refreshed after the notification is built, unlike in
        // showPlayNotification, but still before the image load that reads it.
        if (PlaybackService.getInstance() != null) {
            if (FragmentsController.getInstance() != null) {
                PlaybackService player = FragmentsController.getInstance().getPlayer();
                if (player != null) {
                    if (player.getCurrentStationLogo() != null) {
                        setStationLogo(player.getCurrentStationLogo());
                    }
                }
            }
        }

        if (mStationLogo != null && !mStationLogo.equals("")) {
            if (mPicasso != null) {
                // Same sequence as in showPlayNotification: the notification is posted with
                // default art, then posted again with the logo when it arrives.
                mPicasso.load(mStationLogo).transform(new ReflectionTransform()).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                        bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                        myStartForeground(101, status);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        myStartForeground(101, status);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        myStartForeground(101, status);
                    }
                });
            }
        } else {
            myStartForeground(101, status);
        }

    }

    /**
     * Callers post state messages here; the ids acted on are those in the switch of handleMessage.
     */
    public Handler getHandler() {
        return msgHandler;
    }
}
