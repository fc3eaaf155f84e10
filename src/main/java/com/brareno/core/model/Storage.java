package com.brareno.core.model;

/**
 * A value kept on the platform under a key, for the app or for one member. Handed to Unity whole,
 * so the field names are its keys.
 */
public class Storage {
	private String key;
	public String data;

	public static enum StorageType {
		App, Member
	}
}
