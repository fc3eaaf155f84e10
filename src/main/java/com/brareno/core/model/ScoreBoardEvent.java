package com.brareno.core.model;

import java.util.List;

import lombok.Getter;

/** An event of a board with its periods; startDate and endDate are display text. */
@Getter
public class ScoreBoardEvent {
	private String startDate;
	private String endDate;
	private List<ScoreBoardEventPeriod> period;
}
