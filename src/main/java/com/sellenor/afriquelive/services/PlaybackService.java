/*
 * Plays internet radio streams inside an Android Service that clients bind to and control through
 * message codes. A start request goes through startPlayer or sendPlaySignal, then a background
 * thread calls listen. listen resolves M3U playlists, classifies the stream with
 * detectStreamHeader, and hands it to either a MultiPlayer (listenAlt) or an ArrayAACPlayer
 * (listen_native). Decoder callbacks update shared status flags and broadcast integer state codes
 * through notifyState to every registered Handler. Phone-call and audio-focus listeners stop
 * playback and later replay currentUrl. Players, handlers and current-station values live in
 * static fields, so they outlive any one service object until onDestroy clears them.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.utils.AsxParser;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.ArrayAACPlayer;
import com.spoledge.aacplayer.ArrayDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.Playlist;

/**
 * Both decoder libraries report to the same callback methods below, so the status flags and state
 * codes behave the same whichever player is active.
 */
public class PlaybackService extends Service implements PlayerCallback, com.spoledge.aacplayer.PlayerCallback {
    private static final String LOG_TAG = PlaybackService.class.getName();

    /**
     * Set in onCreate and again on every notifyState, and cleared in onDestroy, so getInstance
     * returns null before creation and after destruction.
     */
    static PlaybackService mInstance;
    /**
     * The most recent thread started by startPlayer; it is interrupted by the next startPlayer and
     * by stopPlayer.
     */
    Thread mPlayThread;

    /**
     * Static, so at most one AAC player exists per process; listen_native replaces it and
     * listenAlt drops the reference.
     */
    private static AACPlayer aacPlayer;
    /**
     * Set when a start begins and cleared by the playerStarted, playerStopped and exception
     * callbacks; isPlaying counts it as playing.
     */
    private boolean isPreparingNative = false;
    private boolean isBufferringNative = false;

    private boolean isRelauching = false;
    /**
     * Set only when a call or focus loss actually stopped playback, so a later idle or gain event
     * restarts only streams that were interrupted.
     */
    private boolean isPausedInCall = false;
    /**
     * onBind adds one and onUnbind subtracts one; onUnbind stops the service when this reaches
     * zero and nothing plays.
     */
    private int bindCount = 0;

    private NotificationManager notificationManager;
    private boolean mAudioFocusGranted = false;
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    private ArrayList<View> bufferTVList = new ArrayList<View>();
    private boolean IsNativePlaying = false;

    private FeedManager mFeedMan;

    /**
     * Created lazily by setHandler and guarded by HandlerListLock. onDestroy sets it to null, and
     * notifyState then drops messages until setHandler creates it again.
     */
    private static ArrayList<Handler> HandlerList;
    private static final Object HandlerListLock = new Object();
    /**
     * Reset at the start of listen and in nativeStop, and filled by playerMetadata.
     */
    private static volatile String mStreamTitle = "";
    private static volatile String mStreamUrl = "";

    private static volatile String currentUrl;
    private static volatile String currentTitle;
    private static volatile String currentStationName;
    private static volatile String currentStationLogo;


    /**
     * Value of the icy-br header seen by the last detectStreamHeader call; listen_native parses it
     * as the bitrate argument, using -1 when it is empty or not a number.
     */
    private static String streamBr = "";
    /**
     * Candidate URLs taken from the last ASX or [Reference] body; detectStreamHeader resets it to
     * null before each probe.
     */
    private static ArrayList<String> StreamASX;
    private Thread updateProgressThread;
    /**
     * Buffer fill in percent from the last PCM feed callback, sent with code 110.
     */
    private float percent = 0;

    /**
     * Last code broadcast by notifyState; isPreparing compares it with 109, the code sent whenever
     * a start begins.
     */
    private int mLastMessage = 0;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    private static MultiPlayer multiPlayer;
    /**
     * Supplied by playerAudioTrackCreated; isPlayingAlt reads its play state to decide whether
     * MultiPlayer output is running.
     */
    static AudioTrack mAudioTrack;

    public static PlaybackService getInstance() {
        return mInstance;
    }

