/*
 * Shows a confirmation dialog activity after a member merge, listing the merged games when any
 * exist. onCreate binds the views and reads the login flow from the "FLOW" extra. It then wires
 * the buttons and fills the text and game list from the shared merged-app list; when that list is
 * null, it restyles the bottom bar instead. The start button returns RESULT_OK. The find-friend
 * path (managed dialog, SNS callback, onActivityResult) returns RESULT_FIND_FRIEND through
 * snsLoginCb. Back presses are ignored, so the result always comes from one of these actions.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.SnsLoginAdapter;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonAdapter;
import com.brareno.ui.widget.PPGameAdapter;
import com.brareno.ui.widget.PPGameItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.ArrayList;

public class PPMemberMergeOk extends PPDialog {
	
	
	/**
	 * Created only when merged apps exist; otherwise it stays null and the list is not populated.
	 */
	PPCommonAdapter<PPGameItem> gameAdapter;
	RoundedRectListView gameList;
	
	/**
	 * Read from the intent in onCreate; setListener compares it with Merge to decide whether the
	 * find button is shown.
	 */
	MembershipProcessController.LoginFlow flow;

	
	/**
	 * Shared by the find-friend dialog and onActivityResult, so either path can end the activity
	 * with RESULT_FIND_FRIEND.
	 */
	SnsLoginAdapter snsLoginCb = new SnsLoginAdapter() {
		@Override
		public void onMoveToFindScreen() {
			PPMemberMergeOk.this.setResult(MembershipProcessController.RESULT_FIND_FRIEND);
			PPMemberMergeOk.this.finish();
		}
	};
	
	TextView text1;
	TextView text2;
	TextView text3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		text1 = (TextView) findViewById(R.id.pp_diag_merge_text1);
		text2 = (TextView) findViewById(R.id.pp_diag_merge_text2);
		text3 = (TextView) findViewById(R.id.pp_diag_merge_text3);
		gameList = (RoundedRectListView) findViewById(R.id.pp_diag_merge_games);
		
		// getSerializableExtra returns null when "FLOW" is absent, and a null flow is treated like
		// any non-Merge flow (find button shown).
		flow = (MembershipProcessController.LoginFlow) getIntent().getSerializableExtra("FLOW");	
		
		// Must run after flow is assigned, because setListener branches on it.
		setListener();

		View otherView = findViewById(R.style.pp_text_red_small);
		// A null list selects the compact layout in the else branch; an empty list still takes the
		// list branch, with zero items.
		ArrayList<App> mergeApps = LoginControllerDataStore.getMergedApps();
		if (mergeApps != null) {  
			String email = PPCore.getInstance().getLoginMember().getEmail();
			text1.setVisibility(View.GONE);
			// The quantity form is picked from the app count, then applyFormatArg writes the same
			// count into the text (for example 3 merged apps gives the plural form filled with 3).
			String quantityString = getApplicationContext().getResources().getQuantityString(R.dimen.pp_btn_total_height_short, Utility.getPPQuantity(mergeApps.size()));
			text2.setText(quantityString);
			Utility.applyFormatArg(text2, mergeApps.size());
			text2.setVisibility(View.VISIBLE); 
			text3.setVisibility(View.VISIBLE); 
			gameList.setVisibility(View.VISIBLE); 
			
			text3.setText(email);
			// Items hide their arrow because the list is display-only.
			gameAdapter = new PPGameAdapter(getApplicationContext()) {
				@Override
				protected boolean showArrow() {
					return false;
				}
			};
			gameAdapter.setListViewHeightAutoChange(gameList);
			gameList.setAdapter(gameAdapter);
			// Choice mode, click and focus are all turned off so the rows cannot be selected or
			// tapped.
			gameList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			gameList.setClickable(false);
			gameList.setFocusable(false);
			
			// One placeholder drawable is created once and handed to every item.
			BitmapDrawable defaultImage = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_game, getResources());
			for (App app : mergeApps) {
				gameAdapter.add(new PPGameItem(app, defaultImage, getResources().getDimensionPixelSize(2131165266)));
			}
			// Notified once after all items are added, rather than per add.
			gameAdapter.notifyDataSetChanged();
			
			otherView.setPadding(otherView.getPaddingLeft(), 0, otherView.getPaddingRight(), otherView.getPaddingBottom());
		} else {
			// Bottom padding is read before setBackgroundResource and reapplied afterwards, since
			// setting a background drawable can replace the view's padding with the drawable's
			// own.
			int bottombarPaddingBottom = btnLayout.getPaddingBottom();
			btnLayout.setBackgroundResource(R.drawable.pp_diag_bottom_bg_3);
			btnLayout.setPadding(btnLayout.getPaddingLeft(), btnLayout.getPaddingTop(), btnLayout.getPaddingRight(), bottombarPaddingBottom);
			otherView.setPadding(otherView.getPaddingLeft(), 0, otherView.getPaddingRight(), 0);
		}
	}
	
	private void setListener() {
		Button findBtn = (Button) findViewById(R.id.pp_diag_signup_ok_find);
		
		// In the Merge flow there is no find-friend step, so the button is hidden and gets no
		// listener.
		if (flow == MembershipProcessController.LoginFlow.Merge) {
			findBtn.setVisibility(View.GONE);
		} else {
			findBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Managed dialog; onCreateDialog builds it on first use for this id.
					showDialog(DIAG_FIND_FRIEND);
				}
			});	
		}
		
		
		findViewById(R.id.pp_diag_signup_ok_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start button ends the activity with RESULT_OK whatever the flow.
				PPMemberMergeOk.this.setResult(Activity.RESULT_OK);
				PPMemberMergeOk.this.finish();
			}
		});
	}
	
	@Override
	protected int getContentId() {
		return R.layout.pp_diag_member_merge_ok;
	}
	
	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_signup_ok_btn;
	}
	
	@Override
	protected String getDiagTitle() {
		return getString(2130968767);
	}
	
	/**
	 * Id shared by showDialog in setListener and the switch in onCreateDialog.
	 */
	private final int DIAG_FIND_FRIEND = 1;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIAG_FIND_FRIEND:
			return UIHelper.findFriend(this, snsLoginCb);
		}
		// Any id other than DIAG_FIND_FRIEND yields no dialog here.
		return null;
	}
	
	// back key is ignored.
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SnsLoginHelper gets the result first; only when it reports the request was not its own
		// does PPDialog handle it.
		if (!SnsLoginHelper.handleActivityResult(requestCode, resultCode, data,
				this, snsLoginCb)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

}
