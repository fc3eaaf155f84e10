/*
 * Presents the sign-up dialog that collects an email, nickname and password, checking each field's
 * format as the user types and asking the server whether the email or nickname is already taken.
 * The text watchers and focus listener call checkDuplicate, whose callback writes the server's
 * verdict into the warning TextViews and the nickname OK/NO icons. The approve button then treats
 * any visible warning as a failure. Registration goes through RegisterCallback, which falls back
 * to a login when the account already exists. It returns a result code, and sometimes a merge
 * intent, to the caller through setResult before finishing. setWidget must run before anything
 * touches the view fields.
 */
package com.brareno.ui.dialog.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

import java.util.ArrayList;

public class PPSignup extends PPDialog {

  /**
   * Bundle key for the three field values; onSaveInstanceState writes it and
   * onRestoreInstanceState reads it back.
   */
  private static String BDL_KEY_VAL = "VALS";
  /**
   * Dialog id passed to showDialog when the fallback login is rejected; getErrorDiagMsgId maps it
   * to its message.
   */
  final int DIAG_LOGIN_ERROR = 931;

  Button apprvBtn; // 버튼 : 가입승인.
  Button cancelBtn;
  PPDialogEditItem email;
  TextView emailWarn;

  /**
   * Read from the "FLOW" intent extra in onCreate; only onBackPressed consults it.
   */
  MembershipProcessController.LoginFlow flow;
  Button loginBtn;
  PPDialogEditItem nick;
  TextView nickWarn;
  Bundle openerBundle = null;
  PPDialogEditItem pass;

  TextView passWarn;

  TextView tvEula;
  TextView tvEulaPrivacy;
  TextView tvEulaLoc;

  /**
   * Argument values for showNicknameCheckIcon; any value other than OK and NO, including this one,
   * hides both icons.
   */
  private final int NICKNAME_GONE = 0;
  private final int NICKNAME_SHOW_OK = 1;
  private final int NICKNAME_SHOW_NO = 2;

  /**
   * Asks the server whether attrVal is taken for the given attribute. The callback writes the
   * verdict into the matching warning view and, for nicknames, also into the OK/NO icons.
   */
  private void checkDuplicate(String attrVal, final MemberAttribute mode) {

    ApiCallbackAdapter<MemberAttirbuteDupCheckResult> callback =
        new ApiCallbackAdapter<MemberAttirbuteDupCheckResult>() {
          @Override
          public void onError(Throwable e) {
            nick.getLoading().setVisibility(View.GONE);
            // Network failures give no verdict, so the warning is hidden rather than blaming the
            // user's input.
            if (e instanceof RequestFailException || e instanceof TimeoutException) {
              if (mode == MemberAttribute.NICKNAME) {
                nickWarn.setVisibility(View.GONE);
              } else {
                emailWarn.setVisibility(View.GONE);
              }
              return;
            }
            // Any other error counts as a rejection; the warning text is left as it was.
            if (mode == MemberAttribute.NICKNAME) {
              nickWarn.setVisibility(View.VISIBLE);
              showNicknameCheckIcon(NICKNAME_SHOW_NO);
            } else {
              emailWarn.setVisibility(View.VISIBLE);
            }
          }

          @Override
          public void onPrepare() {
            nick.getLoading().setVisibility(View.VISIBLE);
            nick.getIconNO().setVisibility(View.GONE);
            nick.getIconOK().setVisibility(View.GONE);
          }

          @Override
          public void onSuccess(MemberAttirbuteDupCheckResult result) {
            nick.getLoading().setVisibility(View.GONE);
            switch (mode) {
              case NICKNAME:
                if (result == MemberAttirbuteDupCheckResult.AVAILABLE) {
                  nickWarn.setVisibility(View.GONE);
                  showNicknameCheckIcon(NICKNAME_SHOW_OK);
                } else if (result == MemberAttirbuteDupCheckResult.DUPLICATE) {
                  nickWarn.setVisibility(View.VISIBLE);
                  nickWarn.setText(getString(R.string.pp_amsg_pop_validation_nick_dup));
                } else if (result == MemberAttirbuteDupCheckResult.NGWORD) {
                  nickWarn.setVisibility(View.VISIBLE);
                  nickWarn.setText(getString(R.string.pp_amsg_pop_join_ng_stop));
                }
                break;
              case EMAIL:
                if (result == MemberAttirbuteDupCheckResult.AVAILABLE) {
                  emailWarn.setVisibility(View.GONE);
                } else if (result == MemberAttirbuteDupCheckResult.INVALID) {
                  emailWarn.setVisibility(View.VISIBLE);
                  emailWarn.setText(getString(R.string.pp_amsg_pop_validation_email_incorrect));
                } else if (result == MemberAttirbuteDupCheckResult.DUPLICATE) {
                  emailWarn.setVisibility(View.VISIBLE);
                  emailWarn.setText(getString(R.string.pp_amsg_pop_validation_email_dup));
                }
                break;
            }
          }
        };

    PPCore.getInstance().checkDuplicate(callback, mode, attrVal);
  }

