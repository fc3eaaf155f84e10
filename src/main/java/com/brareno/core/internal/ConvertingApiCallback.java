package com.brareno.core.internal;

import com.brareno.core.ApiCallback;

/** Converts the F a request gives into the T its target callback takes. */
public abstract class ConvertingApiCallback<F, T> implements ApiCallback<F> {
	private final ApiCallback<T> target;

	public ConvertingApiCallback(ApiCallback<T> target) {
		this.target = target;
	}

	protected abstract T convert(F from);

	@Override
	public void onSuccess(F result) {
		target.onSuccess(convert(result));
	}

	@Override
	public void onPrepare() {
		target.onPrepare();
	}

	@Override
	public void onError(Throwable e) {
		target.onError(e);
	}

	@Override
	public void onAlreadyRunning() {
		target.onAlreadyRunning();
	}
}
