/*
 * Collects a Twitter id and password in a PPDialog screen, exchanges them for a token, then
 * registers that token with PPCore. The login button first checks that both fields are non-empty
 * and then calls getTwitterToken. Its success callback passes the token to registerSnsToken, and
 * only that second success sets RESULT_OK with an "SNS" extra of SnsService.TWT and finishes. The
 * loading indicator started by showLoading stays up across both requests and is stopped in each
 * final callback. Failures show dialogs by id, with messages from getErrorDiagMsgId, and the
 * default result is RESULT_CANCELED with the same extra.
 */
package com.brareno.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.HttpStatus;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.internal.request.UrlRequest;
import com.brareno.core.model.SnsService;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPTwtLogin extends PPDialog {
    /**
     * Set in onCreate and used by the input check, the text watcher and the Enter handler.
     */
    EditText idEt;
    EditText passwdEt;
    TextView warnIdTv;
    TextView warnPasswdTv;
    Button loginBtn;

    /**
     * Dialog ids for a failed Twitter login and a failed token registration; getErrorDiagMsgId
     * maps them to their messages.
     */
    final int DIAG_TWT_ERROR = 931;
    final int DIAG_REG_ERROR = 933;

    /**
     * One instance is shared by both fields, so typing in either field hides both warnings.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // hide the red warning text once the user types.
            warnIdTv.setVisibility(View.GONE);
            warnPasswdTv.setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    /**
     * This and the next three overrides give the base dialog its title, content layout and button
     * layout, and turn off its background image.
     */
    @Override
    protected String getDiagTitle() {
        return getResources().getString(R.string.pp_login_twitter);
    }

    @Override
    protected int getContentId() {
        return R.layout.pp_diag_twt_login;
    }

    @Override
    protected int getButtonId() {
        return R.layout.pp_diag_twt_login_btn;
    }

    /**
     * Any other id, such as the inherited network error id used below, falls back to the base
     * class mapping.
     */
    @Override
    protected int getErrorDiagMsgId(int diagId) {
        int errorMsgId;
        if (diagId == DIAG_REG_ERROR) {
            errorMsgId = R.string.pp_error_regist_userinfo_fail;
        } else if (diagId == DIAG_TWT_ERROR) {
            errorMsgId = R.string.pp_error_login_twitter_fail;
        } else {
            errorMsgId = super.getErrorDiagMsgId(diagId);
        }
        return errorMsgId;
    }

    @Override
    protected boolean useBackgroundImage() {
        return false;
    }

    /**
     * Both fields are checked so that each empty one shows its warning. The id field is checked
     * last, so when both are empty the focus ends on the id field. Example: an empty id with
     * password "abc" returns false and shows only the id warning.
     */
    protected boolean isValidInput() {
        boolean ret = true;

        if (passwdEt.getText().length() == 0) {
            warnPasswdTv.setVisibility(View.VISIBLE);
            passwdEt.requestFocus();
            ret = false;
        }

        if (idEt.getText().length() == 0) {
            warnIdTv.setVisibility(View.VISIBLE);
            idEt.requestFocus();
            ret = false;
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PPDialogEditItem idEdit = (PPDialogEditItem) findViewById(R.id.pp_diag_twt_login_id_item);
        PPDialogEditItem passwdEdit = (PPDialogEditItem) findViewById(R.id.pp_diag_twt_login_passwd_item);
        warnIdTv = (TextView) findViewById(R.id.pp_diag_twt_login_warn_id);
        warnPasswdTv = (TextView) findViewById(R.id.pp_diag_twt_login_warn_passwd);
        loginBtn = (Button) findViewById(R.id.pp_diag_twt_login_ok);

        // The listeners go on the EditTexts inside the custom items, while the values sent at
        // login are read through getEditVal.
        idEt = idEdit.getEdit();
        passwdEt = passwdEdit.getEdit();

        // make password type
        passwdEt.setTransformationMethod(new PasswordTransformationMethod());
        // The password variation keeps the text masked, and NO_SUGGESTIONS keeps it out of
        // keyboard suggestions.
        passwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The password input type switches the field to a monospace font, so the default typeface
        // is set again afterwards.
        passwdEt.setTypeface(Typeface.DEFAULT);

        // touch "enter" key, invoke button click
        passwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the Done action and a hardware Enter key trigger a login click; returning
                // false leaves the event to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    loginBtn.performClick();
                }
                return false;
            }
        });

        // set listener to make warning text GONE
        TextWatcher textWatcher = new EmptyTextWatcher();
        passwdEt.addTextChangedListener(textWatcher);
        idEt.addTextChangedListener(textWatcher);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while either field is empty, because isValidInput has already
                // shown the warnings.
                if (isValidInput()) {
                    // This is the first of two steps and obtains a Twitter token; the second step,
                    // inside onSuccess, registers that token with PPCore.
                    ApiCallbackAdapter<SnsServiceToken> twtTokenCallback = new ApiCallbackAdapter<SnsServiceToken>() {
                        @Override
                        public void onSuccess(SnsServiceToken v) {
                            ApiCallbackAdapter<Boolean> callback = new ApiCallbackAdapter<Boolean>() {
                                @Override
                                public void onSuccess(Boolean v) {
                                    // Loading is stopped here, not after the first step, so it
                                    // covers both requests.
                                    stopLoading();

                                    Intent i = new Intent();
                                    i.putExtra("SNS", SnsService.TWT);
                                    setResult(RESULT_OK, i);
                                    finish();
                                }

                                @Override
                                public void onError(Throwable ex) {
                                    stopLoading();
                                    // The token was obtained but registration failed; the screen
                                    // stays open so the user can try again.
                                    showDialog(DIAG_REG_ERROR);
                                }
                            };
                            PPCore.getInstance().registerSnsToken(callback, v);
                        }

                        @Override
                        public void onError(Throwable e) {
                            stopLoading();
                            // Error mapping: an expired session gives a confirm dialog that closes
                            // the screen. A timeout, or a request failure other than 401, shows
                            // the network error. A 401, or any other exception, shows the Twitter
                            // login error.
                            if (e instanceof TokenExpiredException) {
                                UIHelper.showConfirmDiag(PPTwtLogin.this, getString(R.string.pp_error_issues_session_expired), false,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            } else if (e instanceof TimeoutException) {
                                showDialog(DIAG_NETWORK_ERROR);
                            } else if (e instanceof RequestFailException) {
                                // A 401 means the server rejected the Twitter credentials, and any
                                // other status counts as a network problem: 401 shows
                                // DIAG_TWT_ERROR, while 500 shows DIAG_NETWORK_ERROR.
                                RequestFailException requestFail = (RequestFailException) e;
                                if (requestFail.statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                                    showDialog(DIAG_TWT_ERROR); // indicates
                                                                // Twitter
                                                                // account info
                                                                // is wrong.
                                } else {
                                    showDialog(DIAG_NETWORK_ERROR); // otherwise,
                                                     // something
                                                     // network
                                                     // error occurs
                                }
                            } else {
                                showDialog(DIAG_TWT_ERROR);
                            }
                        }
                    };
                    // The values are read at click time after validation, so each click sends what
                    // the fields hold at that moment.
                    String id = idEdit.getEditVal();
                    String passwd = passwdEdit.getEditVal();
                    AsyncTask<UrlRequest<SnsServiceToken, String>, Integer, SnsServiceToken> task = PPCore.getInstance()
                            .getTwitterToken(twtTokenCallback, id, passwd);
                    // The running task is handed to showLoading, and every final callback calls
                    // stopLoading.
                    showLoading(task);
                }
            }
        });

        // Set at the end of onCreate as the default. Only the registration success path replaces
        // it with RESULT_OK, so back, an expired session or any failure returns RESULT_CANCELED
        // with the "SNS" extra.
        Intent intent = new Intent();
        intent.putExtra("SNS", SnsService.TWT);
        setResult(RESULT_CANCELED, intent);
    }

}