  /**
   * Fails when the format is invalid or when a warning is already showing from an earlier server
   * check. A rejected nickname therefore cannot pass just because its format is fine.
   */
  private boolean checkNicknameValid() {
    // valid format
    boolean valid = true;
    if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, nick.getEditVal())
        || nickWarn.getVisibility() == View.VISIBLE) {
      nickWarn.setVisibility(View.VISIBLE);
      showNicknameCheckIcon(NICKNAME_SHOW_NO);
      // The NG-word text from the server is kept. Otherwise the message becomes the format one if
      // the format fails, else the duplicate one.
      if (!nickWarn.getText().equals(getString(R.string.pp_amsg_pop_join_ng_stop))) {
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, nick.getEditVal())) {
          nickWarn.setText(R.string.pp_amsg_pop_validation_nick);
        } else {
          nickWarn.setText(R.string.pp_amsg_pop_validation_nick_dup);
        }
      }
      valid = false;
    }
    return valid;
  }

  /**
   * Returns false when the format check fails or a warning is already visible. warnTextId is set
   * only if nothing was showing, so a server message such as duplicate email survives.
   */
  private boolean checkValidity(MemberAttribute attr, PPDialogEditItem target,
      TextView targetWarnView, int warnTextId) {

    boolean valid = true;
    if (!MemberValidator.isValidMemberAttrFormat(attr, target.getEditVal())
        || targetWarnView.getVisibility() == View.VISIBLE) {
      if (targetWarnView.getVisibility() != View.VISIBLE) {
        targetWarnView.setText(warnTextId);
      }
      targetWarnView.setVisibility(View.VISIBLE);
      valid = false;
    }
    return valid;
  }

  private void setListener() {

    loginBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(MembershipProcessController.RESULT_GOTO_LOGIN);
        finish();
      }
    });

    email.getEdit().setFilters(new InputFilter[] {new NonSpaceInputFilter()});
    // The base watcher validates the format and calls checkDuplicate; this subclass routes that
    // hook to the dialog's server check.
    email.getEdit().addTextChangedListener(new EamilTextWatcher(emailWarn) {
      @Override
      public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // Fills an empty nickname with the text before "@": typing "ab@" gives the nickname "ab".
        // Once the nickname is non-empty, later email edits leave it alone. The appended text
        // fires NickNameListener, which runs its own check.
        if (s.toString().contains("@")) {
          if (nick.getEdit().length() == 0) {
            nick.getEdit().append(s.toString().substring(0, s.toString().indexOf("@")));
          }
        }

      }

      @Override
      public void checkDuplicate(String email, MemberAttribute mode) {
        PPSignup.this.checkDuplicate(email, MemberAttribute.EMAIL);
      }
    });

    // One object serves as both the text watcher and the focus listener for the nickname field.
    NickNameListener nicknameListener = new NickNameListener();
    nick.getEdit().addTextChangedListener(nicknameListener);
    nick.getEdit().setOnFocusChangeListener(nicknameListener);
    // Nicknames are capped at 12 characters, and spaces are rejected at input time.
    nick.getEdit().setFilters(new InputFilter[] {new InputFilter.LengthFilter(12), new NonSpaceInputFilter()});

    // The listener holds the approve button so that the keyboard's Done action can trigger it.
    PasswordListener passwordListener = new PasswordListener(passWarn, apprvBtn);
    pass.getEdit().addTextChangedListener(passwordListener);
    pass.getEdit().setOnEditorActionListener(passwordListener);

    apprvBtn.setOnClickListener(new ApproveBtnListener());

    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

  }

  /**
   * Binds the view fields. Every other method dereferences them, so this must run first in
   * onCreate.
   */
  private void setWidget() {

    email = (PPDialogEditItem) findViewById(R.id.email);
    email.getEdit().setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    nick = (PPDialogEditItem) findViewById(R.id.nickname);

    pass = (PPDialogEditItem) findViewById(R.id.password);
    pass.getEdit().setTransformationMethod(new PasswordTransformationMethod());
    pass.getEdit()
        .setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    pass.getEdit().setTypeface(Typeface.DEFAULT);

    emailWarn = (TextView) findViewById(R.id.email_warn);
    nickWarn = (TextView) findViewById(R.id.nickname_warn);
    passWarn = (TextView) findViewById(R.id.password_warn);

    loginBtn = (Button) findViewById(R.id.signup_login_btn);
    apprvBtn = (Button) findViewById(R.id.signup_apprv_btn);
    cancelBtn = (Button) findViewById(R.id.signup_cancel_btn);

  }

  /**
   * Shows exactly one of the OK/NO icons, or neither for any other type value.
   */
  private void showNicknameCheckIcon(int type) {
    switch (type) {
      case NICKNAME_SHOW_OK:
        nick.getIconNO().setVisibility(View.GONE);
        nick.getIconOK().setVisibility(View.VISIBLE);
        break;
      case NICKNAME_SHOW_NO:
        nick.getIconOK().setVisibility(View.GONE);
        nick.getIconNO().setVisibility(View.VISIBLE);
        break;
      default:
        nick.getIconNO().setVisibility(View.GONE);
        nick.getIconOK().setVisibility(View.GONE);
        break;
    }
  }

  @Override
  protected int getButtonId() {
    return R.layout.pp_diag_signup_btn;
  }

  @Override
  protected int getContentId() {
    return R.layout.pp_diag_signup;
  }

  @Override
  protected String getDiagTitle() {
    return Utility.getResourceSafely(getResources(), R.string.pp_acmsg_join_member);
  }

  /**
   * Supplies the message for DIAG_LOGIN_ERROR and defers every other id to PPDialog.
   */
  @Override
  protected int getErrorDiagMsgId(int diagIndex) {
    switch (diagIndex) {
      case DIAG_LOGIN_ERROR:
        return R.string.pp_amsg_validation_login_member;
      default:
        return super.getErrorDiagMsgId(diagIndex);
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the dialog only in the AutoLoginFirstRunPassword flow; in every other flow the
    // press does nothing.
    if (flow == MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before the lines below, which use the fields it binds.
    setWidget();

    emailWarn.setVisibility(View.GONE);
    nickWarn.setVisibility(View.GONE);
    passWarn.setVisibility(View.GONE);

    Intent i = getIntent();
    // If the extra is absent this is null, and the comparison in onBackPressed then never matches.
    flow = (MembershipProcessController.LoginFlow) i.getSerializableExtra("FLOW");

    btnLayout.setBackgroundResource(R.drawable.pp_diag_bottom_bg_1);

    // set eula link
    tvEula = (TextView) findViewById(R.id.join_eula);
    tvEulaPrivacy = (TextView) findViewById(R.id.join_eula_privacy);
    tvEulaLoc = (TextView) findViewById(R.id.join_eula_loc);

    // Link labels are wrapped in <u> and parsed as HTML so that they appear underlined.
    tvEula.setText(Html.fromHtml(String.format("<u>%s</u>",
        Utility.getResourceSafely(getResources(), R.string.pp_diag_join_link_eula))));
    tvEula.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIHelper.showEula(PPSignup.this, new EulaLinkItem(R.string.pp_diag_join_link_eula,
                R.string.pp_url_eula));
      }
    });

    tvEulaPrivacy.setText(Html.fromHtml(String.format("<u>%s</u>",
            Utility.getResourceSafely(getResources(), R.string.pp_diag_join_link_eula_privacy))));
    tvEulaPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIHelper.showEula(PPSignup.this, new EulaLinkItem(R.string.pp_diag_join_link_eula_privacy,
                R.string.pp_url_eula_privacy));
      }
    });

    // The third link and its joining label appear only under a Korean locale; elsewhere both are
    // hidden.
    if (!Utility.isKoreanLocale()) {
        findViewById(R.id.join_eula_loc_and).setVisibility(View.GONE);
        tvEulaLoc.setVisibility(View.GONE);
    } else {
        tvEulaLoc.setText(Html.fromHtml(String.format("<u>%s</u>",
                Utility.getResourceSafely(getResources(), R.string.pp_diag_join_link_eula_loc))));
        tvEulaLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showEula(PPSignup.this, new EulaLinkItem(
                        R.string.pp_diag_join_link_eula_loc, R.string.pp_url_eula_loc, R.string.pp_link_eula_loc));
            }
        });
    }

    // The cancel button is made visible only in a standalone configuration.
    if (PPCore.getInstance().getConfig().optionalConfig.isStandalone) {
      cancelBtn.setVisibility(View.VISIBLE);
    }

    // Listeners are attached last, once the fields exist and the warnings start hidden.
    setListener();

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The order matches onSaveInstanceState: email, nickname, password. Setting text fires the
    // watchers, so restored values are validated and checked again.
    String[] val = savedInstanceState.getStringArray(BDL_KEY_VAL);
    if (val != null) {
      email.getEdit().setText(val[0]);
      nick.getEdit().setText(val[1]);
      pass.getEdit().setText(val[2]);
    }

    // Places the cursor at the end of the email text.
    email.getEdit().setSelection(email.getEditVal().length());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putStringArray(BDL_KEY_VAL,
        new String[] {email.getEditVal(), nick.getEditVal(), pass.getEditVal()});
    super.onSaveInstanceState(outState);
  }

  /**
   * Validates the email format on every change. The checkDuplicate here does nothing and exists to
   * be overridden.
   */
  static class EamilTextWatcher implements TextWatcher {

    TextView emailWarn;

    public EamilTextWatcher(TextView emailWarn) {
      super();

      this.emailWarn = emailWarn;
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Only a well-formed address is sent for a duplicate check; malformed input shows the format
      // warning without a server call.
      if (MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL,s.toString())) {
        emailWarn.setVisibility(View.GONE);
        checkDuplicate(s.toString(), MemberAttribute.EMAIL);

      } else {
        emailWarn.setVisibility(View.VISIBLE);
        emailWarn.setText(R.string.pp_amsg_pop_validation_email_incorrect);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void checkDuplicate(String email, MemberAttribute mode) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

  }

  /**
   * Runs all three checks without short-circuiting, so every field's warning appears at once. It
   * registers only when all three pass.
   */
  private final class ApproveBtnListener implements View.OnClickListener {
    public void onClick(View v) {
      // Clicks while a load is in progress are ignored.
      if (!isLoading()) {

        boolean emailValid =
            checkValidity(MemberAttribute.EMAIL, email, emailWarn,
                R.string.pp_amsg_pop_validation_email_incorrect);
        boolean nickValid = checkNicknameValid();
        boolean passValid =
            checkValidity(MemberAttribute.PASSWORD, pass, passWarn,
                R.string.pp_amsg_pop_validation_pwd);

        if (emailValid && nickValid && passValid) {

          // Stays disabled until an error that keeps the dialog open re-enables it.
          apprvBtn.setEnabled(false);

          // showLoading receives what register returns; RegisterCallback handles the outcome.
          showLoading(PPCore.getInstance().register(new RegisterCallback(), email.getEditVal(),
              nick.getEditVal(), pass.getEditVal()));
        }
      }
    }
  }

  /**
   * Validates the nickname format on every edit and sends well-formed values for a duplicate
   * check; when focus leaves the field it checks again.
   */
  private final class NickNameListener implements TextWatcher, View.OnFocusChangeListener {
    @Override
    public void afterTextChanged(Editable s) {

      String inputStr = s.toString();

      if (MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, inputStr)) {
        checkDuplicate(inputStr, MemberAttribute.NICKNAME);
      } else {
        // A malformed nickname hides both icons and shows the format warning without contacting
        // the server.
        showNicknameCheckIcon(NICKNAME_GONE);
        nickWarn.setVisibility(View.VISIBLE);
        nickWarn.setText(getString(R.string.pp_amsg_pop_validation_nick));
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

      // Any focus change clears the icons first.
      showNicknameCheckIcon(NICKNAME_GONE);
      if (!hasFocus) {
        final String nicknameStr = nick.getEdit().getText().toString();

        // A one-character value is not rechecked: "a" is skipped, while "ab" is sent.
        if (nicknameStr.length() > 1) {
          checkDuplicate(nicknameStr, MemberAttribute.NICKNAME);
        }
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  }

  /**
   * Shows or hides the password format warning as the user types; it has no server check.
   */
  static class PasswordListener implements TextWatcher, TextView.OnEditorActionListener {
    TextView passWarn;
    Button apprvBtn;

    public PasswordListener(TextView passWarn, Button apprvBtn) {
      super();
      this.passWarn = passWarn;
      this.apprvBtn = apprvBtn;
    }

    @Override
    public void afterTextChanged(Editable s) {
      String inputStr = s.toString();

      if (MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD,inputStr)) {
        passWarn.setVisibility(View.GONE);
      } else {
        passWarn.setVisibility(View.VISIBLE);
        passWarn.setText(R.string.pp_amsg_pop_validation_pwd);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // The keyboard's Done action, or an Enter key event, acts like tapping approve.
      if (actionId == EditorInfo.IME_ACTION_DONE
          || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

        apprvBtn.performClick();
      }
      // Returning false also leaves the action to the default handling.
      return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  }

  /**
   * Handles the register result. Success ends the dialog with a result code, and a merge-required
   * error ends it with a merge intent. A duplicate account falls back to login, and other errors
   * show a dialog and re-enable approve.
   */
  private final class RegisterCallback extends ApiCallbackAdapter<RegisterResult> {

    /**
     * Logs in with the entered email and password after registration reports a duplicate account.
     */
    private void tryLogin() {
      // 이미 등록된 아이디로 가입시 로그인 시도
      PPCore.getInstance().login(new DialogUtil.DialogLoginCallback(PPSignup.this) {

        @Override
        public void onError(Throwable e) {
          stopLoading();
          if (e instanceof ApiFailException) {
            ApiFailException apiFailError = (ApiFailException) e;

            // A rejected login shows DIAG_LOGIN_ERROR. A merge-required error stores the app list
            // and returns a merge intent built from the credentials. Other errors show the generic
            // error dialog.
            if (apiFailError.resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
              showDialog(DIAG_LOGIN_ERROR);
            } else if (apiFailError.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
              LoginControllerDataStore.saveMergedApps(apiFailError.errorParams.get("apps"));
              setResult(MembershipProcessController.RESULT_MERGE_REQUIRED, DialogUtil
                  .createMemberMergeIntent(email.getEditVal(), pass.getEditVal()));
              finish();
            } else {
              showErrorDiaglog(e);
            }
          } else {
            showErrorDiaglog(e);
          }
          // Runs after every error branch above.
          apprvBtn.setEnabled(true);
        }
      }, email.getEditVal(), pass.getEditVal(), false);
    }

    @Override
    public void onAlreadyRunning() {
      stopLoading();
    }

    @Override
    public void onError(Throwable e) {

      if (e instanceof ApiFailException) {
        ApiFailException apiFailError = (ApiFailException) e;

        // The loading indicator stays on here because tryLogin continues with a second request.
        if (apiFailError.resultCode == ErrorCode.API_ERR_REGISTER_DUP_ACCOUNT) {
          tryLogin();
        } else {
          stopLoading();
          // When a merge is required, the app list is stored and RESULT_MERGE_REQUIRED returns a
          // merge intent built from the entered credentials.
          if (apiFailError.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
            LoginControllerDataStore.saveMergedApps(apiFailError.errorParams.get("apps"));
            setResult(MembershipProcessController.RESULT_MERGE_REQUIRED, DialogUtil
                .createMemberMergeIntent(email.getEditVal(), pass.getEditVal()));
            finish();
          } else {
            showErrorDiaglog(e);
            apprvBtn.setEnabled(true);
          }
        }
      } else {
        // Errors that are not ApiFailException show the generic dialog and let the user try again.
        stopLoading();
        showErrorDiaglog(e);
        apprvBtn.setEnabled(true);
      }
    }

    @Override
    public void onSuccess(RegisterResult result) {

      // A non-null app list from registration is saved through the same store that the merge paths
      // use.
      ArrayList<App> apps = result.getApps();
      if (apps != null) {
        LoginControllerDataStore.saveMergedApps(apps);
      }

      int retCode;
      // Callers receive RESULT_REGISTERED_ADULT_REQUIRED when the core requires adult
      // authentication, otherwise RESULT_REGISTERED.
      if (PPCore.getInstance().isRequireAdultAuth()) {
        retCode = MembershipProcessController.RESULT_REGISTERED_ADULT_REQUIRED;
      } else {
        retCode = MembershipProcessController.RESULT_REGISTERED;
      }
      setResult(retCode);

      stopLoading();
      finish();

    }

  }

}
