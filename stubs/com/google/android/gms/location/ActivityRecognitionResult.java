// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * An activity detection, carried in an Intent extra named after this class.
 */
public class ActivityRecognitionResult implements Serializable {
    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    /**
     * Reads a Serializable extra keyed by this class name, whereas the real class reads a
     * Parcelable extra.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(ActivityRecognitionResult.class.getName())
                instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(
                ActivityRecognitionResult.class.getName()) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}
