/*
 * Checks that LeaderboardParam.toMap holds only fields that were set: an empty addr is left out,
 * while period_srl 0 and county 9999 appear once set, the ids as Long and county as Integer.
 */
package com.brareno.core.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardParamTest {
	@Test
	public void sendsOnlyWhatIsSet() {
		LeaderboardParam param = new LeaderboardParam();
		param.setAppId(3);
		param.setBoardSrl(10);
		param.setAddr("");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("app_id", 3L);
		expected.put("board_srl", 10L);
		assertEquals(expected, param.toMap());

		param.setPeriodSrl(0);
		param.setCounty(9999);
		param.setAddr("Seoul");
		expected.put("period_srl", 0L);
		expected.put("county", 9999);
		expected.put("addr", "Seoul");
		assertEquals(expected, param.toMap());
	}
}
