/*
 * Shows the favorites screen. It takes a code, name, url and br from saved state, or else from the
 * launch intent, and hosts a RadioFragment built from them in the sub_fragment container. Playback
 * runs through msgHandler, which the activity registers on the player and also returns from
 * getMsgHandler. A play tap posts a private message with id 90, and the handler calls
 * toggleStation, whose worker thread runs Stop or Play depending on whether the player is playing.
 * Id 700 is forwarded to the fragment, and every other id goes to the base handleMessage.
 */
package com.sellenor.afriquelive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.uiutils.FancyButton;

public class FavoritesActivity extends BaseActivity {

    private static final String LOG_TAG = FavoritesActivity.class.getName();
    /**
     * These four values are written to and read from the state bundle under the keys code, name,
     * url and br, so they survive recreation.
     */
    private String mCode = null;
    private String mName = null;
    private String mUrl = null;
    private String mBr = null;
    Toolbar toolbar;
    RadioFragment mRadioFragment;
    ProgressBar loadingRadio;
    /**
     * Set by Play from the player's current title; initPlayerControls only touches the title view
     * while this is non-null.
     */
    public String currentStation = null;
    private String currentStationUrl;
    private String mTag = "SettingsActivity";
    private Fragment fragment;
    private View mainView = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extras. When neither supplies a code, getFeedFragment
        // falls back to the last selected code.
        if (savedInstanceState != null) {
            setContentView(R.layout.favorites_layout);
            mCode = savedInstanceState.getString("code");
            mName = savedInstanceState.getString("name");
            mUrl = savedInstanceState.getString("url");
            mBr = savedInstanceState.getString("br");

        }else {
            setContentView(R.layout.favorites_layout);
            Bundle b = getIntent().getExtras();
            if (b != null) {
                mCode = b.getString("code");
                mName = b.getString("name");
                mUrl = b.getString("url");
                mBr = b.getString("br");

            }

        }
        mainView = findViewById(R.id.MainLinearLayout);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View vi = toolbar.findViewById(R.id.toolbar_title);
        TextView tv= (TextView) vi;
        tv.setText(R.string.favorite);


        // replace runs on every creation, including after recreation, so the fragment shown is
        // always built from the current field values.
        fragment = getFeedFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.sub_fragment, fragment, mTag)
                .commit();

        buttonPlay = findViewById(R.id.btPlay);
        Config.APP_DIR = this.getFilesDir().toString();
        // The player is bound to msgHandler before the controls are wired.
        if (getPlayer() != null)
            getPlayer().setHandler(msgHandler);

        initPlayerControls();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("code", mCode);
        outState.putString("name", mName);
        outState.putString("url", mUrl);
        outState.putString("br", mBr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only the home button is handled, and the method returns false in every case, including after
     * going back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int myID = item.getItemId();
        switch (myID) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }
    private Fragment getFeedFragment(){

        // A null code, for example when the activity is started without extras, is replaced by the
        // last code stored in Settings before the fragment is created.
        if (mCode == null) {
            Settings mSettings = Settings.getInstance(this);
            mCode = mSettings.getLastSelectedCode();
        }
        mRadioFragment = RadioFragment.newInstance(mCode, mName, mUrl, mBr, true);
        return mRadioFragment;

    }
    @Override
    public void onBackPressed() {

        // finish is called after the default back handling, so the activity closes even when this
        // is reached from the toolbar home button.
        super.onBackPressed();
        finish();
    }
    /**
     * The id travels in the data bundle under MSG_ID, not in msg.what, so every private message
     * has what 0. PAYLOAD is added only for non-null params.
     */
    public void sendPrivateMessage(int msgId, String params) {

        Bundle data = new Bundle();
        data.putInt("MSG_ID", msgId);
        if (params != null) {
            data.putString("PAYLOAD", params);
        }
        Message msg = msgHandler.obtainMessage();
        msg.setData(data);
        msgHandler.sendMessage(msg);

    }
    @Override
    protected void initPlayerControls() {


        super.initPlayerControls();

        loadingRadio = (ProgressBar) findViewById(R.id.progressBarLoading);
        if (loadingRadio != null)
            loadingRadio.setVisibility(View.GONE);

        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPrivateMessage(90, null);
                }
            });
        }
        // The icon mirrors the player: the stop icon while playing, the play icon otherwise.
        // Nothing changes when there is no player.
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                updatePlayButton(R.mipmap.ic_action_playback_stop_white);

            } else {
                updatePlayButton(R.mipmap.ic_action_playback_play_white);

            }
        }
        if (currentStation != null) {
            if (textViewTitle != null) {
                if (getPlayer().getCurrentStationName() != null) {
                    textViewTitle.setText(getPlayer().getCurrentStationName());
                }
                // The stream's meta title replaces the station name only when the URL this
                // activity played equals the one the player reports.
                if (currentStationUrl != null && getPlayer().getMetaStreamTitle() != null) {
                    if (currentStationUrl.equals(getPlayer().getPlayedUrl())) {
                        textViewTitle.setText(getPlayer().getMetaStreamTitle());
                    }
                }
            }

        }
    }
    /**
     * The lock covers only starting the thread. Play and Stop run on the new thread, away from the
     * main thread, so two quick calls can start two threads.
     */
    private synchronized void toggleStation() {

        if (getPlayer() != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getPlayer().isPlaying()) {
                        Stop();

                    } else {
                        Play();
                    }
                }

            });
            t.start();
        }

    }

    /**
     * The icon change is posted to the button so it runs on the UI thread, since Stop calls this
     * from toggleStation's worker thread.
     */
    public void updatePlayButton(final int res) {

        if (buttonPlay != null) {
            buttonPlay.post(new Runnable() {
                @Override
                public void run() {
                    buttonPlay.setIconResource(res);

                }
            });
        }
    }

    public String Play(){
        currentStationUrl = getPlayer().getPlayedUrl();


        currentStation = getPlayer().getCurrentTitle();
        Log.d(LOG_TAG, "Play");

        // Nothing is sent when the player has no URL. An empty or null title still reaches
        // setCurrentStationName but skips setStationTitle.
        if (currentStationUrl != null) {
            if (currentStation != null && !currentStation.equals(""))
                setStationTitle(currentStation);
            getPlayer().setCurrentStationName(currentStation);
            getPlayer().sendPlaySignal(currentStationUrl);

        }

        return currentStation;

    }
    public void Stop(){

        Log.d(LOG_TAG, "Stop pressed!");
        updatePlayButton(R.mipmap.ic_action_playback_stop_white);
        if (getPlayer() != null)
            getPlayer().sendStopSignal();

    }
    final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The button is looked up again on each message, from the layout kept in mainView.
            buttonPlay = (FancyButton) mainView.findViewById(R.id.btPlay);

            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle extras = msg.getData();
            // Messages from sendPrivateMessage all carry what 0, so this drops any still queued.
            // For example, a second id 90 already waiting behind the first is discarded, and the
            // player is toggled once.
            removeMessages(0);
            switch (msg_id) {
                case 700: {
                    mRadioFragment.sendPrivateInit(700, null);
                    break;
                }



                case 90: {
                    toggleStation();
                    break;
                }


                default:
                    FavoritesActivity.super.handleMessage(msg_id, extras);

            }
        }
    };
    @Override
    protected Handler getMsgHandler() {
        return msgHandler;
    }
}
