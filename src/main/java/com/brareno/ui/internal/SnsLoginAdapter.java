package com.brareno.ui.internal;

/** A SnsLoginListener that does nothing and offers an empty post text. */
public class SnsLoginAdapter implements SnsLoginListener {

	@Override
	public String getSnsPostContent() {
		return "";
	}

	@Override
	public void onMoveToFindScreen() {
	}

	@Override
	public void onMoveToPostScreen() {
	}
}
