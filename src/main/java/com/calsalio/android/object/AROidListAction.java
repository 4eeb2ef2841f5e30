package com.calsalio.android.object;

/** List action object definition
 *
 */
public class AROidListAction {
	
	/**
	 * The constructor copies references only, so value and objectId stay shared with the caller.
	 */
	public long syncId;
	
    public int hash;
	
	public String actionTag;
	
	public Object value;
	
	public AROid objectId;
	
	public boolean visible;
	
	/** List action Constructor
	 * 
	 * @param syncId	long syncId handle of feed action
	 * @param hash		hash of this action
	 * @param actionTag	String action tag applied by this action
	 * @param value		Value for this action on the list
	 * @param objectId	uuid of subject associated with this action
	 * @param visible	boolean visible/invisible status
	 */
	public AROidListAction(long syncId, int hash, String actionTag, Object value, AROid objectId, boolean visible) {
		this.syncId = syncId;
		this.hash = hash;
		this.actionTag = actionTag;
		this.value = value;
		this.objectId = objectId;
		this.visible = visible;
	}
	
	/** Used for debugging
	 * 
	 * @return	String debug output of list action
	 */
	public String toString() {
		// A null objectId prints "<null>", and a null actionTag prints "null".
		return actionTag + " " + (objectId != null ? objectId.toString() : "<null>");
	}
}
