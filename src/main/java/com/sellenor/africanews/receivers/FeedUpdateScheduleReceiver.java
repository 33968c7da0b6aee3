/*
 * On broadcast, rearms the periodic feed-update timer from the saved update rate and stops the
 * purge service.
 */
package com.sellenor.africanews.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.africanews.config.Settings;
import com.sellenor.afriquelive.utils.Utils;

public class FeedUpdateScheduleReceiver extends BroadcastReceiver {

	private static final String TAG = FeedUpdateScheduleReceiver.class.getName();
	
    @Override
    public void onReceive(Context context, Intent intent) {

    	Settings set = new Settings(context);

    	// The saved rate is multiplied by 60 before use, so a rate of 15 gives 900.
    	long time = set.getFeedUpdateRate() * 60L;
    	
    	Utils.startUpdateTimer(context, time, false);
    
    	Utils.stopPurgeService(context);
        	
    }

}
