/*
 * One conversation-list row: ids, key bytes, label and preview as SpannableString for styled
 * display, visibility and typing flags, update and clear times, a message count and a contributor
 * map keyed by id.
 */
package com.calsalio.android.object;

import android.text.SpannableString;

import java.util.HashMap;

public class AROConversationListAction {
	
	public long timestamp;
	public int hash;
	public AROid objectId;
	public AROid peerId;
	public byte aes256key[];
	public SpannableString label;
	public boolean visible;
	public boolean typing;
	
	public SpannableString previewMessage;
	public long lastUpdate;
	public long lastUpdateGlobal;
	public long lastCleared;
	
	public int messageCount;
	
	/**
	 * HashMap lookup depends on AROid's equals and hashCode.
	 */
	public HashMap<AROid, AROConversationContributorAction> contributorMap;
	
	/**
	 * A null label leaves the field null; counters and times start at 0 and typing at false.
	 */
	public AROConversationListAction(long timestamp, int hash, AROid objectId, AROid peerId, byte[] aes256key, String label, boolean visible) {
		this.timestamp = timestamp;
		this.hash = hash;
		this.objectId = objectId;
		this.peerId = peerId;
		this.aes256key = aes256key;
		if (label != null) {
			this.label = new SpannableString(label);
		}
		this.visible = visible;
		
		this.lastUpdate = 0;
		this.lastUpdateGlobal = 0;
		this.lastCleared = 0;
		
		this.messageCount = 0;
		
		this.contributorMap = new HashMap<AROid, AROConversationContributorAction>();
		this.typing = false;
	}
	
	@Override
	public String toString() {
		// Example: timestamp 12, hash 7, object O, peer P, label Chat, visible gives "12:7 O
		// created by P labelled:Chat visibility:t"; absent ids and label are skipped.
		String retval = "";
		
		retval += this.timestamp + ":" + this.hash;
		
		if (this.objectId != null)
			retval += " " + this.objectId;
		
		if (this.peerId != null)
			retval += " created by " + this.peerId;
		
		if (this.label != null)
			retval += " labelled:" + this.label;

		retval += " visibility:" + (this.visible ? 't' : 'f');
		return retval;
	}
	
};
