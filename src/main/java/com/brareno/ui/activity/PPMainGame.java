/*
 * Shows the info screen for the configured app by handing all work to one PPGameInfoController,
 * which is built lazily with the core config's app id. init creates the controller, sets its
 * widget, then reloads its data. The controller reports back through initFinished and turns
 * notices on. Activity results other than the finish and update codes, find-friend dialogs and
 * later reloads are all forwarded to that same controller.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;

public class PPMainGame extends PPMainActivity {
  /**
   * Shared by init, onActivityResult, onCreateDialog and reloadData; it stays null until
   * initController first runs.
   */
  PPGameInfoController controller;

  @Override
  int getContentId() {
    return R.layout.pp_incl_game_info;
  }

  @Override
  void init() {
    initController();
    controller.setWidget();
    controller.reloadData();
  }

  public void initController() {
    // The null check means repeated calls reuse the first controller, so its state survives
    // further results and reloads.
    if (controller == null) {
      controller = new PPGameInfoController(this, PPCore.getInstance().getConfig().appId) {

        @Override
        void initFinished() {
          PPMainGame.this.initFinished();
        }

        @Override
        boolean useNotice() {
          return true;
        }
      };
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == UIHelper.RESULT_CODE_FINISH) {
      // no need to reload main screen for this result
    } else if (resultCode == UIHelper.RESULT_CODE_UPDATE) {
      // no need to reload main screen for this result
    } else {
      // The controller must exist before the result is forwarded, and this call does nothing once
      // it does.
      initController();
      controller.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    // Only the find-friend id yields a dialog. Any other id returns null.
    switch (id) {
      case UIHelper.DIAG_FIND_FRIEND:
        dialog = controller.getFindFriendDiag();
        break;
    }

    return dialog;
  }

  @Override
  protected void reloadData() {
    controller.reloadData();
  }


}
