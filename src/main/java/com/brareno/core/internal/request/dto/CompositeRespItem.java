package com.brareno.core.internal.request.dto;

/** The answer to one item of a composite request. */
public class CompositeRespItem {
	private final Object resultObject;
	private final Throwable error;

	public CompositeRespItem(Object resultObject, Throwable error) {
		this.resultObject = resultObject;
		this.error = error;
	}

	/** The item's result, read as its API's result type; null when the item failed. */
	public Object getResultObject() {
		return resultObject;
	}

	/** Why the item failed, or null. */
	public Throwable getError() {
		return error;
	}
}
