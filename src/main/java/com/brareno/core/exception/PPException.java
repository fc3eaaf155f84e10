/*
 * Base checked exception of the SDK, with message and optional cause.
 */
package com.brareno.core.exception;

public class PPException extends Exception {
	public PPException(String message) {
		super(message);
	}

	public PPException(String message, Throwable cause) {
		super(message, cause);
	}
}
