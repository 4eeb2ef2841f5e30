/*
 * Holds a user's profile fields, each as a feed action so a field carries its own metadata, plus
 * an id; the constructor logs a summary built by toString.
 */
package com.calsalio.android.object;

import android.util.Log;

public class AROBasicUserProfile {
	public ARONetworkFeedAction picture;
	public ARONetworkFeedAction name;
	public ARONetworkFeedAction firstName;
	public ARONetworkFeedAction lastName;
	public ARONetworkFeedAction email;
	public ARONetworkFeedAction school;
	public ARONetworkFeedAction work;
	public ARONetworkFeedAction title;
	public ARONetworkFeedAction pin;
	
	public AROid uuid;
	
	/**
	 * Parameters take school before email, unlike the field order, so callers must pass school
	 * fifth.
	 */
	public AROBasicUserProfile(ARONetworkFeedAction picture, ARONetworkFeedAction name, ARONetworkFeedAction firstName, ARONetworkFeedAction lastName, ARONetworkFeedAction school, ARONetworkFeedAction email, ARONetworkFeedAction work, ARONetworkFeedAction title, ARONetworkFeedAction pin, AROid uuid) {
		this.picture = picture;
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.school = school;
		this.work = work;
		this.title = title;
		this.pin = pin;
		this.uuid = uuid;
		Log.v("ABUP", "INIT ABUP: " + this);
	}
	
	@Override
	public String toString() {
		// Fields print through ARONetworkFeedAction.toString, which gives the value or "????".
		// Name is used when set, otherwise first and last only when both exist; email is never
		// printed. Example: uuid U, pin 12, first Ann, last Lee gives "U <12> 'Ann Lee'".
		String result = null;
		
		if (this.uuid != null)
			result = this.uuid.toString();
		else
			result = "<null>";
			
		if (this.pin != null)
			result += " <" + this.pin + ">";
		if (this.name != null)
			result += " " + this.name;
		else if (this.firstName != null && this.lastName != null)
			result += " '" + this.firstName + " " + this.lastName +"'";
		if (this.school != null)
			result += " " + this.school;
		if (this.picture != null)
			result += " " + this.picture;
		if (this.work != null)
			result += " " + this.work;
		if (this.title != null)
			result += " " + this.title;
		return result;
	}
};
