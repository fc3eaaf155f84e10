package com.brareno.core;

/**
 * Receives the result of one API call. onPrepare runs on the calling thread before the request;
 * onSuccess and onError run on the UI thread.
 */
public interface ApiCallback<T> {
	void onPrepare();

	void onSuccess(T result);

	void onError(Throwable e);

	/** Called instead of running when a task of the same name is still running. */
	void onAlreadyRunning();
}
