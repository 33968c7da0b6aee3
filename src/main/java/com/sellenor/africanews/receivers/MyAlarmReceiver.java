/*
 * Dispatches alarm broadcasts by their alarm_event extra, passing the code extra along. An update
 * event runs an update on the existing FeedUpdateService instance, and a purge event starts
 * PurgeService.
 */
package com.sellenor.africanews.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.africanews.FeedUpdateService;
import com.sellenor.africanews.config.Messages;
import com.sellenor.afriquelive.services.PurgeService;

public class MyAlarmReceiver extends BroadcastReceiver  {

	private static final String TAG = MyAlarmReceiver.class.getName();

	public static final int REQUEST_CODE_UPDATE = 12345;
	public static final int REQUEST_CODE_PURGE = 12344;
	
	public static final String ACTION_UPDATE = "com.sellenor.africanews.FeedUpdateService.update";
	public static final String ACTION_PURGE = "com.sellenor.africanews.FeedUpdateService.purge";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String code = intent.getStringExtra("code");
		
		int alarm_event = intent.getIntExtra("alarm_event", 0);
		switch (alarm_event) {
		case Messages.MSG_ALARM_UPDATE_CHANNELS: // simple update
			// The update is skipped when no FeedUpdateService instance exists; the service is not
			// started here.
			if(FeedUpdateService.getInstance()!=null){
				FeedUpdateService.getInstance().doUpdate(code);
			}
			break;

		case Messages.MSG_ALARM_PURGE: // purge
			Intent i = new Intent(context, PurgeService.class);							
			i.putExtra("code", code);
			context.startService(i);
			break;
			
		// Unhandled alarm_event values are ignored.
		default:
			break;			
		}		
		
    }  

}
