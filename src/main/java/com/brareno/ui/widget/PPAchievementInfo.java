package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.ui.internal.Utility;

/**
 * A member's achievement summary: games played, achievements done of all, points earned of all.
 * The texts of the layout are format templates (Utility.applyFormatArg): games with (count),
 * achievements with (achieved, total), points with (earned, total).
 */
public class PPAchievementInfo extends LinearLayout {

	public PPAchievementInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(getLayoutId(), this);
	}

	int getLayoutId() {
		return R.layout.pp_widget_achievement_info;
	}

	public PPAchievementInfo setPoint(long total, long earned) {
		Utility.applyFormatArg((TextView) findViewById(R.id.pp_achv_info_point), earned, total);
		return this;
	}

	public PPAchievementInfo setCount(long total, long achieved) {
		Utility.applyFormatArg((TextView) findViewById(R.id.pp_achv_info_count), achieved, total);
		return this;
	}

	public PPAchievementInfo setTotalGameCount(long count) {
		TextView games = (TextView) findViewById(R.id.pp_achv_info_games);
		if (games != null) {
			Utility.applyFormatArg(games, count);
		}
		return this;
	}
}
