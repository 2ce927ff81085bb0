/*
 * Hashes with java.security's MessageDigest and prints each byte through b & 0xff, so a negative
 * byte such as -1 prints as "ff" and not as a sign-extended value.
 */
package com.renririo.lib.mtm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string's bytes as 32 lowercase hex digits; the request signature and the uid.
 */
public class MD5 {

	public static String encode(String aValue) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(aValue.getBytes());
			StringBuilder result = new StringBuilder(32);
			for (byte b : digest) {
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
