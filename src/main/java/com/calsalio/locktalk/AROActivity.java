/*
 * Base activity that, while started, starts and binds LTService and listens for two app
 * broadcasts. onStart sets the bind state to binding, starts and binds the service, and registers
 * the receiver. The connection callback stores the binder, attaches eventDispatch and calls
 * bindSuccess before marking the state bound. onStop detaches and unbinds only when bound, then
 * unregisters the receiver. A finished broadcast calls finishedLoading; a logout broadcast closes
 * this activity and opens the login screen, except in LTSignUpActivity.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.login.LTSignUpActivity;
import com.calsalio.locktalk.service.LTService;

public class AROActivity extends Activity
{
	/**
	 * Set only by the connection callback; null from onCreate until the first accepted connection.
	 */
	protected LTService.LTServiceBinder binder;
	/**
	 * Added to the binder on connect and removed in onStop; never assigned here, so it stays null
	 * unless a subclass sets it.
	 */
	protected AROServiceListener eventDispatch;
	// 0 = not bound, 1 = binding, 2 = bound
	protected int mBindState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		binder = null;
		mBindState = 0;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The state must be 1 before bindService, because the callback accepts the binder only in
		// that state; a callback arriving after onStop reset it to 0 is unbound instead.
		mBindState = 1;
		Intent intent = new Intent( this, LTService.class );
		startService( intent );
		bindService( intent, mConnection, BIND_ABOVE_CLIENT );
		IntentFilter receiveFilter = new IntentFilter();
    	receiveFilter.addAction(LTGlobalVariable.BROADCAST_FINISHED);
    	receiveFilter.addAction(LTGlobalVariable.BROADCAST_LOGOUT);
    	registerReceiver(connectionReceiver, receiveFilter);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Only state 2 holds a binder with the listener attached, so removal and unbinding are
		// skipped while still binding or unbound.
		if ( mBindState == 2 )
		{
			binder.removeListener( eventDispatch );
			unbindService( mConnection );
		}
		mBindState = 0;
		unregisterReceiver(connectionReceiver);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected( ComponentName className, IBinder service ) {
			if ( mBindState == 1 ) {
				binder = (LTService.LTServiceBinder) service;
				binder.addListener( eventDispatch );
				// The hook runs before the state turns 2, so code in it still sees mBindState as
				// 1.
				bindSuccess();
				mBindState = 2;
			} else {
				unbindService( this );
				mBindState = 0;
			}
		}

		public void onServiceDisconnected( ComponentName className ) {
			mBindState = 0;
		}
	};

	/**
	 * Called once per accepted connection, after eventDispatch is attached; empty here.
	 */
	protected void bindSuccess() {

	}
	
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LTGlobalVariable.BROADCAST_FINISHED)) {
				finishedLoading();
			}
			// The check compares the exact runtime class, so only LTSignUpActivity itself ignores
			// logout.
			if (intent.getAction().equals(LTGlobalVariable.BROADCAST_LOGOUT)
					&& AROActivity.this.getClass() != LTSignUpActivity.class) {
				finish();
				Intent i = new Intent();
				i.setClass(AROActivity.this, LTLoginActivity.class);
				// These flags clear the existing task, so login becomes the only activity left
				// after logout.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		}
	};
	
	protected void finishedLoading() {

	}
}
