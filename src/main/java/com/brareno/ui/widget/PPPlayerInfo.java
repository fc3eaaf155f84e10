/*
 * Compound view showing a player's picture, nickname and feeling text, with dialogs for editing
 * them. Taps on the title box or on the picture ask the host Activity to show dialogs by id.
 * makeFeelingEditDialog and makeProfileEditDialog build those dialogs. prepareEditFeelingDialog
 * places the feeling dialog and reloads its text before each showing. Confirming the feeling
 * dialog sends the text through PPCore, then updates the feeling view and reports to the
 * registered PlayerFeelingUpdateListener.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;

import java.io.IOException;

public class PPPlayerInfo extends RelativeLayout {
  /**
   * Positive-button handler of the feeling dialog; it keeps the dialog's EditText so the text can
   * be read again on success.
   */
  class FeelingUpdateListener implements android.content.DialogInterface.OnClickListener {
    EditText ed;
    Activity act;
    
    public FeelingUpdateListener(EditText ed, Activity act) {
      this.ed = ed;
      this.act = act;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
      PPCore.getInstance().updateFeeling(new ApiCallbackAdapter<Boolean>() {
        // Loading dialog created in onPrepare and dismissed on either outcome.
        ProgressDialog diag;
        @Override
        public void onError(Throwable exception) {
          UIHelper.dismissDialogSafely(diag);
          // The listener is optional; on failure the shown feeling stays unchanged.
          if (listener != null) {
            listener.onFeelingUpdateFail(exception);
          }
          UIHelper.hideKeyboard(PPPlayerInfo.this.getContext(), PPPlayerInfo.this.getWindowToken());
        }

        @Override
        public void onPrepare() {
          diag = UIHelper.getLoadingDiag(act, 2130968808);
          diag.show();
          if (listener != null)
            listener.prepareFeelingUpdate();
        }

        @Override
        public void onSuccess(Boolean result) {
          UIHelper.dismissDialogSafely(diag);
          // The feeling view is updated from the EditText as it reads now, not from the value
          // captured when the request was sent.
          if (listener != null)
            listener.onFeelingUpdate(ed.getText().toString());
          feeling.setText(ed.getText().toString());
          // 키보드 숨기기
          UIHelper.hideKeyboard(PPPlayerInfo.this.getContext(), PPPlayerInfo.this.getWindowToken());
        }
        
      }, ed.getText().toString());
    }
    
  }
  /**
   * Lets a host follow a feeling update: before the request, on success with the new text, and on
   * failure.
   */
  public interface PlayerFeelingUpdateListener {
    void onFeelingUpdate(String feeling);
    void onFeelingUpdateFail(Throwable t);
    void prepareFeelingUpdate();
  }
  /**
   * Id given to the dialog's EditText so prepareEditFeelingDialog can find it in the dialog.
   */
  private int FEELING_TEXT_ID = 888;
  /**
   * The length filter cuts longer typed or pasted text to 28 characters.
   */
  private final int MAX_FEELING_LENGTH = 28;
  private Context mContext;
  
  /**
   * Once set by setUsingDialog, prepareEditFeelingDialog leaves the field empty instead of copying
   * the current feeling into it.
   */
  private boolean usingDialog = false;
  PlayerFeelingUpdateListener listener = null;
  ImageView image;
  TextView nick;
  TextView feeling;
  Button imageEditBtn;
  LinearLayout chatbox;
  
  public PPPlayerInfo(Context context) {
    this(context, null);
  }
  
  public PPPlayerInfo(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PPPlayerInfo(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // Kept in its own field so setContext can swap in an Activity, which the dialog code needs.
    mContext = context;
    
    LayoutInflater.from(context).inflate(R.layout.pp_widget_player_info, this);
    image = (ImageView)findViewById(R.id.pp_main_player_pic);
    nick = (TextView)findViewById(R.id.pp_main_player_nick);
    feeling = (TextView)findViewById(R.id.pp_main_player_feeling);
    imageEditBtn = (Button)findViewById(R.id.pp_main_player_pic_pencil_icon);
    chatbox = (LinearLayout)findViewById(R.id.pp_main_player_title);
    setListener();
    
    // The feeling view only displays text; it is changed through the edit dialog.
    feeling.setEnabled(false);
    feeling.setFocusable(false);
  }
  
  private void setListener() {
    chatbox.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // showDialog needs an Activity, so with any other context a tap does nothing; the id must
        // match the host's onCreateDialog.
        if (mContext instanceof Activity) {
          // feeling edit dialog
          ((Activity)mContext).showDialog(UIHelper.DIAG_FEELING);
        }
      }
    });
    
    // The picture and its pencil button share one listener, so both open the same profile dialog.
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The id must match the host's onCreateDialog.
        if (mContext instanceof Activity) {
          // profile picture edit dialog
          ((Activity) mContext).showDialog(UIHelper.DIAG_PROFILE);
        }
      }
    };
    
    image.setOnClickListener(listener);
    imageEditBtn.setOnClickListener(listener);
  }
  
  public TextView getFeeling() {
    return feeling;
  }
  
  public PlayerFeelingUpdateListener getFeelingUpdateListener() {
    return listener;
  }
  
  public ImageView getImage() {
    return image;
  }
  
  public TextView getNick() {
    return nick;
  }
  
  public Dialog makeFeelingEditDialog(final Activity act) {
    final AlertDialog alertDiag = new AlertDialog.Builder(act).create(); 
    alertDiag.setTitle(act.getString(2130968770));
    
    final EditText text = new EditText(act);
    text.setId(FEELING_TEXT_ID);
    // The field starts with the current feeling text.
    text.append(getFeeling().getText().toString());
    // 입력 제한 글자
    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_FEELING_LENGTH)});
    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    text.setImeOptions(EditorInfo.IME_ACTION_DONE);
    text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done action presses the positive button, so it runs the same update as tapping that
        // button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          alertDiag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        
        // Only an Enter key event is reported as handled; IME actions without a key event return
        // false.
        if (event != null) {
          return (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        } else {
          return false;
        }
      }
    });
    
    alertDiag.setView(text);
    // setButton and setButton2 set the positive and negative buttons; only the positive one sends
    // the update, and the negative one just hides the keyboard.
    alertDiag.setButton(act.getString(2130968674), new FeelingUpdateListener(text, act));
    alertDiag.setButton2(act.getString(2130968675), new DialogInterface.OnClickListener() {  
      @Override
      public void onClick(DialogInterface dialog, int which) {
        UIHelper.hideKeyboard(getContext(), getWindowToken());
      }
      
    });
    return alertDiag;
  }
  
  public Dialog makeProfileEditDialog() {
    // Item positions map to actions: 0 opens the camera, 1 the image library, 2 the emoticon
    // picker; other positions do nothing.
    return UIHelper.makeActionSheet(mContext, 2130968714, R.string.pp_china_yeepay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0: {
            try {
              // mContext must be an Activity here, or the cast fails.
              UIHelper.openCamera((Activity)mContext);
            } catch(IOException e) {
              // If the camera cannot be opened, an alert built from a string resource is shown
              // instead.
              UIHelper.showConfirmDiag(mContext,
                  mContext.getText(2130968814).toString(),
                  false, null);
            }
            
            break;
          }
          case 1: {
            UIHelper.openImageLibrary((Activity)mContext);
            break;
          }
          case 2: {
            UIHelper.openEmoticon((Activity)mContext);
            break;
          }
          default:
            break;
        }
      }
    });
  }
  
  /**
   * Must be given the dialog made by makeFeelingEditDialog, because it looks up the EditText by
   * FEELING_TEXT_ID.
   */
  public void prepareEditFeelingDialog(Dialog diag) {
    WindowManager.LayoutParams attr = diag.getWindow().getAttributes();
    // The soft keyboard shows when the dialog appears and the window resizes around it; the dialog
    // sits at the top, moved down by a dimension resource.
    attr.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    attr.gravity = Gravity.TOP;
    attr.y = getResources().getDimensionPixelOffset(2131165262); 
    
    EditText text = (EditText)diag.findViewById(FEELING_TEXT_ID);
    // The field is cleared first so a reused dialog does not keep text from an earlier edit.
    text.setText("");
    
    if (!usingDialog) text.append(getFeeling().getText().toString());
    diag.getWindow().setAttributes(attr);
  }
  
  public void setContext(Activity act) {
    mContext = act;
  }
  
  public void setFeeling(EditText feeling) {
    this.feeling = feeling;
  }
  
  public void setFeelingUpdateListener(PlayerFeelingUpdateListener listener) {
    this.listener = listener;
  }
  
  public void setImage(ImageView image) {
    this.image = image;
  }
  
  public void setNick(TextView nick) {
    this.nick = nick;
  }
  
  /**
   * Makes the view display-only: the pencil is hidden and the picture and title box no longer open
   * dialogs.
   */
  public void setNonEditable() {
    imageEditBtn.setVisibility(GONE);
    image.setFocusable(false);
    setFocusable(false);
    image.setOnClickListener(null);
    chatbox.setOnClickListener(null);
  }
  
  public void setUsingDialog() {
    usingDialog = true;
  }
}
