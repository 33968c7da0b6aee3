/*
 * Starts RegistrationIntentService with a plain intent whenever the instance ID token is
 * refreshed.
 */
package com.sellenor.afriquelive.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
