package com.brareno.core.model;

import java.util.List;

import lombok.Getter;

/**
 * The header of a leaderboard: its name, its events (each with its periods), the event running
 * now if any, and the sibling boards shown as tabs (families).
 */
@Getter
public class Leaderboard {
	private String name;
	private YN useGeoYn;
	private List<ScoreBoardEvent> events;
	private ScoreBoardEvent activeEvent;
	private List<FamilyBoard> families;

	@Getter
	public static class FamilyBoard {
		private long boardSrl;
		private String boardName;
	}
}
