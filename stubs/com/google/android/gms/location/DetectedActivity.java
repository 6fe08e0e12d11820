// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * A detected activity type, such as walking, with the detector's confidence from 0 to 100.
 */
public class DetectedActivity implements Serializable {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
