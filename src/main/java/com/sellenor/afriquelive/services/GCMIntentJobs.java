/*
 * Queues work through JobIntentService and, for each queued intent, runs a feed update for the
 * last selected country code with "all" and true. The intent's contents are not read.
 */
package com.sellenor.afriquelive.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.sellenor.afriquelive.config.Settings;

public class GCMIntentJobs extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the same job id, 50, as JobIntentService expects one fixed id per
        // service class.
        enqueueWork(context, GCMIntentJobs.class, 50, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {

        FeedUpdateService.doUpdate(this, Settings.getInstance(this).getLastSelectedCode(), "all", true);
    }
}
