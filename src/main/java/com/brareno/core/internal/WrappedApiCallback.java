package com.brareno.core.internal;

import com.brareno.core.ApiCallback;

/** Receives a T and hands the original callback, which takes an O, what it needs. */
public abstract class WrappedApiCallback<O, T> implements ApiCallback<T> {
	private final ApiCallback<O> original;

	public WrappedApiCallback(ApiCallback<O> original) {
		this.original = original;
	}

	public ApiCallback<O> getOriginal() {
		return original;
	}

	@Override
	public void onPrepare() {
		original.onPrepare();
	}

	@Override
	public void onError(Throwable e) {
		original.onError(e);
	}

	@Override
	public void onAlreadyRunning() {
		original.onAlreadyRunning();
	}
}
