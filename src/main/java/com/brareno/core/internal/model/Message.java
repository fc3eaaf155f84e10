package com.brareno.core.internal.model;

import java.util.Date;

import lombok.Getter;

/** A message between the member and a friend; receive is true when the friend sent it. */
@Getter
public class Message {
	private boolean receive;
	private String messageContent;
	private String appTitle;
	private Date crtDt;
}
