package com.brareno.core.internal.model;

import java.util.ArrayList;

import lombok.Getter;

/** The answer to a sign-up: the games the device's guest account played, to merge; may be null. */
@Getter
public class RegisterResult {
	private ArrayList<App> apps;

	public RegisterResult(ArrayList<App> apps) {
		this.apps = apps;
	}
}
