package com.brareno.ui.internal;

/** Hears the find-friend and SNS-post flows (UIHelper.findFriend, openSnsFriend, openSnsPost). */
public interface SnsLoginListener {
	/** The text the SNS post screen starts with. */
	String getSnsPostContent();

	/** A find-friend or post screen was just opened. */
	void onMoveToFindScreen();

	void onMoveToPostScreen();
}
