// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether the Google Play Services package is installed and enabled on the device.
 */
public class GoogleApiAvailability {
    private static final String PlayServicesPackage = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * This stub checks only that the package exists and is enabled; the real library also rejects
     * an outdated or wrongly signed Play Services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(PlayServicesPackage, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException exception) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
