package com.brareno.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The filter of a leaderboard request. Event, period and county are sent only when set (>= 0),
 * the address only when not empty; otherwise the server's defaults apply. county is 9999 for the
 * local area, 0 for the world, else a county.
 */
public class LeaderboardParam {
	private long appId;
	private long boardSrl;
	private long eventSrl = -1;
	private long periodSrl = -1;
	private int county = -1;
	private String addr;

	public LeaderboardParam() {
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setBoardSrl(long boardSrl) {
		this.boardSrl = boardSrl;
	}

	public void setEventSrl(long eventSrl) {
		this.eventSrl = eventSrl;
	}

	public void setPeriodSrl(long periodSrl) {
		this.periodSrl = periodSrl;
	}

	public void setCounty(int county) {
		this.county = county;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	/** A fresh map of the request parameters (app_id, board_srl, and those set). */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("app_id", appId);
		map.put("board_srl", boardSrl);
		if (eventSrl >= 0) {
			map.put("event_srl", eventSrl);
		}
		if (periodSrl >= 0) {
			map.put("period_srl", periodSrl);
		}
		if (county >= 0) {
			map.put("county", county);
		}
		if (addr != null && addr.length() > 0) {
			map.put("addr", addr);
		}
		return map;
	}
}
