/*
 * Shows game information for the app id and title passed in the intent extras, delegating loading
 * to a PPGameInfoController subclass with notices switched off. That subclass stops the loading
 * splash in initFinished and routes errors to gotoError. Every entry point calls initController
 * before using the controller, which creates it only once.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;

import com.nwi.london2012p.R;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.ui.internal.UIHelper;

/**
 * 개요          : 게임정보 창
 * 상세설명      : 게임정보창
 */
public class PPGameInfo extends PPTitleActivity {

	PPGameInfoController controller;

	@Override
	int getContentId() {
		return R.layout.pp_incl_game_info;
	}

	@Override
	void init() {
		setTitle(getIntent().getExtras().getString("APP_TITLE"));

		initController();
		controller.reloadData();
	}

	public void initController() {
		if (controller == null) {
			controller = new PPGameInfoController(this, getIntent().getExtras()
					.getLong("APP_ID")) {
						// With useNotice returning false, notice loading is switched off for this
						// screen; setNoticeList throws if it is ever reached.
						void setNoticeList(CompositeRespItem task) {
							throw new UnsupportedOperationException();
						}

						@Override
						boolean useNotice() {
							return false;
						}

						@Override
						void initFinished() {
							stopLoadingSplash();
						}

						@Override
						void onError(Throwable e) {
							gotoError(e);
						}
					};
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The finish and update result codes return early without passing the result to the
		// controller.
		if (resultCode == UIHelper.RESULT_CODE_FINISH
				|| resultCode == UIHelper.RESULT_CODE_UPDATE) {
			return;
		}

		initController();
		controller.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == UIHelper.DIAG_FIND_FRIEND) { // 친구추가
			// The controller supplies the find-friend dialog; this relies on init having created
			// it.
			return controller.getFindFriendDiag();
		} else {
			return null;
		}
	}

	@Override
	protected void reloadData() {
		initController();
		controller.reloadData();
	}
}
