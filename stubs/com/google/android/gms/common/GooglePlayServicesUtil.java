// Stand-in for Google Play services' GooglePlayServicesUtil (no registry here serves Play services):
// the stand-in itself is the Play services of this device, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS here; Play services checks the installed services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
