/*
 * Handles feed alarm broadcasts, choosing the work by the alarm_event extra and passing the code
 * extra along. Event 3000 runs a full feed update through the running FeedUpdateService instance.
 * Event 3001 starts PurgeService and then FeedTaggingService, and 3002 starts FeedTaggingService
 * alone. Any other value, including the default 0, does nothing.
 */
package com.sellenor.afriquelive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellenor.afriquelive.services.FeedTaggingService;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PurgeService;

public class FeedAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = FeedAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent);

        String code = intent.getStringExtra("code");
        int e = intent.getIntExtra("alarm_event", 0);

        switch (e) {
            case 3000:
                // The update is skipped whenever a FragmentsController instance exists, and also
                // when no FeedUpdateService instance is running.
                if (FragmentsController.getInstance() != null)
                    return;
                Log.d(TAG, "onReceive MSG_ALARM_UPDATE_CHANNELS " + intent);
                if(FeedUpdateService.getInstance() != null) {

                    FeedUpdateService.getInstance().doUpdate(code,"all",true);
                }

                break;
            case 3001:
                Log.d(TAG, "onReceive MSG_ALARM_PURGE " + intent);
                Intent svcPurge = new Intent(context, PurgeService.class);
                svcPurge.putExtra("code", code);
                context.startService(svcPurge);
                // falls through: tagging also starts after a purge
            case 3002:
                Intent svc = new Intent(context, FeedTaggingService.class);
                svc.putExtra("code",code);
                // A RuntimeException from startService is caught and dropped, so the receiver
                // returns normally and tagging does not start.
                try {
                    Log.d(TAG, "onReceive MSG_ALARM_START_TAGGING " + intent);
                    context.startService(svc);
                } catch (RuntimeException e1) {

                }
                break;
        }
    }
}
