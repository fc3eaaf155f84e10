/*
 * No-op ApiCallback, so subclasses override only the callbacks they need.
 */
package com.brareno.core;

public abstract class ApiCallbackAdapter<T> implements ApiCallback<T> {
	@Override
	public void onPrepare() {
	}

	@Override
	public void onSuccess(T result) {
	}

	@Override
	public void onError(Throwable e) {
	}

	@Override
	public void onAlreadyRunning() {
	}
}
