/*
 * Signs the user in to Weibo or Kaixin, chosen by the "SNS" string extra, and registers the
 * resulting token with PPCore. On Weibo, onCreate gets a request token with the app's callback
 * URI, stores it in the WeiboOAuthConstant singleton and shows PPSNSConnDialog on the
 * authentication URL. The dialog's callbacks go to weiboDialogListener, which trades the returned
 * oauth_verifier for an access token. On Kaixin, onCreate clears stored login data and calls
 * authorize with AuthListener, which registers the returned access_token. Every outcome ends by
 * calling setActResult and then finish, returning RESULT_OK only when registerSnsToken succeeds.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kaixin.connect.Kaixin;
import com.kaixin.connect.Util;
import com.kaixin.connect.exception.KaixinAuthError;
import com.kaixin.connect.listener.KaixinAuthListener;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsService;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;

import zendetec.Weibo;
import zendetec.WeiboAccessToken;
import zendetec.WeiboException;
import zendetec.WeiboOAuthConstant;
import zendetec.WeiboRequestToken;

/**
 * Login with weibo or kaixin
 *
 */
public class PPChineseSnsLogin extends PPBaseActivity {

    /**
     * Ids for showDialog and removeDialog; onCreateDialog turns the four error and cancel ids into
     * confirm dialogs.
     */
    private static final int DIAG_LOADING = 970;
    private static final int DIAG_ERROR_CONFIRM_WEIBO = 980;
    private static final int DIAG_CANCEL_CONFIRM_WEIBO = 990;
    private static final int DIAG_ERROR_CONFIRM_KAIXIN = 981;
    private static final int DIAG_CANCEL_CONFIRM_KAIXIN = 991;


    /**
     * Kept so onDestroy can drop the reference to the Weibo dialog.
     */
    private PPSNSConnDialog dialog;


     /**
      * Callbacks from Kaixin.authorize. Every path except onAuthComplete returns RESULT_CANCELED
      * for KAIXIN and finishes.
      */
     class AuthListener implements KaixinAuthListener {

		@Override
		public void onAuthCancel(Bundle values) {
			showDialog(DIAG_ERROR_CONFIRM_KAIXIN);
            setActResult(RESULT_CANCELED, SnsService.KAIXIN);
            finish();
			
		}

		@Override
		public void onAuthCancelLogin() {
			showDialog(DIAG_ERROR_CONFIRM_KAIXIN);
            setActResult(RESULT_CANCELED, SnsService.KAIXIN);
            finish();
		}

		@Override
		public void onAuthComplete(Bundle values) {
		// The token comes from the "access_token" entry of values; no secret is used on this path,
		// so an empty string is passed.
		final SnsService snsService = SnsService.KAIXIN;
        String token = values.getString("access_token");
        String secretKey = "";
        // onPrepare shows the loading dialog. Success returns RESULT_OK and failure
        // RESULT_CANCELED; both remove the loading dialog and finish.
        PPCore.getInstance().registerSnsToken(
                new ApiCallbackAdapter<Boolean>() {

                    @Override
                    public void onPrepare() {
                        showDialog(DIAG_LOADING);
                    }

                    @Override
                    public void onSuccess(Boolean resultObj) {
                        removeDialog(DIAG_LOADING);
                        setActResult(RESULT_OK, snsService);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        removeDialog(DIAG_LOADING);
                        setActResult(RESULT_CANCELED, snsService);
                        finish();
                    }
                }, SnsServiceToken.getChineseSNSToken(snsService, token, secretKey));
		}

		@Override
		public void onAuthError(KaixinAuthError e) {
			removeDialog(DIAG_LOADING);
            showDialog(DIAG_CANCEL_CONFIRM_KAIXIN);
            setActResult(RESULT_CANCELED, SnsService.KAIXIN);
            finish();
			
		}

		@Override
		public void onCancel() {
            setActResult(RESULT_CANCELED, SnsService.KAIXIN);
            finish();			
		}
    	
    }
    
    /**
     * Handles the Weibo dialog's results. It has no fields, so weiboAuthDialog can create a new
     * instance for each callback without losing state.
     */
    class weiboDialogListener {
        public void onComplete(Uri values, final SnsService snsSrv) {

            String token = "";
            String secretKey = "";

            try {
            	// Reads the request token that onCreate stored in the singleton, exchanges the
            	// callback's oauth_verifier parameter for an access token, and stores that token
            	// back in the singleton.
            	WeiboAccessToken accessToken = WeiboOAuthConstant.getInstance().getRequestToken().getAccessToken(values.getQueryParameter("oauth_verifier"));
            	WeiboOAuthConstant.getInstance().setAccessToken(accessToken);
            	token = accessToken.getToken();
            	secretKey = accessToken.getTokenSecret();
            } catch (Exception e) {
                showDialog(DIAG_ERROR_CONFIRM_WEIBO);
                finish();
            }

            // Same loading and result handling as the Kaixin path, except the result carries the
            // service passed in by the dialog.
            PPCore.getInstance().registerSnsToken(
                    new ApiCallbackAdapter<Boolean>() {

                        @Override
                        public void onPrepare() {
                            showDialog(DIAG_LOADING);
                        }

                        @Override
                        public void onSuccess(Boolean resultObj) {
                            removeDialog(DIAG_LOADING);
                            setActResult(RESULT_OK, snsSrv);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            removeDialog(DIAG_LOADING);
                            setActResult(RESULT_CANCELED, snsSrv);
                            finish();
                        }
                    }, SnsServiceToken.getChineseSNSToken(snsSrv, token, secretKey));
        }

