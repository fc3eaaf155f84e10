/*
 * Lets the user write a post and sends it to the SNS service given by the "SNS" extra. init wires
 * a title bar whose button posts through PostBtnListener, prefills the text from the "ETC" extra
 * and focuses the field. For services other than FB, a counter shows the characters left out of
 * 120, and the button is disabled past that; for FB the button only needs non-empty text. Success
 * leaves through onBackPressed, while failure shows an error dialog and keeps the text.
 */
package com.brareno.ui.activity;

import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPTitle;

public class PPPostOnSns extends PPWhiteLabelSupportingActivity {

  private final int twtInputLimit = 120;

  private SnsService svc;

  private int getRemainLength() {
    // FB always gets 100, so the limit checks never block FB. Others count trimmed length, so 125
    // trimmed characters give -5.
    return svc == SnsService.FB ? 100 : twtInputLimit - text.getText().toString().trim().length();
  }

  private void initInputLimit() {
    final Button btn = (Button) findViewById(R.id.pp_post_on_sns_input_limit);
    btn.setVisibility(View.VISIBLE);
    btn.setText(Integer.toString(twtInputLimit));

    text.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (svc != SnsService.FB) {
          int remain = getRemainLength();
          btn.setText(Integer.toString(remain));
          // Negative remainders switch the counter to the over-limit drawable.
          btn.setBackgroundResource(remain < 0 ? R.drawable.pp_byte_check_over : R.drawable.pp_byte_check);
        }
      }
    });
  }

  private EditText text;

  @Override
  boolean isTopOfWhiteLabeling() {
    return false;
  }

  @Override
  protected void reloadData() {}

  @Override
  int getContentId() {
    return R.layout.pp_post_on_sns;
  }

  @Override
  PPDelegate.UIType getWhiteLabelType() {
    return PPDelegate.UIType.LEADERBOARD;
  }

  @Override
  void init() {
    text = (EditText) findViewById(R.id.pp_ib1);

    svc = (SnsService) getIntent().getExtras().get("SNS");

    final PPTitle title = (PPTitle) findViewById(R.style.pp_diag_disable_edit_item);
    title.setText(getString(2130968710, UIHelper.getSnsTitleText(this, svc)));
    title.setButtonText(getString(2130968709));
    title.setButtonClickListener(new PostBtnListener());

    if (svc != SnsService.FB) {
      initInputLimit();
    }

    final Button postBtn =  title.getButton();
    // Starts disabled; the setText below fires the watchers, so a prefill re-evaluates it. For
    // services other than FB even empty text leaves 120 and enables it.
    postBtn.setEnabled(false);

    text.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (svc != SnsService.FB) {
          if (getRemainLength() < 0) {
            postBtn.setEnabled(false);
          } else {
            postBtn.setEnabled(true);
          }
        } else {
          postBtn.setEnabled(s.length() > 0);
        }
      }
    });



    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Done takes the same path as tapping post; returning false keeps the default Done
          // handling.
          title.getButton().performClick();
        }

        return false;
      }
    });

    text.setText(getIntent().getStringExtra("ETC"));

    stopLoadingSplash();

    // Posted so focus is requested after the view is laid out.
    text.post(new Runnable() {
      public void run() {
        text.requestFocus();
      }
    });
  }

  private final class PostBtnListener implements View.OnClickListener {
    @Override
    public void onClick(final View v) {

      // Rechecked here because the Done key reaches this listener through performClick.
      if (getRemainLength() < 0) {
        return;
      }

      final ProgressDialog diag = UIHelper.getLoadingDiag(PPPostOnSns.this, 2130968808);

      diag.show();

      final ApiCallbackAdapter<Boolean> callback = new ApiCallbackAdapter<Boolean>() {

        @Override
        public void onError(Throwable e) {
          UIHelper.dismissDialogSafely(diag);
          UIHelper.showConfirmDiag(PPPostOnSns.this,
              PPPostOnSns.this.getString(2130968819));
        }

        @Override
        public void onSuccess(Boolean result) {
          UIHelper.dismissDialogSafely(diag);

          onBackPressed();
        }

      };

      // Sends the trimmed text; both callbacks dismiss the loading dialog first.
      PPCore.getInstance().writeOnSns(callback, svc, text.getText().toString().trim());
    }
  }
}
