/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task), which is not served
 * here. Written from the app's callers (EHFirebaseMessagingService): a task that is already
 * complete when handed out, successful unless it holds an exception.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The task is already complete: the listener runs on the main thread, now if already there. */
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onComplete(this);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Task.this);
                }
            });
        }
        return this;
    }

    @Override
    public String toString() {
        return isSuccessful() ? "Task{result=" + result + "}" : "Task{exception=" + exception + "}";
    }
}
