package com.brareno.core.internal.model;

import java.util.regex.Pattern;

/** The format rules of the member attributes, checked before anything is sent. */
public final class MemberValidator {
	/** name@domain.tld, without spaces and with one "@". */
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
	/** 1 to 12 characters, no spaces. */
	private static final Pattern NICKNAME = Pattern.compile("\\S{1,12}");
	private static final int PASSWORD_MIN_LENGTH = 6;

	private MemberValidator() {
	}

	public static boolean isValidMemberAttrFormat(MemberAttribute attr, String value) {
		if (value == null) {
			return false;
		}
		switch (attr) {
		case EMAIL:
			return EMAIL.matcher(value).matches();
		case NICKNAME:
			return NICKNAME.matcher(value).matches();
		case PASSWORD:
			return value.length() >= PASSWORD_MIN_LENGTH;
		default:
			return false;
		}
	}
}
