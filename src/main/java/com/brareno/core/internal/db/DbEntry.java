package com.brareno.core.internal.db;

/** One stored row: its id and the value kept in it. */
public class DbEntry<T> {
	private final long id;
	private final T value;

	public DbEntry(long id, T value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public T getValue() {
		return value;
	}
}
