/*
 * Public record tying a picture to a sync id, hash and visibility flag.
 */
package com.calsalio.android.object;

public class AROPictureAction {
	
	public long syncId;
	public int hash;
	public boolean visible;
	public AROPicture picture;
	
	public AROPictureAction(long syncId, int hash, boolean visible, AROPicture pic) {
		this.syncId = syncId;
		this.hash = hash;
		this.visible = visible;
		this.picture = pic;
	}
	
};
