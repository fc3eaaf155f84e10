package com.brareno.core.exception;

import org.apache.http.StatusLine;

/** The server answered with an HTTP error status. The message is the status line. */
public class RequestFailException extends PPException {
	public StatusLine statusLine;

	public RequestFailException(StatusLine statusLine) {
		super(String.valueOf(statusLine));
		this.statusLine = statusLine;
	}
}
