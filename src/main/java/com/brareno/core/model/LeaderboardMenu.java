package com.brareno.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;

/**
 * An entry of an app's leaderboard menu. A leaf entry opens its board; the default entry names the
 * summary. Serializable: it travels as the Intent extra "BOARD".
 */
@Getter
public class LeaderboardMenu implements Serializable {
	private static final long serialVersionUID = 1L;

	private long appId;
	private long menuId;
	private String menuName;
	private long boardSrl;
	private long parentId;
	private boolean isDefault;
	private boolean leaf;
	private int listOrder;
	private boolean useGeo;
	private String statusCd;
	private Date crtDt;
	private Date updDt;
}
