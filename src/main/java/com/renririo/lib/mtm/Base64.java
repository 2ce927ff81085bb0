/*
 * Delegates to android.util.Base64, whose NO_WRAP flag drops the line breaks that the default
 * flags insert.
 */
package com.renririo.lib.mtm;

/**
 * Standard Base64 on one line, as the "params" field of every request carries it.
 */
public class Base64 {

	public static String encode(byte[] aData) {
		return android.util.Base64.encodeToString(aData, android.util.Base64.NO_WRAP);
	}
}
