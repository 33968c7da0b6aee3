/*
 * Fetches a messaging token for the sender id stored in the app's resources, saves it in Settings
 * and passes it to sendRegistrationToServer, all on the IntentService worker thread.
 */
package com.sellenor.afriquelive.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.config.Settings;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            // The token is requested for the resource sender id with the GCM scope; this may block
            // on the network, which the worker thread permits.
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    "GCM", null);

            // A null token leaves the stored id unchanged but is still logged and passed on.
            if(token != null) {
                Settings.getInstance(this).setRegID(token);
            }
            Log.i("RegIntentService", "GCM Registration Token: " + token);

            sendRegistrationToServer(token);

        } catch (Error err) {
            Log.e("RegIntentService", "GCM Registration failed", err);
        } catch (Exception e) {
            Log.e("RegIntentService", "GCM Registration failed", e);
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
