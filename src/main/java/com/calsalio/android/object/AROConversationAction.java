/*
 * One conversation entry with tag, timestamp, hash, conversation and author ids, an iv byte array
 * and an untyped value, plus a list of contributor view records that starts empty.
 */
package com.calsalio.android.object;

import java.util.ArrayList;

public class AROConversationAction {
	
	public String actionTag;
	
	public long timestamp;
	public int hash;
	public AROid convId;
	public AROid authorId;
	
	public byte iv[];
	
	public Object value;
	public ArrayList<AROConversationContributorAction> viewedStamp;
	
	public AROConversationAction(String actionTag, long timestamp, int hash, AROid convId, AROid authorId, byte[] iv, Object value) {
		this.actionTag = actionTag;
		
		this.timestamp = timestamp;
		this.hash = hash;
		this.convId = convId;
		this.authorId = authorId;
		this.iv = iv;
		this.value = value;
		this.viewedStamp = new ArrayList<AROConversationContributorAction>();
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list obtained earlier keeps its old contents.
	 */
	public void clearViewedContributor() {
		this.viewedStamp = new ArrayList<AROConversationContributorAction>();
	}
	
	public void addViewedContributor(AROConversationContributorAction act) {
		this.viewedStamp.add(act);
	}
};
