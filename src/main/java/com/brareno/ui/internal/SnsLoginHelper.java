package com.brareno.ui.internal;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.model.SnsService;
import com.brareno.ui.dialog.PPChineseSnsLogin;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.PPTwtLogin;

/**
 * Signs the member in to an SNS before a friend search or a post: opens the SNS's login screen,
 * and when it answers, goes on to the screen the login was for.
 */
public class SnsLoginHelper {

	/**
	 * Opens the login screen of sns for requestCode. The login screens answer with the extra "SNS"
	 * (the SnsService).
	 */
	public static void openSnsLogin(Activity act, SnsService sns, int requestCode) {
		Intent intent;
		switch (sns) {
		case FB:
			intent = new Intent(act, PPFbLogin.class);
			break;
		case TWT:
			intent = new Intent(act, PPTwtLogin.class);
			break;
		default:
			// One screen serves Weibo and Kaixin; it reads which one as a name.
			intent = new Intent(act, PPChineseSnsLogin.class);
			intent.putExtra(UIHelper.BUNDLE_KEY_SNS_TYPE, sns.name());
			break;
		}
		act.startActivityForResult(intent, requestCode);
	}

	/**
	 * Takes the answer of a login opened for a post (REQ_CODE_SNS_LOGIN_FOR_POST) or a friend
	 * search (REQ_CODE_SNS_LOGIN_FOR_FRIENDS): after a login, the post or find screen opens.
	 * Returns whether the result was one of these, so the caller leaves it alone.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity act,
			SnsLoginListener listener) {
		if (requestCode != UIHelper.REQ_CODE_SNS_LOGIN_FOR_POST
				&& requestCode != UIHelper.REQ_CODE_SNS_LOGIN_FOR_FRIENDS) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			SnsService sns = (SnsService) data.getSerializableExtra(UIHelper.BUNDLE_KEY_SNS_TYPE);
			if (sns != null) {
				if (requestCode == UIHelper.REQ_CODE_SNS_LOGIN_FOR_POST) {
					UIHelper.openSnsPost(act, sns, listener);
				} else {
					UIHelper.openSnsFriend(act, sns, listener);
				}
			}
		}
		return true;
	}
}
