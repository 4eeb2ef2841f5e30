/*
 * Stand-in for libApollo's picture loader (AROPicture.AROPictureBundle.queueOnLoader): the
 * bundle's content is decoded and answered with a bundle result, or a failure.
 */
package com.calsalio.standin;

import com.calsalio.android.object.AROPicture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.calsalio.android.object.AROPicture$AROPictureBundle")
public class ShadowAROPictureBundle {
	@RealObject
	AROPicture.AROPictureBundle bundle;

	@Implementation
	protected void queueOnLoader() {
		Engine.loadBundle(bundle.getObjectId(), bundle.getContentId(), bundle.getStart(), bundle.getEnd());
	}
}
