package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.model.Friend;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

/** A friend's row: picture, nickname and when the friend was last seen. */
public class PPFriendItem implements PPCommonBaseItem {
	protected final Friend frnd;
	/** When the friend last logged in, as text; null when that is unknown. */
	protected final String lastAccessStr;
	final PPImage icon;

	public PPFriendItem(Friend frnd, BitmapDrawable loadingIcon, BitmapDrawable defaultIcon) {
		this.frnd = frnd;
		this.icon = new PPUrlImage(loadingIcon, defaultIcon, frnd.getProfileImgUrl());
		this.lastAccessStr = frnd.getRecentLoginDt() == null ? null : Utility.getLastPlayedTxt(frnd.getRecentLoginDt());
	}

	public Friend getFrnd() {
		return frnd;
	}

	@Override
	public PPImage getIcon() {
		return icon;
	}

	@Override
	public CharSequence getTopString() {
		return frnd.getNickname();
	}

	@Override
	public CharSequence getBottomString(Context context) {
		return lastAccessStr;
	}
}
