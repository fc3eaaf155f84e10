package com.brareno.ui.internal;

/** What a notification toast shows: an icon (resource, or image address), a message and the logo. */
public class ExtendedToastInfo {
	public final int imgRes;
	public final String msg;
	/** When set, the toast shows once this image has loaded. */
	public final String imgUrl;
	public final boolean showLogo;

	public ExtendedToastInfo(int imgRes, String msg, String imgUrl, boolean showLogo) {
		this.imgRes = imgRes;
		this.msg = msg;
		this.imgUrl = imgUrl;
		this.showLogo = showLogo;
	}
}
