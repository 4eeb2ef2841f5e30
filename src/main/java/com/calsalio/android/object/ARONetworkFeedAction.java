/*
 * One feed item with author ids, a field tag and untyped value, like and comment counts, and a
 * comment list; updated is set true on creation and on each addComment.
 */
package com.calsalio.android.object;

import java.util.ArrayList;

public class ARONetworkFeedAction {
	
	public long timestamp;
	public int hash;
	public AROid authorId;
	public AROid originalAuthorId;
	public AROid shareToId;
	public String field;
	public Object value;
	
	public boolean visible;
	public boolean iLike;
	public int likeCount;
	public int commentCount;
	public boolean commentBool;
	
	public boolean updated;
	
	public ArrayList<ARONetworkFeedComment> comments;
	
	public ARONetworkFeedAction(long timestamp, int hash, AROid authorId, AROid originalAuthorId, AROid shareToId, String fieldTag, Object value, boolean visible, boolean iLike, int likeCount, int commentCount) {
		this.timestamp = timestamp;
		this.hash = hash;
		this.authorId = authorId;
		this.originalAuthorId = originalAuthorId;
		this.shareToId = shareToId;
		this.visible = visible;
		this.field = fieldTag;
		this.value = value;
		this.iLike = iLike;
		this.likeCount = likeCount;
		this.commentCount = commentCount;
		this.commentBool = false;
		
		this.comments = new ArrayList<ARONetworkFeedComment>();
		
		this.updated = true;
	}
	
	/**
	 * A comment is identified by its syncId and hash pair. A known one is removed if the new copy
	 * is invisible, otherwise the stored object stays; an unknown invisible one is ignored.
	 */
	public void addComment(ARONetworkFeedComment comment, long tag) {
		if (this.comments == null) {
			this.comments = new ArrayList<ARONetworkFeedComment>();
		}
		
		boolean contains = false;
		for (int i = 0; i < this.comments.size(); i++) {
			ARONetworkFeedComment oldComment = this.comments.get(i);
			if (oldComment.syncId == comment.syncId && oldComment.hash == comment.hash) {
				if (!comment.visible) {
					this.comments.remove(i);
				}
				contains = true;
				break;
			}
		}
		
		if (!contains && comment.visible) {
			// Keeps the list sorted by syncId descending; a tie goes after existing equal ids.
			// Example: ids 9, 5, 2 and a new 5 with another hash gives index 2.
			int insert = 0;
			
			while (insert < this.comments.size() && comments.get(insert).syncId >= comment.syncId) {
				insert++;
			}
			this.comments.add(insert, comment);
		}
		this.updated = true;
	}
	@Override
	public String toString() {
		return this.value == null ? "????" : this.value.toString();
		
	}
	

	

};
