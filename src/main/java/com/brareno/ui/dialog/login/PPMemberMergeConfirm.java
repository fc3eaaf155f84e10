/*
 * Confirms an account merge by listing the apps saved in LoginControllerDataStore and logging in
 * with the email and password from the starting intent. onCreate builds the widgets and then reads
 * the "EMAIL", "ETC" and "FLOW" extras. Button listeners read these fields only when clicked,
 * after onCreate has assigned them. The confirm button starts a login through
 * DialogUtil.DialogLoginCallback, and cancel or back returns RESULT_CANCELED.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.ArrayList;

public class PPMemberMergeConfirm extends PPDialog {

	RoundedRectListView appList;
	Button confirmBtn;
	Button cancelBtn;

	String email;
	String passwd;

	/**
	 * Selects how back behaves: only the Merge flow lets back cancel.
	 */
	MembershipProcessController.LoginFlow flow;

	PPCommonAdapter<PPGameItem> gameAdapter;

	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_member_merge_confirm_btn;
	}

	@Override
	protected int getContentId() {
		return R.layout.pp_diag_member_merge_confirm;
	}

	@Override
	protected String getDiagTitle() {
		return getString(2130968907);
	}

	@Override
	public void onBackPressed() {
		// When the flow is not Merge, back is ignored, because super.onBackPressed is not called.
		if (flow == MembershipProcessController.LoginFlow.Merge)
			onCancel();
	}

	protected void onCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWidget();
		email = getIntent().getStringExtra("EMAIL");
		// The password travels in the "ETC" extra; passwd is passed unchanged to login on confirm.
		passwd = getIntent().getStringExtra("ETC");
		flow = (MembershipProcessController.LoginFlow) getIntent().getSerializableExtra("FLOW");
	}

	private void setAppList() {
		// An anonymous subclass of PPGameAdapter turns off showArrow for the rows of this list.
		gameAdapter = new PPGameAdapter(getApplicationContext()) {
			@Override
			protected boolean showArrow() {
				return false;
			}
		};

		// The list is set to be non-clickable and non-focusable, with no choice mode, so it only
		// displays the apps. The adapter adjusts the list height to fit its rows.
		gameAdapter.setListViewHeightAutoChange(appList);
		appList.setAdapter(gameAdapter);
		appList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		appList.setClickable(false);
		appList.setFocusable(false);

		// These apps are the ones PPLogin or PPMemberMerge stored from the "apps" error parameter
		// before returning RESULT_MERGE_REQUIRED. A null list leaves the adapter empty.
		ArrayList<App> appData = LoginControllerDataStore.getMergedApps();

		// One loading icon is shared by every row, together with one pixel size from resources.
		BitmapDrawable loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_game, getResources());

		if (appData != null) {
			for (App app : appData) {
				gameAdapter.add(new PPGameItem(app, loadingIcon, getResources()
						.getDimensionPixelSize(2131165266)));
			}
		}

		// A single notify after all the adds refreshes the list once.
		gameAdapter.notifyDataSetChanged();
	}

	private void setWidget() {
		appList = (RoundedRectListView) findViewById(R.id.pp_diag_member_merge_conf_applist);
		confirmBtn = (Button) findViewById(R.id.pp_diag_member_merge_btn_confirm);
		cancelBtn = (Button) findViewById(R.id.pp_diag_member_merge_btn_cancel);

		((TextView) findViewById(R.id.pp_content_email)).setText(email);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs in with the stored email and password, passing true where PPLogin passes
				// false. Only onError is overridden; it stops loading and shows the generic error
				// dialog.
				showLoading(PPCore.getInstance().login(new DialogUtil.DialogLoginCallback(PPMemberMergeConfirm.this) {
					@Override
					public void onError(Throwable error) {
						stopLoading();
						showErrorDiaglog(error);
					}
				}, email, passwd, true));
			}
		});

		((TextView) findViewById(R.id.pp_content_email)).setText(getIntent().getExtras().getString(
				"EMAIL"));
		setAppList();

		View topLine = findViewById(R.id.pp_diag_member_merge_top_line);
		// Only the top padding of the divider is cleared; left, right and bottom keep their layout
		// values.
		topLine.setPadding(topLine.getPaddingLeft(), 0, topLine.getPaddingRight(),
				topLine.getPaddingBottom());
		
		// btnLayout comes from PPDialog; this places confirm and cancel side by side.
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
	}
}
