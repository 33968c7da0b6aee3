package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' tasks (not served): told when a Task ends.
 */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