        public void onError(SnsService service) {
            showDialog(DIAG_ERROR_CONFIRM_WEIBO);
            setActResult(RESULT_CANCELED, service);
            finish();
        }

        public void onCancel(SnsService service) {
            showDialog(DIAG_CANCEL_CONFIRM_WEIBO);
            setActResult(RESULT_CANCELED, service);
            finish();
        }
    }

    /**
     * Builds the Weibo login dialog on the authentication URI and forwards each of its three
     * callbacks to a new weiboDialogListener.
     */
    private PPSNSConnDialog weiboAuthDialog(final SnsService service, Uri callbackUri) {
        return new PPSNSConnDialog(this, service, callbackUri,
                new PPSNSConnDialog.PPChineseoAuthListener() {

                    @Override
                    public void onError(SnsService service) {
                        new weiboDialogListener().onError(service);
                    }

                    @Override
                    public void onComplete(Uri values, SnsService service) {
                        new weiboDialogListener().onComplete(values, service);
                    }

                    @Override
                    public void onCancel(SnsService service) {
                        new weiboDialogListener().onCancel(service);
                    }
                });
    }

    private Dialog makeConfirmDiag(int messageId) {
        return UIHelper.makeConfirmDiag(this, getString(messageId));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // An id without a case returns null.
        Dialog diag = null;
        switch (id) {
        case DIAG_ERROR_CONFIRM_WEIBO:
            diag = makeConfirmDiag(2130968929);
            break;
        case DIAG_CANCEL_CONFIRM_WEIBO:
            diag = makeConfirmDiag(2130968930);
            break;
        case DIAG_ERROR_CONFIRM_KAIXIN:
            diag = makeConfirmDiag(2130968934);
            break;
        case DIAG_CANCEL_CONFIRM_KAIXIN:
            diag = makeConfirmDiag(2130968935);
            break;
        }

        return diag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri callbackUri;
        // Only an "SNS" value equal to WEIBO's name selects Weibo; any other string selects
        // Kaixin.
        final SnsService service = 	getIntent().getStringExtra("SNS").equals(SnsService.WEIBO.name()) ? SnsService.WEIBO : SnsService.KAIXIN;
        if (service == SnsService.WEIBO) {
        	
        	// Sets the weibo4j OAuth consumer key and secret as system properties before the Weibo
        	// instance is fetched and the request token is asked for.
        	System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
            System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
            Weibo weibo = WeiboOAuthConstant.getInstance().getWeibo();
            callbackUri = null;
            WeiboRequestToken requestToken = null;
            try {
                // The request token is stored in the singleton because
                // weiboDialogListener.onComplete reads it back later; "&from=android" is appended
                // to its authentication URL.
                requestToken = weibo.getOAuthRequestToken("brareno://weibo");
                callbackUri = Uri.parse(requestToken.getAuthenticationURL()+"&from=android");
                WeiboOAuthConstant.getInstance().setRequestToken(requestToken);
            } catch (WeiboException e) {
                showDialog(DIAG_ERROR_CONFIRM_WEIBO);
                finish();
            }
            // The dialog is opened only when the request-token step produced a URI.
            if (callbackUri != null) {
	            dialog = weiboAuthDialog(service, callbackUri);
	            dialog.show();
           } 
        } else if(service == SnsService.KAIXIN) {
		    String[] permissions = { "basic", "create_records","user_records","send_message" };
		    // Clears web cookies and the Kaixin SDK's stored data before authorize runs with the
		    // four permissions above.
		    Util.clearCookies(this);
		    Kaixin kaixin = Kaixin.getInstance();
		    kaixin.clearStorage(this);
		    kaixin.authorize(this, permissions, new AuthListener()) ;
        } 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog = null;
    }

    /**
     * The result intent carries the SnsService enum under "SNS" as a Serializable extra, so the
     * caller can tell which service the result is for.
     */
    protected void setActResult(int resultCode, SnsService service) {
        Intent intent = new Intent();
        intent.putExtra("SNS", service);
        setResult(resultCode, intent);
    }
    
    
}