    public class ListenBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        // Registers call-state monitoring that lasts for the service's lifetime; onDestroy
        // unregisters the listener with LISTEN_NONE.
        mInstance = this;
        mFeedMan = new FeedManager(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.w(LOG_TAG, "Playback service created");

        MultiPlayer.initHandler();

        // Reads the current and maximum music volume and writes the current value back unchanged;
        // any exception here is ignored so creation continues.
        try {
            AudioManager mgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

				int SystemCurVolume= mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				int SystemMaxVolume= mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mgr.setStreamVolume(AudioManager.STREAM_MUSIC, mgr.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
				
        } catch (Exception e) {
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both stop playback; idle restarts it only when
                // pauseOnFocusLost set isPausedInCall.
                switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseOnFocusLost();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    resumeOnFocusGain();
                    break;
                default:
                    break;
                }
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Builds the focus listener once and reuses it until abandonAudioFocus clears it. Full loss
     * also clears mAudioFocusGranted so the next requestAudioFocus asks again. Transient loss
     * stops playback but keeps the flag, and GAIN then restarts it. Duck and transient-gain events
     * are only logged.
     */
    private void initAudioFocusListener() {
        if (mOnAudioFocusChangeListener != null) {
            return;
        }
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN");
                    resumeOnFocusGain();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Log.e(LOG_TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS");
                    mAudioFocusGranted = false;
                    pauseOnFocusLost();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    pauseOnFocusLost();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                default:
                    break;
                }
            }

        };

    }

    /**
     * Acts only when isPlaying reports true, which includes a start still in progress; stop tears
     * the player down and the flag records that a restart is owed.
     */
    private void pauseOnFocusLost() {
        if (isPlaying()) {
            stop();
            isPausedInCall = true;
        }
    }

    private void resumeOnFocusGain() {
        // The flag is cleared before the task starts, so a second idle or gain event cannot launch
        // a second listen.
        if (isPausedInCall) {
            isPausedInCall = false;
            AsyncTask<String, Integer, Integer> lAsyncTask = new AsyncListen();
            // On API 11 and later the task runs on the thread-pool executor so it does not wait
            // behind other AsyncTasks on the serial default executor.
            if (Build.VERSION.SDK_INT >= 11) {
                lAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
            } else {
                lAsyncTask.execute(new String[] {});
            }
        }
    }

    /**
     * Asks the system only while focus is not yet held and returns the current flag; a denied
     * request leaves the flag false so the next call asks again.
     */
    private boolean requestAudioFocus() {
        initAudioFocusListener();
        if (!mAudioFocusGranted) {
            int result = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                    mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            } else {
                Log.e(LOG_TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
            }
        }
        return mAudioFocusGranted;
    }

