/*
 * Builds two related dialogs that pass control to each other through the activity's dialog ids.
 * The password input dialog requires at least six characters and hands the entry to an
 * OnPasswordCheckListener; its forget button closes it and shows the id given for finding the
 * password. The send-mail dialog asks PPCore to reset the password for the logged-in member's
 * email and shows a loading id meanwhile. On success it returns to the password input id, and on
 * failure it shows the fail id, while cancelling it also returns to password input. Every id
 * passed in must be one the activity's onCreateDialog can build.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;

public class PasswordDiagFactory {

    /**
     * Shows the dialog that prompts user to input password.
     * 
     * @param content the content of dialog
     * @param centered whether the content is centered.
     */
    public static PasswordInputDiag createPasswdInputDiag(final Activity act, final int diagIdPasswordFind, String content, boolean centered,
            final OnPasswordCheckListener checkListener, DialogInterface.OnCancelListener cancelListener) {
        // The dialog is not shown here; the caller decides when to show it.
        final PasswordInputDiag passwdDiag = new PasswordInputDiag(act);

        // click OK, then do following ...
        Button okBtn = passwdDiag.getOkButton();
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: "12345" shows a toast and keeps the dialog open, while "123456" hides
                // the keyboard and goes to the check listener. The dialog is not dismissed here,
                // so the listener decides what happens next.
                String pwd = passwdDiag.getPasswordEditText().getText().toString();

                // invalid input.
                if (pwd.length() < 6) {
                    Toast.makeText(act, R.string.pp_error_normal, Toast.LENGTH_SHORT).show();
                } else {
                    // When user presses OK button, the keyboard should hide
                    // before the next loading dialog displays.

                    UIHelper.hideKeyboard(act, passwdDiag.getPasswordEditText().getWindowToken());

                    checkListener.onCheck(pwd);
                }
            }
        });

        // pop up another dialog when the forget button is clicked
        Button forgetBtn = passwdDiag.getPasswordForgetButton();
        forgetBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The input dialog is dismissed first, so only the password-find dialog remains on
                // screen.
                passwdDiag.dismiss();
                act.showDialog(diagIdPasswordFind);
            }
        });

        // notify the caller when the user cancels this dialog.
        passwdDiag.setOnCancelListener(cancelListener);

        // back and delete keys pass through; all other keys are consumed.
        passwdDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL;
            }
        });

        // set content: pls input password
        TextView contentView = passwdDiag.getContentView();
        contentView.setText(content);

        // When not centered, the text's existing LinearLayout params get left gravity, and the
        // cast requires the view's parent to be a LinearLayout.
        if (!centered) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.gravity = Gravity.LEFT;
            contentView.setLayoutParams(params);
        }

        return passwdDiag;
    }

    /**
     * Creates the dialog that sends a password reset mail to the logged-in
     * member's email.
     */
    public static Dialog createSendPasswdMailDiag(final Activity act, final int diagIdPasswordInput, final int diagIdLoading, final int diagIdFail) {
        // The email is read once, when the dialog is built, and the same value is both shown and
        // sent to resetPassword.
        final String memberEmail = PPCore.getInstance().getLoginMember().getEmail();
        final SendPasswdDiag sendPasswdDiag = new SendPasswdDiag(act, memberEmail, diagIdPasswordInput);

        sendPasswdDiag.getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown before the request starts, so the dismissDialog calls in both
                // callbacks find a dialog with that id; dismissDialog throws for an id that was
                // never shown.
                act.showDialog(diagIdLoading);

                ApiCallbackAdapter<Boolean> sendPasswdCallback = new ApiCallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean v) {
                        act.dismissDialog(diagIdLoading);
                        // The send dialog is dismissed rather than cancelled, so its cancel
                        // listener does not also run, and password input is shown only once.
                        sendPasswdDiag.dismiss();
                        act.showDialog(diagIdPasswordInput);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        // On failure the send dialog stays open under the fail dialog, so the user
                        // can send again.
                        act.dismissDialog(diagIdLoading);
                        act.showDialog(diagIdFail);
                    }

                };

                PPCore.getInstance().resetPassword(sendPasswdCallback, memberEmail);
            }
        });

        // back and delete keys pass through; all other keys are consumed.
        sendPasswdDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back passes through, so the dialog is cancelled and its cancel listener returns
                // to the password input dialog.
                return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL;
            }
        });

        return sendPasswdDiag;
    }

    /**
     * Receives the entered password once it has at least six characters; checking it is left to
     * the implementer.
     */
    public interface OnPasswordCheckListener {
        public void onCheck(String password);
    }

    /**
     * Shows the member's email with a send button; the factory attaches the send action to that
     * button.
     */
    static class SendPasswdDiag extends Dialog {
        Button sendBtn;

        public SendPasswdDiag(final Activity context, String email, final int diagIdPasswordInput) {
            super(context, R.plurals.pp_exclusivegames);
            setContentView(R.layout.pp_diag);
            TextView titleView = (TextView) findViewById(R.style.pp_text_red);
            titleView.setText(getContext().getString(R.string.pp_reset_password));
            LayoutInflater inflater = getLayoutInflater();

            inflater.inflate(R.layout.pp_diag_reset_passwd_exist, (ViewGroup) findViewById(R.style.pp_text_red_small));

            LinearLayout content = (LinearLayout) findViewById(R.style.pp_text_grey);

            inflater.inflate(R.layout.pp_diag_reset_passwd_btn, content);
            sendBtn = (Button) findViewById(R.id.pp_diag_reset_passwd_send);
            sendBtn.setText(R.string.pp_send);

            ((TextView) findViewById(R.id.pp_diag_reset_pwd_email)).setText(email);

            // Back, or any other cancel, takes the user back to the password input dialog id.
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                    context.showDialog(diagIdPasswordInput);
                }
            });
        }

        /**
         * Lets createSendPasswdMailDiag attach the send action after construction.
         */
        Button getSendButton() {
            return this.sendBtn;
        }
    }
}
