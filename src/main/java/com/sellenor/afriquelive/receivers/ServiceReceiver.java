/*
 * On the first broadcast it receives, registers a call-state listener that stops the shared player
 * when a call rings or is answered. The listener and player sit in static fields, so later
 * broadcasts, which arrive on new receiver instances, find the listener already set and return.
 * When the phone goes back to idle the listener only logs, and playback is not resumed here.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.services.PlaybackService;

public class ServiceReceiver extends BroadcastReceiver {
    /**
     * Re-read from FragmentsController.mPlayer on each call-state change, so it follows whatever
     * player exists at that moment.
     */
    private static PlaybackService player;
    private static final String LOG_TAG = PlaybackService.class.getName();
    private static MyPhoneStateListener phoneListener;

    public class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state,String incomingNumber){

            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("DEBUG", "IDLE");
                    player = FragmentsController.mPlayer;
                    if (player != null) {
                        Log.w(LOG_TAG, "Playback played on CALL_STATE_IDLE");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                // Ringing and off-hook share this branch, and the stop signal is sent only while
                // something is playing.
                case TelephonyManager.CALL_STATE_RINGING:
                    player = FragmentsController.mPlayer;
                    if (player != null && player.isPlaying()) {
                        player.sendStopSignal();
                        Log.w(LOG_TAG, "Playback paused on CALL_STATE_OFFHOOK or CALL_STATE_RINGING");
                    }
                    break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The call-state listener is registered once and reused for later broadcasts.
        if (phoneListener != null) {
            return;
        }
        phoneListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The listener stays registered with the telephony service after onReceive returns.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
