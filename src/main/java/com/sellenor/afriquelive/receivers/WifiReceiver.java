/*
 * Reacts to network-state broadcasts only through the FeedUpdateService singleton. If that service
 * has no instance, both the connect and disconnect branches do nothing.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;

/**
 * Queues a feed update for the last selected code when the network connects,
 * and suspends the image seeker when it disconnects.
 */
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without network info is ignored.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                // The code is taken from Settings at the moment of connection, so it follows the
                // user's most recent selection.
                String code = Settings.getInstance(context).getLastSelectedCode();
                if (FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().queueStationCode(code);
                }
            } else {
                if (FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().suspendImageSeeker();
                }
            }
        }
    }
}
