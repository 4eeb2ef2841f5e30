/*
 * A text string with an int colour; toString gives only the text.
 */
package com.calsalio.android.object;

public class ARORichText {
	public String text;
	public int colour;
	
	public ARORichText(String text, int colour) {
		this.text = text;
		this.colour = colour;
	}
	
	public String toString() {
		return text;
	}
};
