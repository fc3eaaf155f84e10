package com.brareno.core.internal.model;

import com.brareno.core.model.BasicMember;
import com.brareno.core.model.MemberAchvSummary;

import lombok.Getter;

/** A member as the server shows it; friendAcceptCd is "AUTO" or "MANUAL". */
@Getter
public class MemberInfo extends BasicMember {
	private String feeling;
	private String friendAcceptCd;
	private MemberAchvSummary summary;
}
