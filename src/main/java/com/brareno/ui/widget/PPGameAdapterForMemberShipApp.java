package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;

import com.nwi.london2012p.R;
import com.brareno.core.internal.model.App;
import com.brareno.core.model.YN;

/**
 * The games a member shares with a friend. Only a game with achievements or a leaderboard can be
 * compared, so only its row shows the arrow.
 */
public class PPGameAdapterForMemberShipApp extends PPGameAdapter {

	public PPGameAdapterForMemberShipApp(Context context) {
		super(context);
	}

	@Override
	protected void setItemContent(int position, View v, PPGameItem item) {
		super.setItemContent(position, v, item);
		App app = item.getApp();
		boolean comparable = app.getAchievementYn() != YN.N || app.getLeaderboardYn() != YN.N;
		v.findViewById(R.id.pp_row_arrow).setVisibility(comparable ? View.VISIBLE : View.GONE);
	}
}
