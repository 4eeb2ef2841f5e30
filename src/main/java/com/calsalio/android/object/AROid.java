package com.calsalio.android.object;

import java.util.Arrays;

import com.calsalio.android.AROUtil;

/** Id object definition.
 *
 */
public class AROid {
    
    /**
     * Uppercase digits, so toString normalises case: "ab..." parsed and printed again comes back
     * as "AB...".
     */
    final private char[] hexArray = "0123456789ABCDEF".toCharArray();
	private byte[] nativeHandle;
	
	/** Contructor - create a id instance from a 16 byte byte[]
	 * 
	 * @param nativeHandle 16 byte uuid byte[]
	 */
	public AROid(byte[] nativeHandle) {
		// The array is kept, not copied, so later writes to it change equals and hashCode.
		this.nativeHandle = nativeHandle;
	}
	
	/** Constructor - create a id instance from a hex string 32 character in length
	 * 
	 * @param hexString id hex encoded in String form
	 */
	public AROid(String hexString) throws Exception {
		byte val = 0;

		// Only exactly 32 hex digits are accepted, so a 36-character dashed form fails this check.
		if (hexString.length() == 32) {
			nativeHandle = new byte[16];
			for (int i = 0; i < 32; i++) {
				switch (hexString.charAt(i)) {
				case 'A':
				case 'a':
					val = 10;
					break;
				case 'B':
				case 'b':
					val = 11;
					break;
				case 'C':
				case 'c':
					val = 12;
					break;
				case 'D':
				case 'd':
					val = 13;
					break;
				case 'E':
				case 'e':
					val = 14;
					break;
				case 'F':
				case 'f':
					val = 15;
					break;
				case '0':
					val = 0;
					break;
				case '1':
					val = 1;
					break;
				case '2':
					val = 2;
					break;
				case '3':
					val = 3;
					break;
				case '4':
					val = 4;
					break;
				case '5':
					val = 5;
					break;
				case '6':
					val = 6;
					break;
				case '7':
					val = 7;
					break;
				case '8':
					val = 8;
					break;
				case '9':
					val = 9;
					break;
				default:
					throw new Exception("FORMAT CHARACTER EXCEPTION CREATING AROid FROM HEX STRING: " + hexString.charAt(i));
				}
				// An even index writes the high nibble and an odd index ORs in the low nibble:
				// "3F" gives 0x30 and then 0x3F.
				if (i%2 == 0) {
					nativeHandle[i/2] = (byte) (val << 4);
				} else {
					nativeHandle[i/2] |= val;
				}
			}
		} else {
			throw new Exception("FORMAT LENGTH EXCEPTION CREATING AROid FROM HEX STRING");
		}
	}

	/** Returns the native handle or internal representation of the id
	 * 
	 * 
	 * @return 16 byte uuid byte[]
	 */
	public byte[] getNativeHandle() {
		// This returns the internal array itself, so changing it changes this id.
		return nativeHandle;
	}
	
	/** Standard equals methods, necessary for use of uuids in HashMaps and other collections
	 */
	public boolean equals(Object o) {
		if (o instanceof AROid) {
			// Compares contents, so two ids parsed from the same hex string are equal.
			return Arrays.equals(nativeHandle, ((AROid)o).getNativeHandle());
		}
		return false;
	}
	
	/** Standard method for hash codes, necessary for use of uuids in HashMaps and other collections
	 */
	public int hashCode() {
		// The hash uses only the byte contents, which keeps it consistent with equals.
		int i, sum = AROUtil.seed;
		
		for (i = 0; i < nativeHandle.length; i++) {
			sum ^= nativeHandle[i] + 0x9e3779b9 + (sum << 6) + (sum >> 2);
		}
		
		return sum;
	}
	
	/** Function to return the uuid in hexString form to String.
	 */
	public String toString() {
	    char[] hexChars = new char[nativeHandle.length*2];
	    for ( int j = 0; j < nativeHandle.length; j++ ) {
	        // Masking maps a negative byte into 0..255, so -1 prints as "FF" and never as a
	        // negative index.
	        int v = nativeHandle[j] & 0xFF;
	        hexChars[j*2] = hexArray[v >>> 4];
	        hexChars[j*2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
