package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;

/**
 * A screen a game can open on its own, outside the dashboard ("white label": extra WHITELABEL
 * true). Leaving such a screen returns to the game instead of the dashboard: the whole chain of SDK
 * screens closes with result UIHelper.RESULT_CODE_FINISH and the delegate hears that the screens
 * disappeared.
 */
public abstract class PPWhiteLabelSupportingActivity extends PPTitleActivity {

	/** Whether the game opened this screen set directly; sub-screens forward it. */
	protected boolean isWhiteLabel;

	/** Which screen set this is, for the delegate. */
	abstract PPDelegate.UIType getWhiteLabelType();

	/** Whether the game itself opened this screen, so that going back returns to the game. */
	abstract boolean isTopOfWhiteLabeling();

	public boolean isWhiteLabel() {
		return isWhiteLabel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which runs init.
		isWhiteLabel = getIntent().getBooleanExtra(UIHelper.BUNDLE_KEY_WHITELABEL, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void exit(Activity self) {
		exit(self, true);
	}

	/**
	 * Leaves this screen. notifyDelegate is false when another SDK screen is opening at the same
	 * time, so the SDK has not disappeared.
	 */
	protected void exit(Activity self, boolean notifyDelegate) {
		if (!isWhiteLabel) {
			if (notifyDelegate) {
				UIHelper.exitToGame(self);
			} else {
				self.finish();
			}
			return;
		}
		// The callers up to the game's screen close on this result (PPTitleActivity).
		self.setResult(UIHelper.RESULT_CODE_FINISH);
		if (notifyDelegate) {
			PPImpl.getInstance().getDelegate().onBrareNoDisappear(getWhiteLabelType());
		}
		self.finish();
	}

	@Override
	public void onBackPressed() {
		// Going back from the screen the game opened returns to the game.
		if (isWhiteLabel && isTopOfWhiteLabeling()) {
			PPImpl.getInstance().getDelegate().onBrareNoDisappear(getWhiteLabelType());
		}
		super.onBackPressed();
	}

	@Override
	void putErrorExtras(Intent intent) {
		// The error screen's close then acts as this screen's exit.
		intent.putExtra(UIHelper.BUNDLE_KEY_WHITELABEL, isWhiteLabel);
		intent.putExtra(UIHelper.BUNDLE_KEY_UI_TYPE, getWhiteLabelType());
	}

	/** Scrolls the screen's first scroll view back to its top. */
	protected void scrollToTop() {
		final ScrollView sv = findScrollView(findViewById(android.R.id.content));
		if (sv != null) {
			sv.post(new Runnable() {
				@Override
				public void run() {
					sv.scrollTo(0, 0);
				}
			});
		}
	}

	private static ScrollView findScrollView(View v) {
		if (v instanceof ScrollView) {
			return (ScrollView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ScrollView found = findScrollView(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
