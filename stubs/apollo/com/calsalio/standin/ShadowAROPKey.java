/*
 * Stand-in for libApollo's AROPKey native: the public key behind a handle, in hex.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROPKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AROPKey.class)
public class ShadowAROPKey {
	@RealObject
	AROPKey key;

	@Implementation
	protected String toStringC() {
		return Engine.key(key.nativeHandle);
	}
}
