package com.brareno.core.exception;

/** The request did not complete in time, or the server could not be reached. */
public class TimeoutException extends PPException {
	public TimeoutException(String message) {
		super(message);
	}
}
