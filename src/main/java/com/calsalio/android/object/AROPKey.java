/*
 * Wraps a native handle; toString is computed natively, and the class never calls dealloc, so
 * releasing the handle is left to its holders.
 */
package com.calsalio.android.object;

public class AROPKey {
	public final long nativeHandle;
	public AROPKey(long handle) {
		this.nativeHandle = handle;
	}
	
	@Override
	public String toString() {
		return toStringC();
	}

	public native String toStringC();
	public static native void dealloc(long nativeHandle);
};
