/*
 * Stand-in for libApollo's connectivity hook (AROConnectivity's listener dispatchHandler): losing
 * the network drops the connection to level 0; getting it back reconnects.
 */
package com.calsalio.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.calsalio.android.service.AROConnectivity$AROConnectivityListener")
public class ShadowAROConnectivityListener {

	@Implementation
	protected void dispatchHandler(String event, boolean level, long nativeHandle) {
		Engine.connectivity(level);
	}
}
