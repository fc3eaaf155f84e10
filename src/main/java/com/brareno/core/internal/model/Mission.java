package com.brareno.core.internal.model;

/** A mission of the app (listed by PP.listMissions). */
public class Mission {
	private long missionId;
	private String title;
}
