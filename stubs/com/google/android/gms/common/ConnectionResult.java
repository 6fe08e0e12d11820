// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.common;

/**
 * The outcome of connecting to Google Play Services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
