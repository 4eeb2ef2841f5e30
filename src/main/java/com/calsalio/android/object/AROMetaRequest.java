/*
 * Request record for one meta tag of an id, with a feed flag, a target runnable and its hash;
 * result is left null by the constructor for later filling.
 */
package com.calsalio.android.object;

public class AROMetaRequest {
	public String metaTag;
	public AROid uuid;
	public boolean fromFeed;
	public AROHashedRunnable target;
	public int targetHash;
	
	public Object result;
	
	public AROMetaRequest(String metaTag, AROid uuid, boolean fromFeed, AROHashedRunnable target, int targetHash) {
		this.metaTag = metaTag;
		this.uuid = uuid;
		this.fromFeed = fromFeed;
		this.target = target;
		this.targetHash = targetHash;
	}
};
