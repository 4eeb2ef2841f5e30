/*
 * Redirects each incoming intent, keeping its action and extras, to LTService in this package and
 * starts that service as a wakeful service. RESULT_OK tells an ordered broadcast's sender that the
 * intent was handled.
 */
package com.calsalio.locktalk.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them, with their action and extras, to LTService while holding
 * a wake lock; LTService releases it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), LTService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
