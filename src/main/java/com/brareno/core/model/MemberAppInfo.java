package com.brareno.core.model;

import java.util.Date;

import lombok.Getter;

/** The member's data for one app; either summary may be null. */
@Getter
public class MemberAppInfo {
	private MemberAchvSummary achvSummary;
	private MemberRankSummary rankSummary;
	private Date lastLoginDt;
}
