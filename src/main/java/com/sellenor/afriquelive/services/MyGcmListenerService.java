/*
 * Receives GCM messages, logs the sender and the message field, and rebroadcasts the whole data
 * Bundle as an app-internal intent.
 */
package com.sellenor.afriquelive.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Null when the payload has no message key; the value is used only in the log.
        String message = data.getString("message");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);

        Bundle datass = new Bundle();
        // All keys are copied into a new Bundle, which is then attached as the broadcast's extras.
        datass.putAll(data);

        // Only receivers in this app registered for this action string get the broadcast.
        Intent intent = new Intent("com.sellenor.afriquelive.cgm.intent");
        intent.setPackage(getPackageName());
        intent.putExtras(datass);
        sendBroadcast(intent);
    }
}
