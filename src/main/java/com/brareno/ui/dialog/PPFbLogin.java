/*
 * Runs a Facebook login and registers the resulting token with PPCore. onCreate sets a cancelled
 * result and shows the login dialog id. The onCreateDialog branch for that id clears cookies and
 * starts Facebook authorization with fbDiagListener. On completion the listener builds an
 * SnsServiceToken from the returned bundle and passes it to registerSnsToken. That callback shows
 * a loading dialog while it works, then finishes the activity with RESULT_OK or RESULT_CANCELED,
 * and results set through setActResult carry an "SNS" extra of SnsService.FB.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsService;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;

public class PPFbLogin extends PPBaseActivity {
    /**
     * Permission list requested from Facebook during authorization.
     */
    private static final String[] PERMISSIONS = new String[] {
        "publish_stream"
    };

    private static final int DIAG_TEST = 993;

    private static final int DIAG_LOADING = 987;
    private static final int DIAG_ERROR_CONFIRM = 988;
    private static final int DIAG_FB_LOGIN = 989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default result in case the initial oauth fails.
        setResult(RESULT_CANCELED);

        // Authorization
        showDialog(DIAG_FB_LOGIN);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For DIAG_FB_LOGIN no dialog is built: that branch only starts authorization, so diag
        // stays null for it.
        Dialog diag = null;
        switch (id) {
            case DIAG_FB_LOGIN:
                // clear any cookies.
                Util.clearCookies(PPCore.getInstance().getCtx());

                Facebook fb = new Facebook("203840199634031");
                // FORCE_DIALOG_AUTH makes the SDK use its own web login dialog rather than single
                // sign-on; fbDiagListener receives the outcome.
                fb.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, fbDiagListener);
                break;
            case DIAG_LOADING:
                diag = UIHelper.getLoadingDiag(this, R.string.pp_loading);
                break;
            case DIAG_ERROR_CONFIRM:
                diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_error_connFail));
                break;
            case DIAG_TEST:
                diag = UIHelper.getLoadingDiag(this, R.string.pp_loading);
                diag.setCancelable(true);
                break;
        }
        return diag;
    }

    /**
     * Drops the cached dialogs so they are not kept past this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeDialog(DIAG_ERROR_CONFIRM);
        removeDialog(DIAG_LOADING);
        removeDialog(DIAG_FB_LOGIN);
    }

    Facebook.DialogListener fbDiagListener = new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle values) {
            // Callback for token registration: onPrepare shows the loading dialog, and both
            // outcomes remove it before setting the result and finishing.
            ApiCallbackAdapter<Boolean> callback = new ApiCallbackAdapter<Boolean>() {
                @Override
                public void onSuccess(Boolean v) {
                    removeDialog(DIAG_LOADING);
                    setActResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onPrepare() {
                    showDialog(DIAG_LOADING);
                }

                @Override
                public void onError(Throwable ex) {
                    removeDialog(DIAG_LOADING);
                    setActResult(RESULT_CANCELED);
                    finish();
                }
            };
            SnsServiceToken token = SnsServiceToken.getFBToken(values);
            PPCore.getInstance().registerSnsToken(callback, token);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            showDialog(DIAG_ERROR_CONFIRM);
            setActResult(RESULT_CANCELED);
            finish();
        }

        @Override
        public void onError(DialogError e) {
            showDialog(DIAG_ERROR_CONFIRM);
            setActResult(RESULT_CANCELED);
            finish();
        }

        // Cancelling finishes without setActResult, so the caller gets the RESULT_CANCELED set in
        // onCreate, with no "SNS" extra.
        @Override
        public void onCancel() {
            finish();
        }
    };

    /**
     * Builds a new result intent tagged with SnsService.FB so the caller can tell which service
     * the result belongs to.
     */
    protected void setActResult(int resultCode) {
        Intent i = new Intent();
        i.putExtra("SNS", SnsService.FB);
        setResult(resultCode, i);
    }

}
