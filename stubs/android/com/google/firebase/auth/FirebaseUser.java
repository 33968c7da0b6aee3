package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for Firebase Authentication (not served): a signed-in user. The stand-in FirebaseAuth
 * never has one; the class is only the type its callers name.
 */
public abstract class FirebaseUser {

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();
}
