/*
 * Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), which is
 * not served here. Written from the app's callers (EHFirebaseMessagingService).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
