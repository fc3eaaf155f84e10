/*
 * Shows the logged-in member's summary (profile image, nickname, a feeling line) in a PPPlayerInfo
 * widget, with a next button that closes the activity with RESULT_OK. The widget drives editing:
 * onCreateDialog and onPrepareDialog hand the feeling and profile dialog ids to playerInfo to
 * build and refresh. A successful image pick that comes back in onActivityResult is uploaded
 * through UIHelper, with errors routed to the token handler or the error dialog. Back presses are
 * ignored, so the next button is the exit offered here.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.model.Member;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPPlayerInfo;

public class PPOptionalInfo extends PPDialog {
	
	final int DIAG_WRONG_EMAIL = 933;
	
	Button nextBtn;
	PPPlayerInfo playerInfo;

	/**
	 * The image is fetched asynchronously and set as the image view's background when it arrives.
	 * Nickname and feeling text are set immediately, so the text can appear before the picture.
	 */
	private void setMemberSummaryInfo(Member member) {
		ImageGetter.getImage(new ImageCallbackAdapter() {
			@Override
			public void onLoad(Bitmap bm) {
				playerInfo.getImage().setBackgroundDrawable(new BitmapDrawable(bm));
			}
		}, member.getProfileImgUrl(), true);
		playerInfo.getNick().setText(member.getNickname());
		// The feeling line is filled from a fixed string resource, not from a member value.
		playerInfo.getFeeling().setText(2130968770);
		playerInfo.getFeeling().setGravity(Gravity.CENTER_VERTICAL);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nextBtn = (Button) findViewById(R.id.pp_diag_optionalinfo_btn_next);
		nextBtn.setText(2130968677);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PPOptionalInfo.this.setResult(Activity.RESULT_OK);
				PPOptionalInfo.this.finish();
			}
		});
		
		playerInfo = (PPPlayerInfo) findViewById(R.id.pp_diag_optionalinfo_playerinfo);
		// The widget needs this activity as its context to show its dialogs; onResume sets it
		// again.
		playerInfo.setContext(this);
		playerInfo.setUsingDialog(); // use internal dialogue.
		// Only failure is acted on: it shows a confirm dialog whose button does nothing. Success
		// and the prepare step are no-ops.
		playerInfo.setFeelingUpdateListener(new PPPlayerInfo.PlayerFeelingUpdateListener() {
			@Override
			public void onFeelingUpdate(String feeling) {
			}
			
			@Override
			public void onFeelingUpdateFail(Throwable e) {
				UIHelper.showConfirmDiag(PPOptionalInfo.this, getString(2130968809), false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			
			@Override
			public void prepareFeelingUpdate() {
			}
		});
		
		// Runs after playerInfo is bound, because setMemberSummaryInfo writes into that widget.
		setMemberSummaryInfo(PPCore.getInstance().getLoginMember());
	}
	
	@Override
	protected int getContentId() {
		return R.layout.pp_diag_optional_info;
	}
	
	@Override
	protected int getButtonId() {
		return R.layout.pp_diag_optionalinfo_btn;
	}
	
	@Override
	protected String getDiagTitle() {
		return Utility.getResourceSafely(getResources(), 2130968798);
	}
	
	// back key is ignored.
	@Override
	public void onBackPressed() {
	}
	
	// override base class.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		// These two are built by playerInfo; every other id falls through to PPDialog.
		case UIHelper.DIAG_FEELING:
			dialog = playerInfo.makeFeelingEditDialog(this);
			break;
			
		case UIHelper.DIAG_PROFILE:
			dialog = playerInfo.makeProfileEditDialog();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	// override base class.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// A managed dialog is created once per id and reused, so the feeling dialog is refreshed here
		// before each showing.
		case UIHelper.DIAG_FEELING:
			playerInfo.prepareEditFeelingDialog(dialog);
			break;
			
			default:
				break;
		}
	}
	
	// override base class.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are dropped; only OK results whose request code UIHelper
		// recognises as an image request lead to an upload.
		if (resultCode == Activity.RESULT_OK) {
			if (UIHelper.isImageGetRequest(requestCode)) {
				ImageLibraryItem image = UIHelper.onReturnImageGet(this, data, requestCode);
				// Only onError is overridden here: an expired token goes to handleTokenException
				// and any other error to showErrorDiaglog.
				UIHelper.uploadImage(image, this, new ApiCallbackAdapter<Boolean>() {
					@Override
					public void onError(Throwable e) {
						if (e instanceof TokenExpiredException)
							handleTokenException();
						else
							showErrorDiaglog(e);
					}
				}, playerInfo);
			}
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // re-set self to PlayerInfo.
        playerInfo.setContext(this);
    }
}
