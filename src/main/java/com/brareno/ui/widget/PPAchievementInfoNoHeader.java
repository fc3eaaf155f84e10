package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.nwi.london2012p.R;

/** The achievement summary without its header (no game count). */
public class PPAchievementInfoNoHeader extends PPAchievementInfo {

	public PPAchievementInfoNoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	int getLayoutId() {
		return R.layout.pp_widget_achievement_info_no_header;
	}
}
