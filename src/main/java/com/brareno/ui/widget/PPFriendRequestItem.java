package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;

import com.brareno.core.model.BasicMember;
import com.brareno.ui.widget.image.PPImage;

/** A member in a friend-request list (asking, or to be asked): picture, nickname and a button. */
public class PPFriendRequestItem implements PPCommonButtonItem {
	final PPImage icon;
	final BasicMember member;
	final View.OnClickListener buttonListener;
	private boolean processing;

	/** buttonListener may be null when the adapter handles the buttons itself. */
	public PPFriendRequestItem(PPImage icon, BasicMember member, View.OnClickListener buttonListener) {
		this.icon = icon;
		this.member = member;
		this.buttonListener = buttonListener;
	}

	public long getMemberId() {
		return member.getMemberId();
	}

	@Override
	public PPImage getIcon() {
		return icon;
	}

	@Override
	public CharSequence getTopString() {
		return member.getNickname();
	}

	@Override
	public CharSequence getBottomString(Context context) {
		return null;
	}

	@Override
	public void setProcessing(boolean isProcessing) {
		this.processing = isProcessing;
	}

	@Override
	public boolean isProcessing() {
		return processing;
	}

	@Override
	public int getItemId() {
		return Long.valueOf(member.getMemberId()).hashCode();
	}

	@Override
	public View.OnClickListener getButtonClickListener() {
		return buttonListener;
	}

	@Override
	public Object getButtonTagInfo() {
		return this;
	}
}
