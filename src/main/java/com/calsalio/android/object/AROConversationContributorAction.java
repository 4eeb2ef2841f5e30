/*
 * Per-contributor conversation record with sync id, hash and visibility flag; viewedTime starts at
 * 0 until set elsewhere.
 */
package com.calsalio.android.object;

public class AROConversationContributorAction {
	
	public long syncId;
	public int hash;
	public AROid contributorId;
	public boolean visible;
	public long viewedTime;
	
	public AROConversationContributorAction(long syncId, int hash, AROid contributorId, boolean visible) {
		this.syncId = syncId;
		this.hash = hash;
		this.contributorId = contributorId;
		this.visible = visible;
		this.viewedTime = 0;
	}
	
};
