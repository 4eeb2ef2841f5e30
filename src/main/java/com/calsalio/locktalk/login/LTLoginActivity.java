/*
 * Collects an email and password, hands them to AROService, and waits for the outcome through an
 * AROServiceListener registered on LTService's binder. The binding lasts from onStart to onStop.
 * The listener is attached when the service connects and is removed before unbinding. Success is
 * read from serviceLevelHandler: when the open service level arrives with the SERV_LVL_CONT tag,
 * the screen starts the object controller, stores the email and moves on to the conversations.
 * Every failure path goes through failed, which re-enables the form.
 */
package com.calsalio.locktalk.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.service.AROService;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.service.GcmSetup;
import com.calsalio.locktalk.service.LTService;

/**
 * The screen every logged-out path opens. It binds LTService itself (an AROActivity would be sent
 * back here by the logout broadcast) and signs in the way LTSignUpActivity does after registering.
 */
public class LTLoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Set only while bound. It is null before onServiceConnected and after onStop or a disconnect.
	 */
	LTService.LTServiceBinder binder;
	/**
	 * Built in the constructor, before onCreate, so it already exists when the connection adds it
	 * to the binder.
	 */
	AROServiceListener eventDispatch;

	EditText edt_email;
	EditText edt_password;
	TextView tv_signin;
	TextView tv_signup;
	ProgressBar pb_loading;
	LinearLayout ll_fields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().hide();

		edt_email = (EditText) findViewById(R.id.email);
		edt_password = (EditText) findViewById(R.id.password);
		tv_signin = (TextView) findViewById(R.id.signin);
		tv_signup = (TextView) findViewById(R.id.signup);
		pb_loading = (ProgressBar) findViewById(R.id.loading);
		ll_fields = (LinearLayout) findViewById(R.id.fields);

		// Prefills the email that was last stored on a successful login, or an empty string when
		// none has been stored.
		edt_email.setText(getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getString(LTGlobalVariable.PROPERTY_PREV_LOGIN, ""));
		tv_signin.setOnClickListener(this);
		tv_signup.setOnClickListener(this);

		GcmSetup.checkPlayServices(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart pairs with unbindService in onStop, so events reach the listener
		// while the screen is started.
		bindService(new Intent(this, LTService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the listener before unbinding so the service holds no reference to this screen.
		// It is skipped when the connection never came up.
		if (binder != null)
			binder.removeListener(eventDispatch);
		unbindService(mConnection);
		binder = null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			binder = (LTService.LTServiceBinder) service;
			binder.addListener(eventDispatch);
		}

		public void onServiceDisconnected(ComponentName className) {
			binder = null;
		}
	};

	@Override
	public void onClick(View v) {
		if (v == tv_signup) {
			startActivity(new Intent(this, LTSignUpActivity.class));
		} else if (v == tv_signin) {
			// The email is trimmed, but the password is taken exactly as typed, so spaces in it
			// count.
			String email = edt_email.getText().toString().trim();
			String password = edt_password.getText().toString();
			// An empty field only shakes the form: nothing is sent and the button stays enabled.
			if (email.length() == 0 || password.length() == 0) {
				ll_fields.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_vibe));
				return;
			}
			pb_loading.setVisibility(View.VISIBLE);
			// Stays disabled until failed() re-enables it, so a second tap cannot send the
			// credentials again while a request is pending.
			tv_signin.setEnabled(false);
			AROService.AROAuthenticator_setCredentials(email, password);
			// serviceLevelHandler checks for the SERV_LVL_CONT tag to tell this request's answer
			// apart from other service-level changes.
			AROService.AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT);
		}
	}

	/**
	 * Undoes the loading state that onClick set and shows the reason in a toast.
	 */
	private void failed(String message) {
		pb_loading.setVisibility(View.GONE);
		tv_signin.setEnabled(true);
		ll_fields.startAnimation(AnimationUtils.loadAnimation(this, R.anim.text_vibe));
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}

	public LTLoginActivity() {
		eventDispatch = new AROServiceListener() {

			@Override
			public void newAccountAction(AROAccountAction accountAction, long networkTag) {
				// A login failure from the account side. The version error code gets its own
				// message; every other code gets the generic one.
				if (accountAction.type == LTGlobalVariable.SERVER_EVENT_LOGIN_FAILED)
					failed(accountAction.code == LTGlobalVariable.ERROR_CODE_LOGIN_VERSION ? "Please update LockTalk." : "Authentication Failed.");
			}

			@Override
			public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int error, long networkTag) {
				// An authentication failure is reported whatever the tag. Other results count only
				// when they are not cancelled and carry SERV_LVL_CONT, so the follow-up call
				// below, tagged SERV_LVL_CONT_EMPTY, does not re-enter this branch.
				if (error == LTGlobalVariable.CODE_AUTHENTICATION_FAILED) {
					failed("Authentication Failed.");
				} else if (error != LTGlobalVariable.CODE_CANCELLED && networkTag == LTGlobalVariable.SERV_LVL_CONT) {
					if (serviceLevel == LTGlobalVariable.SERVICE_LEVEL_OPEN) {
						AROService.AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_EMPTY);
						binder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT);
						// The trimmed email is stored only here, on success, and this is what
						// onCreate prefills next time.
						getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
								.putString(LTGlobalVariable.PROPERTY_PREV_LOGIN, edt_email.getText().toString().trim()).commit();
						startActivity(new Intent(LTLoginActivity.this, LTConversationActivity.class));
						// Finishes so that Back from the conversations does not return to the
						// login form.
						finish();
					} else if (serviceLevel == LTGlobalVariable.SERVICE_LEVEL_OFFLINE) {
						// Any other level reported with this tag leaves the form waiting with the
						// spinner shown.
						failed("No Access to Internet.");
					}
				}
			}
		};
	}
}
