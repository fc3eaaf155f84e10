package com.brareno.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One page of a list request: start is the offset of the first item, size the number of items
 * wanted (0 asks for the total only).
 */
public class PagingParam {
	private static final long DEFAULT_SIZE = 20;

	public final long start;
	public final long size;

	public PagingParam(long start) {
		this(start, DEFAULT_SIZE);
	}

	public PagingParam(long start, long size) {
		this.start = start;
		this.size = size;
	}

	/** A fresh map with the request parameters "start" and "size". */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("start", start);
		map.put("size", size);
		return map;
	}
}
