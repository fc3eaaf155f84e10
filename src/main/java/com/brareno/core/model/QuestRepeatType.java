package com.brareno.core.model;

/** How often a quest can be completed: once, or once a day or week. */
public enum QuestRepeatType {
	ONCE, DAILY, WEEKLY
}
