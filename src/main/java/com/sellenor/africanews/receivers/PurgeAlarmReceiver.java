/*
 * Starts PurgeService with the broadcast's code extra when the alarm_event extra equals
 * MSG_ALARM_PURGE; any other event value is ignored.
 */
package com.sellenor.africanews.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.afriquelive.services.PurgeService;
import com.sellenor.africanews.config.Messages;

public class PurgeAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = PurgeAlarmReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String code = intent.getStringExtra("code");
		
		int alarm_event = intent.getIntExtra("alarm_event", 0);
		
		switch(alarm_event){
		
		case Messages.MSG_ALARM_PURGE: // purge
			Intent i = new Intent(context, PurgeService.class);							
			// The code extra is passed through unchanged, even when the broadcast carried none.
			i.putExtra("code", code);
			context.startService(i);
			break;

		default:
			break;			
		}		
		
    }  
	
}
