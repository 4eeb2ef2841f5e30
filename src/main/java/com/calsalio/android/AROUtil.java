/*
 * Static helpers: UTF-8 encoding that returns null instead of throwing, and an integer hash mixer
 * with int, char and float overloads used by hashCode methods.
 */
package com.calsalio.android;

import android.util.Log;

public class AROUtil {
	public static byte[] encodeStringToUTF(String str) {
		byte[] retval = null;
		try {
			// A null str throws here and is caught, so the method returns null.
			retval = str.getBytes("UTF-8");
		} catch (Exception ex) {
			Log.v("ENCODE", ex.toString());
		}
		return retval;
	}
	
	public static final int seed = 0x9e3779b9;
	public static int hashCombine(int seed, int val) {
		return seed^(val + 0x9e3779b9 + (seed<<6) + (seed>>2));
	}
	public static int hashCombine(int seed, char val) {
		return seed^(val + 0x9e3779b9 + (seed<<6) + (seed>>2));
	}
	public static int hashCombine(int seed, float val) {
		// Truncation keeps four decimal places, so 0.12345f contributes 1234.
		int intVal = (int)(10000 * val);
		return seed^(intVal + 0x9e3779b9 + (seed<<6) + (seed>>2));
	}
};
