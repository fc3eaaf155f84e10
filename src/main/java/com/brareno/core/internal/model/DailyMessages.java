package com.brareno.core.internal.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/** The messages of one day. */
@Getter
public class DailyMessages {
	private Date date;
	private List<Message> list;
}
