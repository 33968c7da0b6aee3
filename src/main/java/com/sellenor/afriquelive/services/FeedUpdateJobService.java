package com.sellenor.afriquelive.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.utils.Utils;

public class FeedUpdateJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        // From Android O onward, FeedUpdateService is started as a foreground service when
        // FragmentsController has no instance, and with plain startService otherwise.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if(FragmentsController.getInstance() == null)
                getApplicationContext().startForegroundService(new Intent(getApplicationContext(), FeedUpdateService.class));
            else{
                try{
                    getApplicationContext().startService(new Intent(getApplicationContext(), FeedUpdateService.class));
                }
                catch(Exception e){}
            }
        else
            getApplicationContext().startService(new Intent(getApplicationContext(), FeedUpdateService.class));

        //start next schedule
        Utils.scheduleFeedUpdateJob(getApplicationContext());
        // Returning false tells the scheduler this job is done; the service carries on the work.
        // The next run is scheduled on every start.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning true asks the system to reschedule the job after it is stopped.
        return true;
    }

}
