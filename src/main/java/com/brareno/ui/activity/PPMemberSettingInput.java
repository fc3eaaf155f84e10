/*
 * Lets a member edit one account attribute (nickname, email or password), picked from the request
 * code in the launching intent's "ATTR_CODE" extra and prefilled from "ATTR_VALUE". init sets up
 * the field and button. A button press, or the keyboard's Done key, checks the format first.
 * Nickname and email then go through a server duplicate check whose callback performs the update,
 * while password goes straight to the update. For email and password, onPostResume keeps showing a
 * current-password prompt until checkPassword verifies it into inputPassword, which both update
 * calls send. A successful update returns RESULT_OK and closes the screen.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.ui.dialog.PasswordDiagFactory;
import com.brareno.ui.dialog.PasswordDiagFactory.OnPasswordCheckListener;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;

public class PPMemberSettingInput extends PPTitleActivity {
    EditText inputEt;
    @SuppressWarnings("unused")
    String prevVal;
    /**
     * Also clicked from the editor's Done action, so the keyboard path and the button path run the
     * same validation and request code.
     */
    Button btn;
    int reqKey = -1;
    /**
     * Set once in init from the request code. Every switch and check below keys on it, so init
     * must run before any other use.
     */
    MemberAttribute mode;

    /**
     * Ids for the Activity's managed dialogs. Each value is distinct, so showDialog builds and
     * caches a separate dialog per id in onCreateDialog.
     */
    final private int DIAG_LOADING = 888;
    final private int DIAG_CHECK_PASSWORD = 890;
    final private int DIAG_FIND_PASSWORD = 892;
    final private int DIAG_CHECK_PASSWORD_FAIL = 894;
    final private int DIAG_SEND_PASSWORD_MAIL_FAIL = 896;
    final private int DIAG_CHECK_PASSWORD_WRONG = 898;

    /**
     * Per-attribute screen settings: title, landscape hint, portrait hint and input type. Constant
     * names must match MemberAttribute names, because getMemberAttributeExt looks them up with
     * valueOf; an attribute with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    enum MemberAttributeExt {

        EMAIL(R.string.pp_setting_register_email, R.string.pp_msg_input_email_member_land, R.string.pp_msg_input_email_member_port,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        NICKNAME(R.string.pp_setting_register_nickname, R.string.pp_msg_input_nickname_member,
                R.string.pp_setting_register_nickname, InputType.TYPE_CLASS_TEXT),
        PASSWORD(R.string.pp_setting_modify_password, R.string.pp_msg_input_password_member,
                R.string.pp_setting_modify_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        int titleResId = 0;
        int hintResIdLand = 0;
        int hintResIdPort = 0;
        int inputType = 0;

        MemberAttributeExt(int titleResId, int hintResIdLand, int hintResIdPort, int inputType) {
            this.titleResId = titleResId;
            this.hintResIdLand = hintResIdLand;
            this.hintResIdPort = hintResIdPort;
            this.inputType = inputType;
        }

        /**
         * Maps by constant name, so MemberAttribute.EMAIL resolves to EMAIL here.
         */
        static MemberAttributeExt getMemberAttributeExt(MemberAttribute memberAttribute) {
            return MemberAttributeExt.valueOf(memberAttribute.name());
        }
    }

    /**
     * Translates a UIHelper request code into the attribute being edited. Any code outside the
     * three cases returns null.
     */
    private MemberAttribute getMode(int code) {
        MemberAttribute attribute = null;
        switch (code) {
            case UIHelper.REQ_CODE_MEMBER_SET_NICK:
                attribute = MemberAttribute.NICKNAME;
                break;
            case UIHelper.REQ_CODE_MEMBER_SET_EMAIL:
                attribute = MemberAttribute.EMAIL;
                break;
            case UIHelper.REQ_CODE_MEMBER_SET_PASSWORD:
                attribute = MemberAttribute.PASSWORD;
                break;
            default:
                break;
        }
        return attribute;
    }

    /**
     * Configures the edit field from mode and orientation, so mode must already be set. The
     * landscape flag only selects the hint; the extract-editor flag is applied in portrait alone.
     */
    private void initInputEt(boolean isLand, TextView helpTv) {
        if (!isLand)
            inputEt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); // no full-screen extract editor in portrait
        // Appending rather than setting leaves the cursor after the existing value, ready for
        // editing.
        inputEt.append(getIntent().getExtras().getString("ATTR_VALUE"));

        final MemberAttributeExt memberAttributeExt = MemberAttributeExt.getMemberAttributeExt(mode);
        setTitle(getString(R.string.pp_title_input, getString(memberAttributeExt.titleResId)));
        inputEt.setHint(getString(isLand ? memberAttributeExt.hintResIdLand : memberAttributeExt.hintResIdPort));
        inputEt.setInputType(memberAttributeExt.inputType);

        switch (mode) {
            case EMAIL:
                inputEt.setFilters(new InputFilter[]{new NonSpaceInputFilter()});
                break;
            case NICKNAME:
                // Nickname input stops at 12 characters and drops spaces; for example, a 13th
                // typed character is rejected. Email only drops spaces.
                inputEt.setFilters(new InputFilter[]{new LengthFilter(12), new NonSpaceInputFilter()});
                break;
            case PASSWORD:
                inputEt.setTransformationMethod(new PasswordTransformationMethod());
                // Clears the appended current value, so a password entry always starts empty and
                // the old value is never shown.
                inputEt.setText("");
                // Restores the default typeface, which the password input type would otherwise
                // replace.
                inputEt.setTypeface(Typeface.DEFAULT);
                break;
            default:
                break;
        }

        inputEt.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //SW 키보드의 우측하단 체크키를 누를 경우 확인/중복검사 버튼을 클릭처리함
                    btn.performClick();
                }
                // Returning false leaves the event unconsumed, so the keyboard's own Done handling
                // still runs after the click.
                return false;
            }
        });
    }

    private boolean isLandscape() {
        return UIHelper.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Setup order matters: mode has to be resolved before initInputEt reads it, and the field has
     * to be found before it is configured.
     */
    @Override
    void init() {
        final boolean isLand = isLandscape();
        final TextView helpTv = (TextView) findViewById(R.id.pp_setting_input_desc);
        btn = (Button) findViewById(R.id.pp_setting_input_btn);

        final int modeCode = getIntent().getExtras().getInt("ATTR_CODE");
        mode = getMode(modeCode);

        // In landscape the help text is hidden; the later setText calls change only its text and
        // never make it visible again. Email hides it in both orientations.
        if (isLand) {
            helpTv.setVisibility(View.GONE);
        }

        inputEt = (EditText) findViewById(R.id.pp_setting_input_et);
        initInputEt(isLand, helpTv);
        switch (mode) {
            case EMAIL:
                helpTv.setVisibility(View.GONE);
                break;
            case NICKNAME:
                helpTv.setText(R.string.pp_msg_check_nickname_member);
                break;
            case PASSWORD:
                helpTv.setText(R.string.pp_msg_input_new_password_member);
                break;
            default:
                break;
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current field text at click time, so the value sent is whatever is
                // shown when the button is pressed.
                final String input = inputEt.getText().toString();

                // Check for data format
                if (!MemberValidator.isValidMemberAttrFormat(mode, input)) {
                    UIHelper.showConfirmDiag(PPMemberSettingInput.this, getFormatWarningMsg(mode));
                    return;
                }

                switch (mode) {
                    case NICKNAME:
                    case EMAIL:
                        // Email and nickname are checked for duplicates first; the callback
                        // carries this exact input so the later update sends the checked value
                        // even if the field changes meanwhile.
                        PPCore.getInstance().checkDuplicate(new DuplicationValueCallback(input), mode,
                                input);
                        break;
                    case PASSWORD:
                        // Password skips the duplicate check and updates directly, authorised by
                        // the verified current password.
                        PPCore.getInstance().updateMemberAttr(new ChangeValueCallback(), mode, input, inputPassword);
                        break;
                    default:
                        break;
                }
            }
        });
        // Ends the splash only after the field, help text and button listener are all in place.
        stopLoadingSplash();
    }

    /**
     * Handles the duplicate-check reply. AVAILABLE triggers the update, NGWORD shows the
     * banned-word message, and any other result shows an already-exists message chosen by mode.
     */
    private final class DuplicationValueCallback extends ApiCallbackAdapter<MemberAttirbuteDupCheckResult> {
        private final String editValue;

        private DuplicationValueCallback(String editValue) {
            this.editValue = editValue;
        }

        @Override
        public void onSuccess(MemberAttirbuteDupCheckResult result) {
            if (result == MemberAttirbuteDupCheckResult.AVAILABLE) {
                PPCore.getInstance().updateMemberAttr(new ChangeValueCallback(), mode, editValue, inputPassword);
            } else if (result == MemberAttirbuteDupCheckResult.NGWORD) {
                UIHelper.showConfirmDiag(PPMemberSettingInput.this, getString(R.string.pp_msg_dupcheck_ngword));
            } else {
                UIHelper.showConfirmDiag(
                        PPMemberSettingInput.this,
                        getString(mode == MemberAttribute.EMAIL ? R.string.pp_msg_already_exist_email_member
                                : R.string.pp_msg_already_exist_nickname_member));
            }
        }

        @Override
        public void onError(Throwable t) {
            // Any failure of the duplicate check shows a generic cannot-change message and keeps
            // the screen open for another try.
            UIHelper.showConfirmDiag(PPMemberSettingInput.this, getString(R.string.pp_alert_msg_unable_change));
        }
    }

    /**
     * Drives the update request. The loading dialog is shown on prepare and removed on both
     * outcomes; success hands RESULT_OK back to the caller and closes the screen.
     */
    private final class ChangeValueCallback extends ApiCallbackAdapter<Boolean> {
        @Override
        public void onPrepare() {
            showDialog(DIAG_LOADING);
        }

        @Override
        public void onSuccess(Boolean valid) {
            removeDialog(DIAG_LOADING);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(Throwable t) {
            removeDialog(DIAG_LOADING);
            gotoError(t);
        }
    }

    /**
     * Verified current password. It stays null until checkPassword succeeds, and it is reset
     * whenever a new password prompt is built.
     */
    String inputPassword = null;

    /**
     * Sends the typed password to the server for verification and, on success, keeps it for the
     * later update call.
     */
    protected void checkPassword(final String password) {

        PPCore.getInstance().checkPassword(new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onPrepare() {
                showDialog(DIAG_LOADING);
            }

            @Override
            public void onSuccess(Boolean result) {

                // dismissDialog keeps the loading dialog cached for reuse, unlike removeDialog in
                // ChangeValueCallback, which discards it.
                dismissDialog(DIAG_LOADING);
                if (result) {
                    // The prompt is removed rather than dismissed, so the next showDialog rebuilds
                    // it and clears inputPassword again.
                    removeDialog(DIAG_CHECK_PASSWORD);
                    inputPassword = password;
                    inputEt.requestFocus();
                } else {
                    // On a wrong password the prompt is left in place so the member can retry.
                    showDialog(DIAG_CHECK_PASSWORD_WRONG);
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissDialog(DIAG_LOADING);
                // An authentication error from the API gets its own dialog; any other error goes
                // to the general error dialog.
                if (t instanceof ApiFailException
                        && ((ApiFailException) t).resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
                    showDialog(DIAG_CHECK_PASSWORD_FAIL);
                } else {
                    showErrorDialog(t);
                }
            }
        }, password);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs only when a dialog is first built. Dialogs reused through showDialog skip this
        // method, so the clear happens only when a new password prompt is built.
        Dialog diag;
        switch (id) {
            case DIAG_LOADING:
                diag = UIHelper.getLoadingDiag(this, R.string.pp_msg_loading_default);
                break;

            case DIAG_CHECK_PASSWORD:
                inputPassword = null;
                diag = PasswordDiagFactory.createPasswdInputDiag(PPMemberSettingInput.this, DIAG_FIND_PASSWORD, getString((mode == MemberAttribute.EMAIL) ? R.string.pp_dlg_title_check_password_email : R.string.pp_dlg_title_check_password_nickname), false, new OnPasswordCheckListener() {
                    @Override
                    public void onCheck(String input) {
                        checkPassword(input);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the prompt leaves the screen, because email and password
                        // changes cannot be sent without a verified password.
                        onBackPressed();
                    }
                });
                break;

            case DIAG_CHECK_PASSWORD_WRONG:
                diag = UIHelper.makeConfirmDiag(this, getString(2130968908));
                break;

            case DIAG_CHECK_PASSWORD_FAIL:
                diag = UIHelper.makeConfirmDiag(this, getString(2130968908));
                break;

            case DIAG_FIND_PASSWORD:
                // Hands the factory the ids of the password prompt, the loading dialog and the
                // mail-failure dialog.
                diag = PasswordDiagFactory.createSendPasswdMailDiag(this, DIAG_CHECK_PASSWORD, DIAG_LOADING, DIAG_SEND_PASSWORD_MAIL_FAIL);
                break;

            case DIAG_SEND_PASSWORD_MAIL_FAIL:
                diag = UIHelper.makeConfirmDiag(this, getString(R.string.pp_alert_msg_err_email));
                break;

            default:
                // Ids not handled here fall through to the superclass.
                diag = super.onCreateDialog(id);
        }
        return diag;
    }

    /**
     * Picks the format-error message for the attribute; for any attribute outside the three cases
     * it returns an empty string.
     */
    protected String getFormatWarningMsg(MemberAttribute type) {
        String msg = "";
        switch (type) {
            case NICKNAME:
                msg = getString(R.string.pp_msg_incorrect_format_nickname_member);
                break;
            case EMAIL:
                msg = getString(R.string.pp_msg_incorrect_format_email_member);
                break;
            case PASSWORD:
                msg = getString(R.string.pp_msg_incorrect_format_password_member);
                break;
        }
        return msg;
    }

    @Override
    protected void reloadData() {
        // do nothing
    }

    /**
     * Runs after every resume. Until a password is verified, email and password modes reshow the
     * prompt, reusing the cached dialog if one exists. Nickname mode needs no password and instead
     * focuses the field and opens the keyboard.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (inputPassword == null && (mode == MemberAttribute.EMAIL || mode == MemberAttribute.PASSWORD)) {
            showDialog(DIAG_CHECK_PASSWORD);
        }

        if (mode == MemberAttribute.NICKNAME) {
            inputEt.requestFocus();
            UIHelper.showKeyboard(this, inputEt.getWindowToken(), inputEt);
        }
    }

    @Override
    int getContentId() {
        return R.layout.pp_member_setting_input;
    }
}
