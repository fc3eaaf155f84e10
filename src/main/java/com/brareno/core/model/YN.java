package com.brareno.core.model;

/**
 * A yes/no flag of the platform. The server sends it as "Y" or "N", and toString() gives the same
 * letter.
 */
public enum YN {
	Y, N;

	/** True only for Y; null counts as N. */
	public static boolean getBoolean(YN v) {
		return v == Y;
	}
}
