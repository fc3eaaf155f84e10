package com.brareno.core.internal.model;

import lombok.Getter;

/** A friend on a social network who is not a member of the platform. */
@Getter
public class SnsRegInfo {
	private String snsUserSrl;
	private String snsName;
	private String snsProfileImgUrl;
}
