/*
 * A comment on a feed item, identified by syncId and hash and pointing to its item through
 * actionSyncId and actionHash.
 */
package com.calsalio.android.object;

public class ARONetworkFeedComment {

	public AROid author;
	public long syncId;
	public int hash;
	public long actionSyncId;
	public int actionHash;
	public boolean visible;
	public boolean iLike;
	public int likeCount;
	public Object value;
	
	public ARONetworkFeedComment(AROid author, long syncId, int hash, long actionSyncId, int actionHash, boolean visible, boolean iLike, int likeCount, Object value) {
		this.author = author;
		this.syncId = syncId;
		this.hash = hash;
		this.actionSyncId = actionSyncId;
		this.actionHash = actionHash;
		this.visible = visible;
		this.iLike = iLike;
		this.likeCount = likeCount;
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Like details are added only when likeCount is above 0. Example: value Hi, no author, 3:4
		// on 1:2 with no likes gives "Comment: Hi 3:4 (ref 1:2)".
		String stringVal = "Comment: " + value;
		
		if (this.author != null) {
			stringVal += " by " + this.author.toString();
		}
		
		stringVal += " " + this.syncId + ":" + this.hash + " (ref " + this.actionSyncId + ":" + this.actionHash + ")";
		
		if (this.likeCount > 0) {
			stringVal += " iLike:" + (this.iLike ? 'T' : 'F') + " likeCount:" + this.likeCount;
		}
		
		return stringVal;
	}
}
