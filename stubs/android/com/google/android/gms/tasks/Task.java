package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' tasks (not served): a task that has already failed, as every
 * task of the stand-in services does; listeners hear of it on the main thread, as with the real
 * tasks.
 */
public class Task<T> {

    private final Exception failure;

    private Task(Exception failure) {
        this.failure = failure;
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(failure);
    }

    public boolean isSuccessful() {
        return false;
    }

    public T getResult() {
        throw new IllegalStateException(failure);
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
