/*
 * Reads a PagingList of Friend from server JSON through a Gson TypeToken, which keeps the Friend
 * element type that a class literal would erase. It then checks the parsed fields and the
 * parameter built for the next page.
 */
package com.brareno.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brareno.core.internal.util.Util;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.Date;

public class PagingListTest {
	private static PagingList<Friend> read(String json) {
		return Util.getGson().fromJson(json, new TypeToken<PagingList<Friend>>() {
		}.getType());
	}

	@Test
	public void readsTheServersJson() {
		PagingList<Friend> page = read("{\"start\":0,\"next\":2,\"total\":5,\"has_more\":true,\"list\":["
				+ "{\"member_id\":7,\"nickname\":\"kim\",\"new_msg_yn\":\"Y\",\"last_msg_dt\":1700000000000},"
				+ "{\"member_id\":8,\"nickname\":\"lee\",\"new_msg_yn\":\"N\"}]}");

		Friend kim = page.getList().get(0);
		assertEquals(7L, kim.getMemberId());
		assertEquals("kim", kim.getNickname());
		assertEquals(YN.Y, kim.getNewMsgYn());
		assertEquals(new Date(1700000000000L), kim.getLastMsgDt());
		assertNull(page.getList().get(1).getLastMsgDt());

		// With start 0 and next 2, the next page is expected to start at 2 with size 2.
		PagingParam next = page.nextPageParam();
		assertEquals(2L, next.start);
		assertEquals(2L, next.size);
		assertEquals(5L, page.getTotal());
	}

	@Test
	public void pagingEnds() {
		// No next page either when has_more is false or when next equals start despite has_more
		// being true.
		assertNull(read("{\"start\":4,\"next\":5,\"total\":5,\"has_more\":false,\"list\":[{}]}").nextPageParam());
		assertNull(read("{\"start\":4,\"next\":4,\"total\":9,\"has_more\":true,\"list\":[]}").nextPageParam());
	}
}
