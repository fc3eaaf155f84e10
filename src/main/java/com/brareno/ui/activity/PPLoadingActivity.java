package com.brareno.ui.activity;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.ui.internal.UIHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A screen that loads its data from the server: a loading overlay while a load runs, the error
 * screen when it fails, and a reload when the error screen's retry (or any screen) answers with
 * UIHelper.RESULT_CODE_UPDATE.
 */
public abstract class PPLoadingActivity extends PPBaseActivity {

	/**
	 * Set while a load is in flight. Subclasses test and set it before a load; stopLoadingSplash
	 * and gotoError clear it.
	 */
	protected AtomicBoolean isLoadingData = new AtomicBoolean(false);

	/** The overlay over the whole content, made on first use. */
	private View loadingView;

	/** Loads (again) the screen's data. */
	protected abstract void reloadData();

	/**
	 * Covers the content with a spinner that swallows taps. It is laid over android.R.id.content,
	 * so no layout needs a loading view of its own.
	 */
	protected void showLoadingSplash() {
		if (loadingView == null) {
			FrameLayout overlay = new FrameLayout(this);
			overlay.setClickable(true);
			overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			loadingView = overlay;
		}
		// setContentView empties the content frame, so the overlay may have to be added again.
		if (loadingView.getParent() == null) {
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			content.addView(loadingView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		loadingView.setVisibility(View.VISIBLE);
		loadingView.bringToFront();
	}

	/** Hides the overlay and ends the load, so the next reloadData may start. */
	protected void stopLoadingSplash() {
		isLoadingData.set(false);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends the load and opens the error screen for UIHelper.REQ_CODE_SHOW_ERROR. Its retry answers
	 * with RESULT_CODE_UPDATE, which reloads this screen.
	 */
	protected void gotoError(Throwable e) {
		Log.w("pplus_ui", "load failed", e);
		stopLoadingSplash();
		Intent intent = new Intent(this, PPError.class);
		intent.putExtra(UIHelper.BUNDLE_KEY_ERROR_TYPE,
				e != null ? e.getClass().getName() : PPError.ERROR_TYPE_UNKNOWN);
		putErrorExtras(intent);
		startActivityForResult(intent, UIHelper.REQ_CODE_SHOW_ERROR);
	}

	/** Extras the error screen needs besides the error type; none here. */
	void putErrorExtras(Intent intent) {
	}

	/**
	 * Tells the user an action failed, without leaving the screen: the network message for a
	 * timeout or a failed request, the generic one otherwise (as PPDialog does).
	 */
	protected void showErrorDialog(Throwable e) {
		int msgId = (e instanceof TimeoutException || e instanceof RequestFailException) ? 2130968892 : 2130968826;
		UIHelper.showConfirmDiag(this, getString(msgId));
	}

	/** Runs when the user leaves the SDK from this screen. */
	public void onExit() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == UIHelper.RESULT_CODE_UPDATE) {
			reloadData();
		}
	}
}
