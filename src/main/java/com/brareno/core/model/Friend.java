package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A friend of the member: a member with the friendship's data (recent game, last message). */
@Getter
public class Friend extends Member {
	private Date adultAuthDt;
	private long recentAppId;
	private String recentAppTitle;
	private Date lastMsgDt;
	/** Y while the thread with this friend has unread messages. */
	@Setter
	private YN newMsgYn;
	private String statusCd;
	private Date crtDt;
	private Date updDt;

	/** How a member search matches the keyword; option is the value sent to the server. */
	public static enum SearchMembersOption {
		ALL("all"), EMAIL("email"), NICKNAME("nickname");

		public final String option;

		SearchMembersOption(String option) {
			this.option = option;
		}
	}
}
