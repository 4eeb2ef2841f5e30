/*
 * Stand-in for libApollo's AROPicture native: the bytes become the picture's content (kept by the
 * servers' store under a content id) and one bundle covering them is added.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AROPicture.class)
public class ShadowAROPicture {
	@RealObject
	AROPicture picture;

	@Implementation
	protected void addBundleFromBytes(byte[] imageData, byte[] objectIdHandle) {
		picture.addBundle(new AROid(objectIdHandle.clone()), Engine.putContent(imageData), 0, imageData.length);
	}
}
