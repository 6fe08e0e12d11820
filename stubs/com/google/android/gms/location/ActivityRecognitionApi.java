// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Requests activity updates. This host has no activity detector, so nothing is detected: results
 * reach the PendingIntent only when something on the device sends one.
 */
public class ActivityRecognitionApi {

    /**
     * Returns void, unlike the real PendingResult, and registers nothing.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
    }
}
