/*
 * Records that an author set like on or off for the item referenced by refSyncId and refHash.
 */
package com.calsalio.android.object;

public class ARONetworkFeedLike {
	public AROid authorId;
	public long refSyncId;
	public int refHash;
	public boolean like;
	
	public ARONetworkFeedLike(AROid authorId, long refSyncId, int refHash, boolean like) {
		this.authorId = authorId;
		this.refSyncId = refSyncId;
		this.refHash = refHash;
		this.like = like;
	}
};
