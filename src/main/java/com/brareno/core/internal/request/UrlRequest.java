package com.brareno.core.internal.request;

import com.brareno.core.exception.PPException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One HTTP request: how it is built against a base URL, how its body is read (R), and how that
 * becomes its result (T).
 */
public abstract class UrlRequest<T, R> {
	/** The request, for the API host's base URL such as http://host. */
	protected abstract HttpUriRequest build(String baseUrl) throws IOException;

	protected abstract R read(HttpEntity entity) throws IOException;

	protected abstract T convert(R raw) throws PPException;
}
