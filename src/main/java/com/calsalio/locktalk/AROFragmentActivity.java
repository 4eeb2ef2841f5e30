/*
 * Fragment-based twin of AROActivity: while started it starts and binds LTService, attaches
 * eventDispatch to the binder and listens for finished and logout broadcasts. The bind state moves
 * from 0 to 1 in onStart and to 2 in the connection callback, and onStop detaches only in state 2.
 * This version also clears the binder's handler on stop, reports service disconnects through
 * unbindSuccess, and sends every subclass to login on logout.
 */
package com.calsalio.locktalk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.service.LTService;

public class AROFragmentActivity extends FragmentActivity {
	/**
	 * Public here, unlike AROActivity; holds the service binder only while the state is 2.
	 */
	public LTService.LTServiceBinder binder;
	protected AROServiceListener eventDispatch;
	// 0 = not bound, 1 = binding, 2 = bound
	protected int mBindState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binder = null;
		mBindState = 0;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marks binding first so the callback accepts the binder; a late callback after onStop set
		// 0 is unbound at once.
		mBindState = 1;
		Intent intent=new Intent(this,LTService.class);
		startService(intent);
		bindService(intent, mConnection,BIND_ABOVE_CLIENT);
		IntentFilter receiveFilter = new IntentFilter();
    	receiveFilter.addAction(LTGlobalVariable.BROADCAST_FINISHED);
    	receiveFilter.addAction(LTGlobalVariable.BROADCAST_LOGOUT);
    	registerReceiver(connectionReceiver, receiveFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only a bound activity owns the binder, so clearing its handler and detaching happen only
		// in state 2.
		if (mBindState == 2) {
			// The handler is cleared before the listener is removed, so the service stops holding
			// this activity's handler once it stops.
			binder.handler = null;
			binder.removeListener(eventDispatch);
			unbindService(mConnection);
		}
		mBindState = 0;
		unregisterReceiver(connectionReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mBindState == 1) {
				binder = (LTService.LTServiceBinder) service;
				binder.addListener(eventDispatch);
				bindSuccess();
				mBindState = 2;
			} else {
				unbindService(this);
				mBindState = 0;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Runs when the service connection drops, before the state is reset to 0.
			unbindSuccess();
			mBindState = 0;
		}
	};

	protected void bindSuccess() {

	}

	/**
	 * Hook for a lost connection; empty here.
	 */
	protected void unbindSuccess() {

	}
	
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LTGlobalVariable.BROADCAST_FINISHED)) {
				finishedLoading();
			}
			// Unlike AROActivity, no class is exempt: every subclass closes and opens login on
			// logout.
			if (intent.getAction().equals(LTGlobalVariable.BROADCAST_LOGOUT)){
				finish();
				Intent i = new Intent();
				i.setClass(AROFragmentActivity.this, LTLoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		}
	};
	
	/**
	 * Hook run for each finished broadcast while the activity is started; empty here.
	 */
	protected void finishedLoading() {

	}
}
