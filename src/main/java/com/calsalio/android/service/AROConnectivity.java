package com.calsalio.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * All instances share one static listener list, so each broadcast reaches every created listener.
 */
public class AROConnectivity extends BroadcastReceiver {
	/** List of connectivity listener handles **/
	private static ArrayList<AROConnectivityListener> listeners = new ArrayList<AROConnectivityListener>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("REACH", "Event handler!! " + listeners.size());
		// Listeners receive events in the order they were created.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).receiveEvent(context, intent);
		}
	}
	
	/** Create a listener for connectivity; only type 0 creates a listener
	 * 
	 * @param dispatchHandle
	 * @param type - 0 indicates listener for any network, 1 indicates listener for wifi network, 2 indicates listener for other than wifi network
	 */
	public static void createListener(long dispatchHandle, int type) {
		if (type == AROConnectivityListener.ANY_TO_ANY) {
			Log.v("REACH", "Creating new ANY_TO_ANY listener!!!");
			// The same handle can be added twice, and then each copy receives every event.
			listeners.add(new AROConnectivityListener(dispatchHandle, AROConnectivityListener.ANY_TO_ANY));
		}
	}
	
	public static void deleteListener(long dispatchHandle) {
		int i;
		
		// Walking backwards keeps indexes valid after a removal, so every listener with this
		// handle is removed, duplicates included.
		for (i = listeners.size()-1; i >= 0; i--) {
			if (listeners.get(i).getNativeHandle() == dispatchHandle) {
				Log.v("REACH", "Removing listener!!!");
				listeners.remove(i);
			}
		}
	}
	
	/** Class to hold a connectivity listener and its pertinent information **/
	private static class AROConnectivityListener {
		/** A listener for network events regardless of network type **/
		private final static int ANY_TO_ANY = 0;
		/** A listener for only wifi network events **/
		private final static int WIFI_TO_ANY = 1;
		/** A listener for network events on any other network other than wifi **/
		private final static int OTHER_TO_ANY = 2;
		/** The native dispatch handle for this event listener **/
		private long nativeHandle;
		/** The type of connectivity listener this object represents **/
		private int type;
		
		AROConnectivityListener(long nativeHandle, int type) {
			this.nativeHandle = nativeHandle;
			this.type = type;
		}
		
		public void receiveEvent(Context context, Intent intent) {
			Log.v("REACH", "Event!");
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			    // no connectivity: report the connection as down
        		Log.v("REACH", "Here we go path 1");
			    dispatchHandler("", false, nativeHandle);
			} else {
				ConnectivityManager cm =
				                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// No active network reports down for every listener type.
				if (activeNetwork == null) {
					dispatchHandler("", false, nativeHandle);
				} else if (type == WIFI_TO_ANY && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            		Log.v("REACH", "Here we go path 2");
					dispatchHandler("", activeNetwork.isConnected(), nativeHandle);
				} else if (type == OTHER_TO_ANY && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            		Log.v("REACH", "Here we go path 3");
					dispatchHandler("", activeNetwork.isConnected(), nativeHandle);
				} else if (type == ANY_TO_ANY) {
            		Log.v("REACH", "Here we go path 4");
					dispatchHandler("", activeNetwork.isConnected(), nativeHandle);
				}
			}
		}
		
		public long getNativeHandle() {
			return nativeHandle;
		}
		
		/**
		 * Implemented in native code. This class always passes an empty event string.
		 */
		private native void dispatchHandler(String event, boolean level, long nativeHandle);
	}
}
