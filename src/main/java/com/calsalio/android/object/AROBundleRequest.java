/*
 * Public pair of one picture bundle and an AROHashedRunnable target.
 */
package com.calsalio.android.object;

public class AROBundleRequest {
	public AROPicture.AROPictureBundle pic;
	public AROHashedRunnable target;
	
	public AROBundleRequest(AROPicture.AROPictureBundle pic, AROHashedRunnable target) {
		this.pic = pic;
		this.target = target;
	}
}
