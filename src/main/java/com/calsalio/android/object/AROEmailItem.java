/*
 * Public holder for an email contact with id string, address, name and registered and checked
 * flags.
 */
package com.calsalio.android.object;

public class AROEmailItem {

	public String UUID;
	public String email;
	public String name;
	public boolean registered;
	public boolean checked;
	
	public AROEmailItem(String u, String e, String n, boolean r, boolean c) {
		UUID = u;
		email = e;
		name = n;
		registered = r;
		checked = c;
	}
}
