/*
 * Plain data holder pairing a type byte and a code short with a message and user and group ids,
 * all public and mutable.
 */
package com.calsalio.android.object;

public class AROAccountAction {
	
	public byte type;
	
	public short code;
	
	public String message;
	
	public AROid userId;
	public AROid groupId;
	
	public AROAccountAction(byte type, short code, String message, AROid userId, AROid groupId) {
		this.type = type;
		
		this.code = code;
		
		this.message = message;
		
		this.userId = userId;
		this.groupId = groupId;
	}
	
};
