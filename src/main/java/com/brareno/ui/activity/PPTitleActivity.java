/*
 * Base screen with a title bar, exit button and status bar, into which subclasses inflate their
 * own content. onCreate sets the shared layout and inflates getContentId into the content frame,
 * plus getFooterId into the footer when useFooter is true. It then fills the status bar, wires the
 * exit button, and only then calls the subclass init, routing anything init throws to gotoError. A
 * RESULT_CODE_FINISH result from a child screen is passed further up, so a chain of screens closes
 * together.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTitle;

public abstract class PPTitleActivity extends PPLoadingActivity {
	PPTitle titleView;
	int layoutId = R.layout.pp_title_screen;

	/**
	 * Only used when useFooter returns true, so a subclass that enables the footer must also
	 * supply a real layout id here.
	 */
	public int getFooterId() {
		return -1;
	}

	boolean useFooter() {
		return false;
	}

	/**
	 * Subclasses may override this to change what the exit button does.
	 */
	protected void exit(Activity self) {
		UIHelper.exitToGame(self);
	}

	boolean useContent() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish-all result is passed further up the activity chain
		if (resultCode == UIHelper.RESULT_CODE_FINISH) {
			setResult(UIHelper.RESULT_CODE_FINISH);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	abstract int getContentId();

	abstract void init();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		if (useContent()) {
			LinearLayout v = (LinearLayout) findViewById(R.id.content_frame);
			// The subclass layout is inflated into the content frame's LinearLayout.
			LayoutInflater.from(getApplicationContext()).inflate(getContentId(), v);
		}

		if (useFooter()) {
			RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer_frame);
			footer.setVisibility(View.VISIBLE);
			LayoutInflater.from(getApplicationContext()).inflate(getFooterId(), footer);
		}

		// Runs before init so that titleView is set; setTitle, which subclasses such as
		// PPSelectCounty call from init, depends on it.
		setStatusBar();

		ImageButton exitBtn = (ImageButton) findViewById(R.id.exit_btn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit(PPTitleActivity.this);
			}
		});

		// Any Throwable from subclass setup shows the error screen instead of propagating.
		try {
			init();
		} catch (Throwable e) {
			gotoError(e);
		}
	}

	/**
	 * The nickname is filled only when the view exists and a user is logged in; a failure while
	 * looking up the name is swallowed and the text is left unchanged.
	 */
	private void setStatusBar() {
		titleView = (PPTitle) findViewById(R.style.pp_diag_disable_edit_item);

		TextView myNickname = (TextView) findViewById(R.id.mylevel_nickname);
		if (myNickname != null && PPCore.getInstance().isLoggedIn()) {
			try {
				myNickname.setText(UIHelper.getUserName(getApplicationContext()));
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the nickname when the user returns to this screen.
		setStatusBar();
	}

	/**
	 * Valid only after onCreate has run setStatusBar, which assigns titleView.
	 */
	public void setTitle(String text) {
		titleView.setText(text);
	}
}
