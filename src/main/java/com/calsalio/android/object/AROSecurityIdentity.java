/*
 * Stores one identity blob and a short id in the app's private shared preferences: register writes
 * both, clear removes both, and the getters read them back. Register and clear are static, while
 * the getters need an instance, which the empty constructor provides.
 */
package com.calsalio.android.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class AROSecurityIdentity {
	public AROSecurityIdentity() {
		
	}
	
	public static void registerIdentityForCurrentUser(Context ctx, byte[] p12data, short did) {
		SharedPreferences settings = ctx.getSharedPreferences("com.calsalio.locktalk.prefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Preferences hold strings, so the bytes are kept as Base64 and decoded again on read.
		String identity = Base64.encodeToString(p12data,Base64.DEFAULT);
		editor.putString("AROIdentity", identity);
		editor.putInt("AROIdentityDID", did);
		// commit writes synchronously before returning.
		editor.commit();

	}
	
	public static void clearIdentityForCurrentUser(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("com.calsalio.locktalk.prefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.remove("AROIdentity");
		editor.remove("AROIdentityDID");
		editor.commit();

	}
	
	public byte[] getIdentityForCurrentUser(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("com.calsalio.locktalk.prefs",Context.MODE_PRIVATE);
		// Null when nothing was registered or after clear.
		String result = settings.getString("AROIdentity", null);
		if (result != null)
			return Base64.decode(result,Base64.DEFAULT);
		else
			return null;
	}
	
	public short getDIDForCurrentUser(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("com.calsalio.locktalk.prefs",Context.MODE_PRIVATE);
		int result = settings.getInt("AROIdentityDID", 0);
		// Absent means 0. The short is stored as an int and cast back, so negative values such as
		// -5 round-trip.
		return (short)result;
	}
};
