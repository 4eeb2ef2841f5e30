/*
 * STAND-IN for Google Play services (com.google.android.gms), which no registry serves here.
 * Play services count as available on this host. See README, "Stand-ins".
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS in this stub, unlike Play services, which checks whether the services are
		// installed and usable on the device.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		// Always builds an activity intent with an empty Intent, whatever the error code, unlike
		// Play services, which returns null for errors the user cannot resolve.
		return PendingIntent.getActivity(context, requestCode, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}
}
