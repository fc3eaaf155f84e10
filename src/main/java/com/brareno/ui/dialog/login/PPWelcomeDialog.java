/*
 * Shows a membership notice screen and marks the notice as read with the core on creation. It
 * closes with RESULT_OK and an empty intent whether the user taps OK or presses back.
 */
package com.brareno.ui.dialog.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.Utility;

public class PPWelcomeDialog extends PPBaseActivity {

  private void moveToSignup() {
    setResult(RESULT_OK, new Intent());
    finish();
  }

  /**
   * Back is not a cancel here: it reports RESULT_OK, just like the OK button.
   */
  @Override
  public void onBackPressed() {
    moveToSignup();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utility.setBackground(this);
    setContentView(R.layout.pp_diag_noti);
    PPCore.getInstance().setMembershipNoticeRead();

    findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        moveToSignup();
      }
    });
  }
}
