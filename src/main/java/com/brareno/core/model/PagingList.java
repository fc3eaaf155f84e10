package com.brareno.core.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One page of a list: the items, the offset of this page (start) and of the next one (next), the
 * total count and whether more items follow.
 */
@Getter
public class PagingList<T> {
	private long start;
	private long next;
	private long total;
	private boolean hasMore;
	private List<T> list = new ArrayList<T>();

	/**
	 * The request for the following page, as large as this one, or null when there is none (no
	 * more items, or a next offset that does not move forward).
	 */
	public PagingParam nextPageParam() {
		if (!hasMore || next <= start) {
			return null;
		}
		return new PagingParam(next, next - start);
	}
}
