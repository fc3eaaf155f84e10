/*
 * Checks isValidMemberAttrFormat for email, nickname and password against inputs expected to pass
 * and to fail; each input is also the assertion message, so a failure names its string.
 */
package com.brareno.core.internal.model;

import static com.brareno.core.internal.model.MemberValidator.isValidMemberAttrFormat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemberValidatorTest {
	@Test
	public void email() {
		for (String ok : new String[] { "a@b.co", "first.last+tag@mail.example.org" }) {
			assertTrue(ok, isValidMemberAttrFormat(MemberAttribute.EMAIL, ok));
		}
		// Rejects cover null, empty, no @, a doubled @, a space, an empty local part, and a domain
		// lacking a dot or ending in one.
		for (String bad : new String[] { null, "", "ab.co", "a@b", "a@@b.co", "a b@c.co", "a@b.", "@b.co" }) {
			assertFalse(bad, isValidMemberAttrFormat(MemberAttribute.EMAIL, bad));
		}
	}

	@Test
	public void nickname() {
		for (String ok : new String[] { "x", "twelve_chars" }) {
			assertTrue(ok, isValidMemberAttrFormat(MemberAttribute.NICKNAME, ok));
		}
		// 'twelve_chars' (12 characters) passing and 'thirteen_char' (13) failing put the length
		// bound between them.
		for (String bad : new String[] { null, "", "thirteen_char", "two words", "tab\tx" }) {
			assertFalse(bad, isValidMemberAttrFormat(MemberAttribute.NICKNAME, bad));
		}
	}

	@Test
	public void password() {
		assertTrue(isValidMemberAttrFormat(MemberAttribute.PASSWORD, "secret"));
		assertFalse(isValidMemberAttrFormat(MemberAttribute.PASSWORD, "five5"));
		assertFalse(isValidMemberAttrFormat(MemberAttribute.PASSWORD, null));
	}
}
