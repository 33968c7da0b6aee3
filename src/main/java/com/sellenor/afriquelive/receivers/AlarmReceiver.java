/*
 * Handles the alarm broadcast. When the "alarmDay" extra matches today's Calendar.DAY_OF_WEEK and
 * the Wi-Fi-only setting allows it, it opens CountryActivity with the saved alarm station's name,
 * URL, country, bitrate and logo. Settings supply both the Wi-Fi rule and every station field.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.config.Settings;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = AlarmReceiver.class.getName();
	private Settings mSettings;
	
	//Custom receiver to start station radio at alarm
	@Override
	public void onReceive(Context context, Intent intent) {
		mSettings = Settings.getInstance(context);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getInt yields 0 when the extra is missing, and DAY_OF_WEEK runs from 1 (Sunday) to
			// 7, so such a broadcast never launches. For example, day 2 fires only on a Monday.
			int day = bundle.getInt("alarmDay");
			Log.e(LOG_TAG, "Alarm bundle= " + bundle.toString());
			Log.e(LOG_TAG, "Alarm Received for day = " + day);
			Calendar cal = Calendar.getInstance();
			int today = cal.get(Calendar.DAY_OF_WEEK);
			if (day == today) {
				// Check connectivity
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNetworkInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// If enabled StartOnWifi=true and WiFi available
				if (!(mSettings.isAlarmWifiOnly()) || (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())) {
					Log.e(LOG_TAG, "Lauch alarm for day = " + day);
					Intent launchIntent = new Intent(context, CountryActivity.class);
					// A receiver's Context has no activity task, so the activity needs a new one.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra("onAlarm", true);
					launchIntent.putExtra("stationName", mSettings.getAlarmStationName());
					launchIntent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
					launchIntent.putExtra("stationCountry", mSettings.getAlarmStationCountry());
					launchIntent.putExtra("stationBr", mSettings.getAlarmStationBr());
					launchIntent.putExtra("stationLogo", mSettings.getAlarmStationLogoUrl());
					// Any failure to start the activity is dropped without logging.
					try {
						context.startActivity(launchIntent);
					} catch (Exception ee) {
					}
				}
			}
		}
	}
}
