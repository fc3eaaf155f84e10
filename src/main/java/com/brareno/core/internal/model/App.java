package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

import java.util.Date;

import lombok.Getter;

/**
 * A game on the platform, as listed for a member (loginDt: when the member last played it).
 * mobileLaunchInfo lists the game's Android packages, separated by "|".
 */
@Getter
public class App {
	private long appId;
	private String appTitle;
	private String imgUrl;
	private String shortDesc;
	private String longDesc;
	private String shopUrl;
	private String shortShopUrl;
	private String mobileLaunchInfo;
	private YN achievementYn;
	private YN leaderboardYn;
	private YN androidYn;
	private Date loginDt;

	/** The icon's address for the given size in pixels: imgUrl with the parameter "size". */
	public String getImageUrl(int size) {
		if (imgUrl == null) {
			return null;
		}
		return imgUrl + (imgUrl.indexOf('?') < 0 ? '?' : '&') + "size=" + size;
	}
}
