/*
 * Holds one MD5 digest, created when the class loads, and hands out clones of it so that callers
 * can hash without sharing its state. It also converts byte arrays to uppercase hex, two digits
 * per byte. If MD5 is unavailable, or the digest cannot be cloned, the process exits with status
 * 1.
 */
package com.echo.touch;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class Md5Hex {
	
	 // Digit characters
	 
	public static final char digits[] =
	    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	     'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
	     'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
	     'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
	     'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
	     'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
	     'y', 'z', '.', '/'};


	 // Make a random generator
	 
	public static Random random = new SecureRandom();


	 // Make an MD5 Digest 
	 
	private static MessageDigest md5Digest;
	
	static {
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.err.println("Fatal error: MD5 digest not supported!");
			System.exit(1);
		}
	}
	
	 // Return a hex digit for a nibble 
	 
	private static final char hexDigit(int i) {
		// Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F'. Any value outside 0–15 gives '0'.
		char c;
		if (i >= 10 && i <= 15)
			c = (char)(((int)'A') + (i - 10));
		else if (i >= 0 && i <= 9)
			c = (char)(((int)'0') + i);
		else
			c = '0';
		return c;
	}
	
	 // Convert a byte array to hex 
	 
	protected static String toHex(byte[] b) {
		StringBuffer sbuf = new StringBuffer();
		int v;
		for (int i = 0; i < b.length; i++) {
			// The byte is sign-extended, so the shift can leave high bits set and the mask keeps
			// only the upper nibble; e.g. byte 0xAB (-85) gives 0xA and then 0xB, which are
			// appended as "AB".
			v = (((int)b[i]) >>> 4) & 0xf; 
			sbuf.append(hexDigit(v));
			v = ((int)b[i]) & 0xf;
			sbuf.append(hexDigit(v));
		}
		return(sbuf.toString());
	}
	
	 // Return a clone of this MessageDigest instance 
	 
	protected static MessageDigest cloneDigest() {
		MessageDigest digest = null;
		try {
			// Each caller gets its own copy, so its update and digest calls leave the shared
			// instance untouched.
			digest = (MessageDigest)md5Digest.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("Fatal error: Unable to clone MD5 digest");
			System.exit(1);
		}
		return(digest);
	}
}
