package com.brareno.core.model;

import java.util.HashMap;
import java.util.Map;

/** A score to post to a board. */
public class ScorePostParam {
	public long boardSrl;
	private long score;

	private ScorePostParam() {
	}

	public ScorePostParam(long boardSrl, long score) {
		this.boardSrl = boardSrl;
		this.score = score;
	}

	/** A fresh map with the request parameters "board_srl" and "score". */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("board_srl", boardSrl);
		map.put("score", score);
		return map;
	}
}
