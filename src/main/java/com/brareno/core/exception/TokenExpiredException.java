package com.brareno.core.exception;

/** The session is missing or stale: the member has to log in again. */
public class TokenExpiredException extends PPException {
	public TokenExpiredException(String message) {
		super(message);
	}
}
