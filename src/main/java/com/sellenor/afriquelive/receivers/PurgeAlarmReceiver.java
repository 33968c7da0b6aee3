/*
 * Starts PurgeService, with no extras, each time its broadcast arrives. The receiver keeps no
 * state between broadcasts.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.afriquelive.services.PurgeService;

public class PurgeAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = PurgeAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, PurgeService.class);
        context.startService(i);
    }
}