    /**
     * The listener reference is dropped whether or not abandoning succeeded, so the next
     * requestAudioFocus builds a fresh listener.
     */
    private void abandonAudioFocus() {
        int result = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocus(mOnAudioFocusChangeListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        } else {
            Log.e(LOG_TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        }
        mOnAudioFocusChangeListener = null;
    }

    /**
     * Each call returns a new binder whose getService gives this service object.
     */
    public IBinder onBind(Intent intent) {
        bindCount++;
        return new ListenBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Focus is abandoned on every unbind, even when other clients stay bound. The service
        // stops itself only if no client remains and nothing is playing or preparing. Returning
        // false means the system does not call onRebind.
        bindCount--;
        if (!isPlaying() && bindCount == 0 && !isPreparingNative) {
            Log.w(LOG_TAG, "Will stop self");
            stopSelf();
        }
        abandonAudioFocus();
        return false;
    }

    public boolean isPreparing() {
        try {
            if (mLastMessage == 109)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With a MultiPlayer the answer comes from the AudioTrack state. With an AAC player, preparing
     * and relaunch flags also count as playing, so a start in progress reads as playing. With
     * neither, it is true only while the last broadcast was 109.
     */
    public boolean isPlaying() {
        boolean lRet = false;

        if (multiPlayer != null) {// ANDROID PLAYER
            return isPlayingAlt();
        }
        // AAC PLAYER
        else if (aacPlayer != null) {
            if (isPreparingNative)
                lRet = true;
            else if (IsNativePlaying)
                lRet = true;
            else if (isRelauching)
                lRet = true;
            else
                lRet = aacPlayer.isPlaying();
        } else {
            lRet = isPreparing();
        }
        return lRet;
    }

    /**
     * True from the first PCM feed callback until a start, stop or exception callback clears it.
     */
    public boolean isBuffering() {
        boolean lRet = false;
        lRet = isBufferringNative;
        return lRet;
    }


    public String getMetaStreamTitle() {
        return mStreamTitle;
    }

    public String getMetaStreamUrl() {
        return mStreamUrl;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public String getPlayedUrl() {
        return currentUrl;
    }

    public void setStationUrl(String url) {
        currentUrl = url;
    }

    public void setCurrentTitle(String title) {
        currentTitle = title;
    }

    public String getCurrentStationName() {
        return currentStationName;
    }

    public void setCurrentStationName(String name) {
        currentStationName = name;
    }

    public String getCurrentStationLogo() {
        return currentStationLogo;
    }

    /**
     * The assignment runs on a new thread, so getCurrentStationLogo called right after may still
     * return the previous logo; the field is volatile, so the value shows once that thread has
     * run.
     */
    public void setCurrentStationLogo(final String logo) {
        Thread xx = new Thread(new Runnable() {

            @Override
            public void run() {
                currentStationLogo = logo;
            }
        });
        xx.start();
    }

    /**
     * nativeStop already broadcasts 101, so handlers receive that code more than once per stop.
     */
    public void stop() {
        Log.d(LOG_TAG, "stop");
        nativeStop();
        notifyState(101);
    }

    /**
     * Reports false until playerAudioTrackCreated has supplied a track, even while a MultiPlayer
     * is connecting.
     */
    private boolean isPlayingAlt() {
        boolean lRet = false;

        if (multiPlayer == null) {
            return false;
        }

        if (mAudioTrack == null) {
            return false;
        } else {
            lRet = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }
        return lRet;
    }

    /**
     * Clears the track with the player, so isPlayingAlt reports false right after a stop.
     */
    private void stopAlt() {
        if (multiPlayer != null) {
            multiPlayer.stop();
            multiPlayer = null;
            mAudioTrack = null;
        }
    }

    /**
     * tipo selects the ArrayDecoder; listen passes 8 on both of its paths. The previous AAC player
     * is fully stopped before the new one is built.
     */
    private void listen_native(String url, int tipo) {
        if (aacPlayer != null) {
            aacPlayer.stop(true);
            aacPlayer = null;
        }
        multiPlayer = null;
        aacPlayer = new ArrayAACPlayer(ArrayDecoder.create(tipo), this, 3000, 1400);
        isPreparingNative = true;
        notifyState(109);

        // Example: streamBr "128" gives 128; "abc" logs a warning and leaves -1; an empty value
        // skips parsing and also leaves -1.
        int brint = -1;
        if (streamBr != null && !streamBr.equals("")) {
            try {
                brint = Integer.parseInt(streamBr);
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Wrong br: " + streamBr);
            }
        }
        // Start failures are only logged here; failures after start arrive through the exception
        // callbacks.
        try {
            if (aacPlayer != null) {
            	aacPlayer.playAsync(url, brint);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error starting stream: " + e);
        }
    }

    /**
     * Sends a HEAD request and returns true only for status 200. Redirect following is a static
     * HttpURLConnection setting, so disabling it affects every later connection in the process,
     * and a 3xx answer counts as failure. This does network I/O and must run off the main thread.
     */
    public static boolean probeUrl(String url) {
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            int statusCode = con.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Synchronized, so calls from play threads and AsyncListen run one at a time. The same-URL
     * early return checks only the AAC player, so a repeated URL that plays through MultiPlayer is
     * restarted.
     */
    public synchronized void listen(String url, boolean tryMulti) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mStreamUrl = "";
        mStreamTitle = "";
        if (currentUrl != null && url != null && currentUrl.equals(url)) {
            if (aacPlayer != null && aacPlayer.isPlaying()) {
                return;
            }
        }
        isPreparingNative = true;
        notifyState(109);

        String real_url = url;

        if (real_url.contains(" ")) {
            real_url = real_url.split(" ")[0].trim();
        } else if (real_url.contains(".flv")) {
            real_url = real_url.replace(".flv", ".mp3");
        } else if (real_url.endsWith(".m3u") || real_url.endsWith(".m3u8")) {
            String base = null;

            try {
                String[] segs = new URI(real_url).getPath().split("/");
                base = segs[segs.length - 1];
                InputStream is = new URL(real_url).openStream();
                Playlist playlist;
                try {
                    playlist = Playlist.parse(is);
                } finally {
                    is.close();
                }
                if (playlist != null) {
                    boolean founded = false;
                    // The first media entry that answers the HEAD probe with 200 wins. If none
                    // does, real_url keeps the last entry tried even though its probe failed.
                    // Nested playlists are opened one level deep, and a hit inside one ends the
                    // outer loop on its next element.
                    for (Element e : playlist.getElements()) {
                        if (e == null) {
                            continue;
                        }
                        if (founded) {
                            break;
                        }
                        if (e.isMedia()) {
                            real_url = e.getURI().toString();
                            // relative entries are resolved against the playlist location
                            if (!real_url.contains("http://") && !real_url.contains("https://") && base != null) {
                                real_url = url.replace(base, real_url);
                            }
                            founded = probeUrl(real_url);
                            if (founded) {
                                break;
                            }
                        }
                        if (e.isPlayList()) {
                            String i2ss = e.getURI().toString();
                            if (!i2ss.contains("http://") && !i2ss.contains("https://") && base != null) {
                                i2ss = url.replace(base, i2ss);
                            }

                            InputStream i2s = new URL(i2ss).openStream();
                            Playlist playlist2;
                            try {
                                playlist2 = Playlist.parse(i2s);
                            } finally {
                                i2s.close();
                            }
                            for (Element e2 : playlist2.getElements()) {
                                if (e2 == null) {
                                    continue;
                                }
                                if (e2.isMedia()) {
                                    real_url = e2.getURI().toString();
                                    if (!real_url.contains("http://") && !real_url.contains("https://") && base != null) {
                                        real_url = url.replace(base, real_url);
                                    }
                                    founded = probeUrl(real_url);
                                    if (founded) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.w(LOG_TAG, "listen()");
        // currentUrl holds the resolved URL, so a later resume through AsyncListen replays the
        // resolved stream rather than the playlist.
        currentUrl = real_url;
        requestAudioFocus();
        isRelauching = false;
        notifyState(109);
        
        // 1000, 9000 and 4000 go to MultiPlayer, 2000 goes to the AAC decoder, and 3000 picks an
        // entry from StreamASX. 1001, 8000 and 8001 only broadcast 111, 200 or 112 and start
        // nothing.
        switch (detectStreamHeader(real_url)) {
        case 1000:
            listenAlt(real_url);
            break;
        case 1001:
            notifyState(111);
            break;
            
        case 8000:
            notifyState(200);
            break;
            
        case 2000:
            listen_native(real_url, 8);
            break;
            
        case 3000:
            String play_url = null;
            if (StreamASX != null) {
                for (int i = 0; i < StreamASX.size(); i++) {
                    if (StreamASX.get(i).contains("mms")) {
                        play_url = StreamASX.get(i);
                        break;
                    } else if (StreamASX.get(i).contains("mmsh")) {
                        play_url = StreamASX.get(i);
                        break;
                    } else if (StreamASX.get(i).contains("asf")) {
                        play_url = StreamASX.get(i);
                        break;
                    } else if (!StreamASX.get(i).contains("asx")) {
                        play_url = StreamASX.get(i);
                    }
                }
            }
            Log.w(LOG_TAG, "play_url: " + play_url);
            // When no entry qualifies, no player starts and no further code is sent, so handlers
            // last saw 109.
            if (play_url != null) {
                listen_native(play_url, 8);
            }
            break;
        case 8001:
            notifyState(112);
            break;
        case 9000:
            listenAlt(real_url);
            break;
        case 4000:
            listenAlt(real_url);
            break;
        default:
            break;
        }
        // Posted for every outcome of the switch, including the error codes.
        mFeedMan.postPlaylist(currentStationName, currentUrl);
        IsNativePlaying = false;
    }

    /**
     * Stops any earlier MultiPlayer and drops the AAC reference so that isPlaying consults the
     * MultiPlayer path.
     */
    private void listenAlt(String url) {
        stopAlt();
        aacPlayer = null;
        isPreparingNative = true;
        notifyState(109);
        mStreamTitle = "";
        multiPlayer = new MultiPlayer(PlaybackService.this, 1500, 700);
        multiPlayer.playAsync(url);
    }

    /**
     * Stops both players, clears metadata and all start flags, then broadcasts 101.
     */
    private void nativeStop() {
        mStreamUrl = "";
        mStreamTitle = "";
        stopAlt();

        if (aacPlayer != null) {
            aacPlayer.stop(true);
            aacPlayer = null;
        }
        IsNativePlaying = false;
        isPreparingNative = false;
        notifyState(101);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.w(LOG_TAG, "Service exiting");

        // Waits at most three seconds for the progress thread so destruction cannot block
        // indefinitely.
        if (updateProgressThread != null) {
            updateProgressThread.interrupt();
            try {
                updateProgressThread.join(3000);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        if (aacPlayer != null) {
            aacPlayer.stop(true);
        }
        // The static players, lists and instance are cleared so a later service object starts
        // fresh; clients must register their handlers again.
        aacPlayer = null;
        mInstance = null;
        bufferTVList = null;
        StreamASX = null;
        HandlerList = null;
        stopAlt();
        mAudioTrack = null;
        multiPlayer = null;
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The same handler is stored once however often it is registered.
     */
    public void setHandler(Handler handler) {
        synchronized (HandlerListLock) {
            if (HandlerList == null) {
                HandlerList = new ArrayList<Handler>();
            }
            if (!HandlerList.contains(handler))
                HandlerList.add(handler);
        }
    }

    public void unsetHandler(Handler handler) {
        synchronized (HandlerListLock) {
            if (HandlerList == null) {
                return;
            }
            HandlerList.remove(handler);
        }
    }

    // Sends the state message to every registered handler
    public synchronized void notifyState(int msgid) {
        // notifyState holds both the service monitor and HandlerListLock, so broadcasts never
        // interleave with handler registration. It also re-sets mInstance on every call.
        mInstance = this;
        synchronized (HandlerListLock) {

        if (HandlerList == null) {
            return;
        }
        // The size is read once before the loop; any exception inside the loop ends it, so
        // handlers later in the list miss that message.
        int sizeL = HandlerList.size();
        Log.d(LOG_TAG, "notify: " + msgid);
        if (HandlerList == null) {
            return;
        }
        // Recorded only once at least one handler list exists, so isPreparing depends on a handler
        // having been registered.
        mLastMessage = msgid;

        for (int i = 0; i < sizeL; i++) {

            try {
                if (HandlerList != null && HandlerList.get(i) != null) {

                    Handler handler = HandlerList.get(i);
                    Message mymsg = handler.obtainMessage();

                    Bundle info = new Bundle();
                    info.putInt("MSG_ID", msgid);
                    // Code 110 carries the buffer percent, and 210 carries the current stream
                    // title and URL; every other code sends only MSG_ID.
                    if (msgid == 110) {
                        info.putFloat("BUFFER", percent);
                    }
                    if (msgid == 210) {
                        info.putString("StreamTitle", mStreamTitle);
                        info.putString("StreamUrl", mStreamUrl);
                    }
                    mymsg.setData(info);
                    handler.sendMessage(mymsg);
                } else if (HandlerList != null) {
                    HandlerList.remove(i);
                }
            } catch (Exception e) {
                break;
            }

        }
        }
    }

    /**
     * Built with no Looper argument, so it uses the Looper of the thread constructing the service,
     * normally the main thread. Code 80090 expects a PAYLOAD bundle holding "url"; 80091 needs
     * none.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int msgId = b.getInt("MSG_ID");
            Bundle bI = b.getBundle("PAYLOAD");

            switch (msgId) {
            case 80090:
                String url = bI.getString("url");
                startPlayer(url);
                break;
            case 80091:
                stopPlayer();
                break;
            }
        }
    };

    /**
     * mPlayLock makes a start that arrives while a listen is running return without playing.
     * mStopLock makes a stop that arrives during another stop do nothing.
     */
    AtomicBoolean mPlayLock = new AtomicBoolean(false);
    AtomicBoolean mStopLock = new AtomicBoolean(false);

    /**
     * Replays currentUrl, which resumeOnFocusGain relies on to restart an interrupted stream.
     */
    private class AsyncListen extends AsyncTask<String, Integer, Integer> {
        protected Integer doInBackground(String... params) {
            try {
                listen(currentUrl, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }
    };

    /**
     * Can be called from any thread; the request then runs startPlayer on msgHandler's thread.
     */
    public void sendPlaySignal(String url) {
        Bundle b = new Bundle();
        b.putString("url", url);
        sendPrivateMessage(80090, b);
    }

    public void sendStopSignal() {
        sendPrivateMessage(80091, null);
    }

    private void sendPrivateMessage(int msgid, Bundle data) {

        Bundle info = new Bundle();
        info.putInt("MSG_ID", msgid);
        if (data != null) {
            info.putBundle("PAYLOAD", data);

        }
        Message msg = msgHandler.obtainMessage();
        msg.setData(info);

        msgHandler.sendMessage(msg);
    }

    /**
     * startService is asynchronous. When this runs on the main thread, the notification service
     * cannot have been created yet, so its handler is registered only on a later call that finds
     * it running.
     */
    private void startPlayNotificationService() {
        // Check PlayerNotification
        if (PlayerNotification.getInstance() == null) {
            Intent playNotificationIntent = new Intent(this, PlayerNotification.class);
            playNotificationIntent.setAction("com.sellenor.afriquelive.action.startforeground");
            startService(playNotificationIntent);
        }
        // Add Notification
        if (PlayerNotification.getInstance() != null) {
            setHandler(PlayerNotification.getInstance().getHandler());
        }
    }

    /**
     * A null URL is ignored before any thread or notification work starts. Interrupting the
     * previous thread does not stop a listen already running. While mPlayLock is held, the new URL
     * is dropped rather than queued.
     */
    public void startPlayer(String url) {
        Log.d(LOG_TAG, "startPlayer: " + url);
        if (url == null) {
            return;
        }

        startPlayNotificationService();
        try {
            if (mPlayThread != null) {
                mPlayThread.interrupt();
            }
        } catch (Exception e) {}
        
        mPlayThread = null;
        
        mPlayThread = new Thread() {
            private void doInBackground() {
                if (!mPlayLock.compareAndSet(false, true))
                    return;
                Log.d(LOG_TAG, "PlayLauncher: " + url);
                try {
                    listen(url, true);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Error Listining 1", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "Error Listining 2", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error Listining 3", e);
                } finally {
                    mPlayLock.set(false);
                }
            }

            public void run() {
                doInBackground();
            };
        };
        mPlayThread.start();
    }

    public void stopPlayer() {
        try {
            // The stop runs on its own thread so the caller, often msgHandler on the main thread,
            // does not wait on the synchronized notifyState.
            Thread t = new Thread() {
                public void run() {
                    if (mStopLock.get())
                        return;
                    mStopLock.set(true);
                    PlaybackService.this.stop(); // a bare stop() here would be Thread.stop()
                    notifyState(101);
                    mStopLock.set(false);
                };
            };
            t.start();
            if (mPlayThread != null) {
                mPlayThread.interrupt();
            }
        } catch (Exception e) {}
    }

 
    public int detectStreamHeader(String str_url) {
        /*
         * 1000 - MPEG 1001 - SERVER FULL 2000 - ASF/MMS 3000 - ASX/REFERENCE LIST 4000 - AAC 8000 - ERROR WRONG URL
         * 9000 - UNKNOWN 8001 - ERROR
         */
        System.setProperty("http.agent", "VLC/2.1.3 LibVLC/2.1.3");
        // Both properties are process-wide, so every later HttpURLConnection in the app sends this
        // agent and does not keep connections alive.
        System.setProperty("http.keepAlive", "false");

        int listen_type;
        HttpURLConnection urlConn = null;
        streamBr = "";
        StreamASX = null;

        // mms and mmsh URLs are classified from the scheme alone, with no network request.
        if (str_url.startsWith("mmsh://") || str_url.startsWith("mms://")) {
            listen_type = 2000;
            return listen_type;
        }

        // A URL containing "asx" starts as 3000 and skips the header scan; every other URL starts
        // as 9000 and the headers decide.
        if (str_url.contains("asx")) {
            listen_type = 3000;
        } else {
            listen_type = 9000;
        }

        try {
            URL url = new URL(str_url);
            urlConn = (HttpURLConnection) url.openConnection();
            // Icy-MetaData 1 asks a streaming server to include its ICY headers; a 5 second
            // connect timeout ends as 8001.
            urlConn.setRequestProperty("Icy-MetaData", "1");
            urlConn.setConnectTimeout(5000);
            urlConn.connect();

            Map<String, List<String>> map = urlConn.getHeaderFields();
            if (map == null) {
                urlConn.disconnect();
                return 1000;
            }
            if (listen_type == 9000) {
                // The HTTP status line has a null key, which is why the "Server Full" check reads
                // the value before the key test. A match breaks only the loop over one header's
                // values, so a later header can overwrite listen_type. Content-type "audio/aacp"
                // gives 4000 because aac is tested before mpeg.
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    for (String entrykw : entry.getValue()) {
                        String entry_key = entry.getKey();
                        if (entrykw != null && entrykw.equalsIgnoreCase("ICY 400 Server Full")) {
                            listen_type = 1001;
                            break;
                        }
                        if (entry_key != null) {
                            if (entry_key.toLowerCase().contains("content-type") && entrykw.toLowerCase().contains("aac")) {
                                listen_type = 4000;
                                break;

                            } else if (entry_key.toLowerCase().contains("content-type")
                                    && entrykw.toLowerCase().contains("mpeg")) {
                                listen_type = 1000;
                                break;

                            } else if (entrykw.toLowerCase().contains("asf")) {
                                listen_type = 2000;
                                break;

                            } else if (entrykw.toLowerCase().contains("asp")) {
                                listen_type = 3000;
                                break;

                            } else if (entrykw.toLowerCase().contains("x-ms-")) {
                                listen_type = 2000;
                                break;

                            } else if (entrykw.toLowerCase().contains("asx")) {
                                listen_type = 3000;
                                break;

                            }
                            // The bitrate is recorded only for values that matched none of the
                            // type tests above.
                            if (entry_key.toLowerCase().contains("icy-br")) {
                                streamBr = entrykw;
                                break;
                            }
                        }
                    }
                }
            }

        } catch (MalformedURLException e) {
            listen_type = 8000;
        } catch (IOException e) {
            listen_type = 8001;
        }
        // Only ASF and ASX results need the response body; every other result is returned right
        // away.
        if (listen_type != 3000 && listen_type != 2000) {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            return listen_type;
        }

        String data = "";
        ByteArrayOutputStream baf = new ByteArrayOutputStream();

        try {
            InputStream in = new BufferedInputStream(urlConn.getInputStream(), 12288);
            int current = 0, count = 0;
            // A playlist is short, while an ASF/MMS stream never ends: only its first 12288 bytes
            // are read, and the connection is closed after them.
            while (count++ < 12288 && (current = in.read()) != -1) {
                if (current >= 32) {
                    baf.write((byte) current);
                }
            }
            baf.close();
            urlConn.disconnect();
        } catch (IOException e) {}

        data = baf.toString();
        // The "ASX" test is case-sensitive, and lower-case href is rewritten to upper case before
        // parsing. A null parse result, or a body with neither marker, returns 2000, so listen
        // sends the original URL to the AAC decoder.
        if (data.contains("ASX")) {
            StreamASX = new AsxParser().parsing(data.trim().replaceAll("href", "HREF"));
            if (StreamASX == null) {
                return 2000;
            }
        } else {
            if (!data.contains("[Reference]")) {
                return 2000;
            }
            String[] sample = data.trim().replace("[Reference]", "").trim().replace("Ref1=", " ").trim()
                    .replace("Ref2=", " ").trim().replace("BaseURL=", " ").split(" ");
            if (sample != null) {
                StreamASX = new ArrayList<String>();
                for (int i = 0; i < sample.length; i++) {
                    StreamASX.add(sample[i].trim());
                }
            }
            if (StreamASX == null) {
                return 2000;
            }
        }
        listen_type = 3000;
        return listen_type;
    }
    
    
    

    @Override
    public void playerStarted() {
        // Clears the preparing and buffering flags and broadcasts 100.
        IsNativePlaying = true;
        isBufferringNative = false;
        isPreparingNative = false;
        notifyState(100);
    
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
        IsNativePlaying = true;
        float y = bufSizeMs;
        float x = bufCapacityMs;
        // Example: 700 ms buffered of a 1400 ms capacity gives 50.0. A zero capacity yields
        // infinity or NaN in float math rather than an exception. Every call broadcasts 110.
        percent = (y / x) * 100;

        isBufferringNative = true;
        notifyState(110);

    }

    @Override
    public void playerStopped(int arg0) {
        // The stop argument is ignored; the flags are cleared and 101 is broadcast.
        IsNativePlaying = false;
        isPreparingNative = false;
        isBufferringNative = false;
        notifyState(101);

    }

    @Override
    public void playerException(Throwable t) {
        // Decoder ids 4 and 8 stop with false, broadcast 102 and return before the 401 test. Any
        // other decoder stops with true and continues. The result is 200 only when the throwable
        // has a cause and its message contains "401", for example "HTTP 401"; otherwise it is 102.
        int error_type = 102;
        IsNativePlaying = false;
        isPreparingNative = false;
        isBufferringNative = false;

        if (aacPlayer != null) {
            long decoder = aacPlayer.getDecoder();
            if (decoder == 4L || decoder == 8L) {
                aacPlayer.stop(false);
                aacPlayer = null;
                isRelauching = false;
                notifyState(102);
                return;
            } else {
                aacPlayer.stop(true);
                aacPlayer = null;
            }
        }
        
        if (t != null && t.getCause() != null && t.getMessage() != null && t.getMessage().contains("401")) {
            error_type = 200;
        }

        isBufferringNative = false;
        IsNativePlaying = false;
        isPreparingNative = false;
        notifyState(error_type);
    }

    @Override
    public void androidPlayerException(Throwable arg0) {
        // Clears the start flags, stops any AAC player and broadcasts 102.
        IsNativePlaying = false;
        isPreparingNative = false;
        if (aacPlayer != null) {
            aacPlayer.stop(true);
            aacPlayer = null;
        }

        notifyState(102);

    }

    @Override
    public void playerMetadata(String key, String value) {
        // Only non-empty StreamTitle or StreamUrl values replace the stored ones and broadcast
        // 210. Every non-null key, even an unrelated one, still posts the current title and URL to
        // the feed manager.
        if (key == null) {
            return;
        }
       
        if (key.equals("StreamTitle")) {
            if (value != null && !value.equals("")) {
                mStreamTitle = value;
                notifyState(210);
             
            }
        }

        if (key.equals("StreamUrl")) {
            if (value != null && !value.equals("")) {
                mStreamUrl = value;
                notifyState(210);              
            }
        }
        
        mFeedMan.postStreamMeta(currentStationName, currentUrl, mStreamTitle, mStreamUrl);

    }

    @Override
    public void playerAudioTrackCreated(AudioTrack arg0) {
        // Stored in the static field so isPlayingAlt can read the MultiPlayer's play state.
        this.mAudioTrack = arg0; 
    }
}
