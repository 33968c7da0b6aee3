/*
 * At device boot, restarts FeedUpdateService for the last selected code and then schedules the
 * periodic feed-update job.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.Utils;

public class OnBootServiceReceiver extends BroadcastReceiver {
    private static final String TAG = OnBootServiceReceiver.class.getName();

    /**
     * Restart FeedUpdate service at device boot.
     * Launch Scheduler job
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A failure to start the service is swallowed so that the job below is still scheduled.
        try {
            Intent i = new Intent(context, FeedUpdateService.class);
            i.putExtra("code", Settings.getInstance(context).getLastSelectedCode());
            context.startService(i);
        } catch (Exception ignored) {

        }

        Utils.scheduleFeedUpdateJob(context);
    }
}
