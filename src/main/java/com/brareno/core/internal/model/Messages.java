package com.brareno.core.internal.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * A page of the thread with a friend, by day. before is the time to ask for older messages from,
 * null when there are none.
 */
@Getter
public class Messages {
	private String friendProfileImgUrl;
	private List<DailyMessages> messages;
	private Date before;
}
