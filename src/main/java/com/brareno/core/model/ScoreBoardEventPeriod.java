package com.brareno.core.model;

import lombok.Getter;

/** A ranking period of an event (periodName e.g. "week"); isDefault marks the one shown first. */
@Getter
public class ScoreBoardEventPeriod {
	private long periodSrl;
	private String periodName;
	private boolean isDefault;
}
