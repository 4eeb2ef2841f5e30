/*
 * STAND-IN for Google Play services (com.google.android.gms), which no registry serves here.
 * Only the members LockTalk calls. See README, "Stand-ins".
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
