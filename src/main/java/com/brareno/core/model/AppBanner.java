package com.brareno.core.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * A promotion banner. appBannerCd "HTML" shows htmlUrl in a web view, "IMG" shows imgUrl and
 * opens linkUrl on a tap; innerWebViewYn N opens links in the outside browser. keywords are the
 * registered names the banner answers to.
 */
@Getter
public class AppBanner {
	private long appBannerId;
	private long appId;
	private String title;
	private YN singleYn;
	private List<String> keywords;
	private String htmlUrl;
	private String imgUrl;
	private String linkUrl;
	private String appBannerCd;
	private YN innerWebViewYn;
	private Date startDt;
	private Date endDt;
	private Date crtDt;
	private Date updDt;
}
