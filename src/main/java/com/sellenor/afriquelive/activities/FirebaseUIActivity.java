/*
 * Runs a sign-in flow and stores the result. onCreate sets the layout and starts sign-in through
 * the inherited createSignInIntent. onActivityResult handles the REQUEST_SIGN_IN result: on
 * success it copies the signed-in user's email, display name and photo url into Settings, grants
 * account access and calls notifyProfileUpdate; otherwise it shows a failure message.
 */
package com.sellenor.afriquelive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseUIActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare for the signin process
        setContentView(R.layout.activity_firebase_ui);

        // trigger the sign in process
        createSignInIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            IdpResponse.fromResultIntent(data);
            // Successfully signed in
            if (resultCode == RESULT_OK) {
                // On RESULT_OK this expects FirebaseAuth to already hold the current user, since
                // its fields are read without a null check.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                Settings.getInstance(this).setUserEmail(user.getEmail());
                Settings.getInstance(this).setUserNickname(user.getDisplayName());
                // accounts without a profile picture have no photo url
                if (user.getPhotoUrl() != null) {
                    Settings.getInstance(this).setHostAvatar(user.getPhotoUrl().toString());
                }
                mSettings.setAccountAccess(true);
                notifyProfileUpdate();
            } else {
                Utils.showInfo(this, R.string.login_failed);
            }
        }
        // Runs for every request code, so the activity closes after the first result it receives.
        finish();
    }

    @Override
    protected Handler getMsgHandler() {
        // No message handler is supplied for this activity.
        return null;
    }
}
