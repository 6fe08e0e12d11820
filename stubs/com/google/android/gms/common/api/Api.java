// Stand-in for Google Play Services, which can't run here: only what BackgroundManager calls.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient connects to.
 */
public final class Api {
}
