/*
 * A friend link between a user and a feed id with sync id, hash, visibility and request flags;
 * city is not set by the constructor and stays null.
 */
package com.calsalio.android.object;

public class ARONetworkFeedFriend {
	public long syncId;
	public int hash;
	public AROid userID;
	public AROid feedID;
	public boolean visible;
	public boolean request;
	
	public String city;
		
	public ARONetworkFeedFriend(long syncId, int hash, AROid userID, AROid feedID, boolean visible, boolean request) {
		this.syncId = syncId;
		this.hash = hash;
		this.userID = userID;
		this.feedID = feedID;
		this.visible = visible;
		this.request = request;
	}
	
	@Override
	public String toString() {
		String result = "<FRIEND syncId=" + this.syncId + " hash=" + this.hash + " visible=" + (this.visible ? "T" : "F" )  + " request=" + (this.request ? "T" : "F");
		// The feed id is appended only when present.
		if (this.feedID != null)
			result += " feedId=" + this.feedID.toString();
		return result;
	}
};
