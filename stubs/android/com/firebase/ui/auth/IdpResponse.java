package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI Auth (not served): the answer of a sign-in screen. No sign-in screen
 * exists here, so no result intent carries one.
 */
public class IdpResponse {

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }
}
