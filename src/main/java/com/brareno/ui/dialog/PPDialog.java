/*
 * Abstract activity that draws a dialog-styled frame: a title, a scrolling content area and an
 * optional button bar. Subclasses supply the content layout, the button layout (a value of zero or
 * less means none) and the title, and onCreate inflates them into the frame. showLoading records
 * an AsyncTask and opens the loading dialog, cancelling that dialog cancels the task, and
 * stopLoading dismisses it. showErrorDiaglog maps an exception to one of three error dialog ids,
 * whose text comes from getErrorDiagMsgId, which subclasses may override.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * Base activity shown in dialog style
 */
public abstract class PPDialog extends PPBaseActivity {

	/**
	 * Ids for showDialog; the three error ids share one confirm-dialog branch in onCreateDialog.
	 */
	protected final int DIAG_NETWORK_ERROR = 911;
	protected final int DIAG_PROCESS_ERROR = 912;
	protected final int DIAG_PROCESS_ERROR_DUP_EMAIL = 913;
	protected final int DIAG_LOADING = 914;
	
	/**
	 * The task behind the loading dialog; null when none was given or after the dialog is
	 * cancelled.
	 */
	AsyncTask<?, Integer, ?> loadingTask;
	protected RelativeLayout headLayout;
	protected ScrollView scrollView;
	protected LinearLayout contentLayout;
	protected LinearLayout btnLayout;
	
	protected abstract int getContentId();
	protected abstract int getButtonId();
	protected abstract String getDiagTitle();
	boolean showExitBtn() { return true; }
	
	protected boolean useBackgroundImage() { return true; }
	
	/**
	 * Any id other than the network and duplicate-email ids gets the generic message, including
	 * DIAG_PROCESS_ERROR.
	 */
	protected int getErrorDiagMsgId(int diagId) {
		int msgId;
		switch (diagId) {
		case DIAG_NETWORK_ERROR:
			msgId = 2130968892;
			break;
		case DIAG_PROCESS_ERROR_DUP_EMAIL:
			msgId = 2130968780;
			break;
		default:
			msgId = 2130968826;
			break;
		}
		return msgId;
	}
	
	protected void showLoading(AsyncTask<?, Integer, ?> loading) {
		this.loadingTask = loading;
		showDialog(DIAG_LOADING);
	}
	
	/**
	 * Timeout and request failures show the network error; an ApiFailException with the
	 * duplicate-email code shows its own error; everything else shows the generic process error.
	 */
	protected void showErrorDiaglog(Throwable e) {
		if (e instanceof TimeoutException || e instanceof RequestFailException) {
			showDialog(DIAG_NETWORK_ERROR);
		} else if (e instanceof ApiFailException) {
			if (((ApiFailException) e).resultCode == ErrorCode.API_ERR_REQ_DUP_EMAIL) {
				showDialog(DIAG_PROCESS_ERROR_DUP_EMAIL);
			} else {
				showDialog(DIAG_PROCESS_ERROR);	
			}
		}  else {
			showDialog(DIAG_PROCESS_ERROR);
		}
	}
	
	/**
	 * When the confirm dialog is clicked, the activity returns result code 20 and finishes.
	 */
	protected void handleTokenException() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(20);
				finish();
			}
		};
		UIHelper.showConfirmDiag(this, getString(2130968835), false, listener);
	}
	
	public void stopLoading() {
		dismissDialog(DIAG_LOADING);
	}
	
	/**
	 * True while a task is set and not FINISHED. Cancelling the loading dialog clears the task, so
	 * this becomes false at once.
	 */
	protected synchronized boolean isLoading() {
		return loadingTask != null && loadingTask.getStatus() != AsyncTask.Status.FINISHED;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		if (useBackgroundImage()) {
			Utility.setBackground(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_diag);

		// The frame container's top margin is a dimension resource, plus an extra dimension when
		// Util.isGalaxyS() is true; onPrepareDialog repeats these offsets.
		ViewGroup container = (ViewGroup)findViewById(R.style.pp_text_small);
		ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
		parms.topMargin = getResources().getDimensionPixelSize(2131165262);
		if (Util.isGalaxyS()) {
			parms.topMargin += getResources().getDimensionPixelSize(2131165278);
		}
		container.setLayoutParams(parms);
		
		TextView title = (TextView)findViewById(R.style.pp_text_red);
		title.setText(getDiagTitle());
		
		scrollView = (ScrollView)findViewById(R.style.pp_text_red_large);
		contentLayout = (LinearLayout)findViewById(R.style.pp_text_red_small);
		// The subclass content is inflated straight into contentLayout, which becomes its parent.
		LayoutInflater.from(getApplicationContext()).inflate(getContentId(), contentLayout);
		
		btnLayout = (LinearLayout)findViewById(R.style.pp_text_grey);
		int btnLayoutId = getButtonId();
		// A button id of zero or less leaves the button bar empty.
		if (btnLayoutId > 0)
			LayoutInflater.from(getApplicationContext()).inflate(btnLayoutId, btnLayout);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog diag = null;

		switch (id) {
		case DIAG_LOADING:
			// Cancelling the loading dialog cancels its task, interrupting it if running, and
			// clears it.
			diag = new Dialog(this, R.plurals.pp_friendsoffriends);
			diag.setContentView(R.layout.pp_diag_loading);
			diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadingTask != null) {
						loadingTask.cancel(true);
						loadingTask = null;
					}
				}
			});
			break;

		case DIAG_NETWORK_ERROR:
		case DIAG_PROCESS_ERROR:
		case DIAG_PROCESS_ERROR_DUP_EMAIL:
		// Unknown ids also fall through here and get a confirm dialog with the generic message.
		default:
			diag = UIHelper.makeConfirmDiag(this, getString(getErrorDiagMsgId(id)));
			break;
		}
		return diag;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fits the loading dialog over the frame: same measured size, gravity from the theme's
		// layout_gravity (0 if unset), and y equal to the activity window's y plus the frame's top
		// margin. Example: window y 0 and a 40 px margin give y = 40, plus the extra dimensions
		// when Util.isGalaxyS() or Util.isGalaxyS2() is true. The keyboard is then hidden.
		if (id == DIAG_LOADING) {
			View diagWindow = findViewById(R.style.pp_text_small);
			dialog.getWindow().setLayout(diagWindow.getMeasuredWidth(), diagWindow.getMeasuredHeight());
			WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();

			TypedArray attrs = getTheme().obtainStyledAttributes(new int[] {android.R.attr.layout_gravity});
			layout.gravity = attrs.getInt(0, 0);
			// A TypedArray must be recycled after use.
			attrs.recycle();

			layout.y = getWindow().getAttributes().y + getResources().getDimensionPixelSize(2131165262);
			if (Util.isGalaxyS())
				layout.y += getResources().getDimensionPixelSize(2131165278);

			if (Util.isGalaxyS2())
				layout.y += getResources().getDimensionPixelSize(2131165279);

			dialog.getWindow().setAttributes(layout);
			UIHelper.hideKeyboard(getApplicationContext(), contentLayout.getWindowToken());
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
}
