/*
 * Groups a user's profile attributes in public fields that callers assign directly, each held as
 * an ARONetworkFeedAction rather than as a plain value. Any field may stay null, and toString
 * builds one debug line from the values of the fields that are set.
 */
package com.calsalio.android.object;

/** User metadata object definition
 *
 */
public class AROUserMeta {

	/**
	 * Every field starts null and has no setter, so it stays null until a caller assigns it.
	 */
	public ARONetworkFeedAction name = null;

	public ARONetworkFeedAction firstName = null;
	
	public ARONetworkFeedAction lastName = null;
	
	public ARONetworkFeedAction bday = null;
	
	public ARONetworkFeedAction city = null;
	
	public ARONetworkFeedAction relationship = null;
	
	public ARONetworkFeedAction title = null;
	
	public ARONetworkFeedAction work = null;
	
	public ARONetworkFeedAction school = null;
	
	public ARONetworkFeedAction email = null;
	
	public ARONetworkFeedAction phone = null;
	
	/**
	 * pictureAction and lastName are held here but are not printed by toString.
	 */
	public ARONetworkFeedAction pictureAction = null;
	
	public ARONetworkFeedAction tagline = null;
	
	public ARONetworkFeedAction status = null;
	
	public ARONetworkFeedAction pkey = null;
	
	public ARONetworkFeedAction pin = null;
	
	/** Used for debugging
	 * 
	 * @return	String debug output of metadata object
	 */
	public String toString() {
		    // A null field prints "<>"; otherwise its value's toString() is used, so a name action
		    // whose value is "x" gives "Name: x".
		    return 
		    	"Name: " + (name == null ? "<>" : name.value.toString()) + 
			    	" firstName: " + (firstName == null ? "<>" : firstName.value.toString()) +
			    	" city: " + (city == null ? "<>" : city.value.toString()) + 
				    " relationship: " + (relationship == null ? "<>" : relationship.value.toString()) + 
				    " work: " + (work == null ? "<>" : work.value.toString()) + 
				    " title: " + (title == null ? "<>" : title.value.toString()) + 
				    " school: " + (school == null ? "<>" : school.value.toString()) + 
				    " email: " + (email == null ? "<>" : email.value.toString()) + 
				    " phone: " + (phone == null ? "<>" : phone.value.toString()) + 
				    " bday: " + (bday == null ? "<>" : bday.value.toString()) + 
				    " tagline: " + (tagline == null ? "<>" : tagline.value.toString()) + 
				    " status: " + (status == null ? "<>" : status.value.toString()) +
				    " pin: " + (pin == null ? "<>" : pin.value.toString()) +
				    " pkey: " + (pkey == null ? "<>" : pkey.value.toString());
	}
		
}
