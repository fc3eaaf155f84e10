/*
 * A platform notice, with its id, title, content and dates, exposed only through getters.
 */
package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

@Getter
public class Notice {
	private long noticeId;
	private String title;
	private String content;
	private Date crtDt;
	private Date updDt;
}
