package com.brareno.core.model;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The logged-in member. anonymousYn Y is a guest account, N one authenticated by email;
 * friendAcceptCd is "AUTO" or "MANUAL".
 */
@Getter
public class Member extends BasicMember {
	private String email;
	@Setter
	private String feeling;
	@Setter
	private String friendAcceptCd;
	private YN anonymousYn;
	private YN adultAuthYn;
	private Date recentLoginDt;
	/** Free key/value data the game keeps with the member; handed to Unity as is. */
	private Map<String, String> extraInfos;
}
