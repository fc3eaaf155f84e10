/*
 * Shows the message thread with one friend as a pull-to-refresh list and lets the user send new
 * messages. onCreate reads the friend id and name from the intent extras, wires the list, the
 * input and the buttons, then calls refresh, which asks PPCore for messages older than beforeDate
 * and routes the answer to MessageApiCallback. The callback turns each day's messages into a date
 * row followed by message rows; a normal load appends them and scrolls to the end, while a pull
 * refresh prepends the older page. beforeDate, isPullRefresh and the adapter are shared by the
 * listeners and the callback, and a successful send resets beforeDate and clears the adapter
 * before reloading.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.DailyMessages;
import com.brareno.core.internal.model.Message;
import com.brareno.core.internal.model.Messages;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PullToRefreshListView;
import com.brareno.ui.widget.image.PPImageCallback;
import com.brareno.ui.widget.image.PPUrlImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PPMessageList extends PPLoadingActivity {

    /**
     * Row kind: BYME and BYFRIEND rows carry a message, while DATE rows are only a day header; the
     * adapter picks the layout and the holder class by this value.
     */
    enum Type {
        BYME, BYFRIEND, DATE
    }

    /**
     * Dialog id passed to showDialog when the text to send is blank; onCreateDialog builds that
     * dialog by matching the same constant.
     */
    final int DIAG_EMPTY_SEND = 346;
    /**
     * Line count for the send dialog's text box, used both as its visible height and as its line
     * limit.
     */
    private final int MAX_LINE = 4;

    /**
     * Character limit that setFilterMaxLength applies to both the inline input and the dialog's
     * text box.
     */
    private final int MAX_TOTAL = 150;

    MessageAdapter adapter;
    private LayoutInflater layoutInflater;
    private View viewLoading;
    private boolean moreExist = false;
    EditText sendMsg;
    Button sendBtn;
    PullToRefreshListView listView;

    long friendId;
    String frndName;
    String profileUrl;

    /**
     * Paging cursor: null asks for the newest page, otherwise it holds the getBefore value of the
     * last load. onRefresh pages back only while it is non-null.
     */
    Date beforeDate = null;

    BitmapDrawable loadingIcon;
    BitmapDrawable defaultIcon;
    /**
     * Friend's profile image once loaded; kept here so later FriendTag holders reuse it instead of
     * starting another load.
     */
    Drawable loadedIcon = null;

    /**
     * Set just before a pull-triggered refresh so that onSuccess prepends instead of appending;
     * cleared again after either result.
     */
    boolean isPullRefresh = false;
    private MessageApiCallback callback;

    LinearLayout progressbar;

    /**
     * Holder for the user's own rows; it needs nothing beyond the fields of CommonTag.
     */
    class MeTag extends CommonTag {
        MeTag(View v) {
            super(v);
        }
    }

    /**
     * Holder for the friend's rows, adding the friend's name and profile icon to the common
     * fields.
     */
    class FriendTag extends CommonTag {
        final TextView name;
        final ImageView icon;

        public FriendTag(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.pp_id_row_friendlist_profile);
            // While no icon is cached, each new friend row starts a load from profileUrl with the
            // loading and default drawables; when the image arrives it is cached in loadedIcon,
            // set on this row and the list is invalidated to redraw.
            if (loadedIcon == null) {
                icon.setBackgroundDrawable(new PPUrlImage(loadingIcon, defaultIcon, profileUrl).getIcon(new PPImageCallback() {

                    @Override
                    public void onImageLoaded(BitmapDrawable bitmapDrawable) {
                        loadedIcon = bitmapDrawable;
                        icon.setBackgroundDrawable(loadedIcon);
                        listView.invalidate();
                    }
                }));
            } else {
                icon.setBackgroundDrawable(loadedIcon);
            }
            name = (TextView) v.findViewById(R.id.pp_id_row_friendlist_name);
        }

        @Override
        void setBy(MessageItem msg) {
            super.setBy(msg);
            name.setText(msg.name);
        }
    }

    /**
     * Holder for day header rows; it looks up the same date view id that message rows use.
     */
    class DateTag {
        final TextView textView;

        DateTag(View v) {
            textView = (TextView) v.findViewById(R.id.pp_id_row_message_date);
        }
    }

    class CommonTag {
        final TextView from;
        final TextView message;
        final TextView date;

        CommonTag(View v) {
            date = (TextView) v.findViewById(R.id.pp_id_row_message_date);
            from = (TextView) v.findViewById(R.id.pp_id_row_message_by);
            message = (TextView) v.findViewById(R.id.pp_id_row_message_content);
        }

        /**
         * The sender line goes through the pp_from_ format string, and getTimeString turns the
         * stored date into a time of day because the type is BYME or BYFRIEND.
         */
        void setBy(MessageItem msg) {
            from.setText(String.format(getString(R.string.pp_from_), msg.from));
            message.setText(msg.message);
            date.setText(getTimeString(msg.type, msg.date.toString()));
        }
    }

    /**
     * Row model for the adapter. The single-argument constructor leaves name, from and message
     * null, so only DATE-aware code reads it; date holds text from Utility.getDateStr that
     * getTimeString parses later.
     */
    private static class MessageItem {
        final Type type;
        final CharSequence name;
        final CharSequence from;
        final CharSequence date;
        final CharSequence message;

        MessageItem(CharSequence date) {
            type = Type.DATE;
            name = null;
            from = null;
            this.date = date;
            message = null;
        }

        MessageItem(boolean byMe, CharSequence name, CharSequence message, CharSequence date, CharSequence from) {
            this.type = byMe ? Type.BYME : Type.BYFRIEND;
            this.name = name;
            this.from = from;
            this.date = date;
            this.message = message;
        }
    }

    /**
     * Renders DATE, BYME and BYFRIEND rows with three layouts, reusing a recycled view only when
     * its holder class matches the row type.
     */
    class MessageAdapter extends ArrayAdapter<MessageItem> {
        public MessageAdapter(Context context) {
            super(context, R.layout.pp_row_message_friend);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With moreExist true the first position is skipped by one; it starts false, so
            // position maps straight to the item.
            MessageItem msg = getItem(position - (moreExist ? 1 : 0));
            // A recycled view keeps its holder in its tag; when the holder matches the row type it
            // is refilled, otherwise control falls through and a fresh view is inflated, e.g. a
            // DateTag view offered for a BYME row is dropped.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof DateTag && msg.type == Type.DATE) {
                    DateTag dtag = (DateTag) tag;
                    dtag.textView.setText(getTimeString(msg.type, msg.date.toString()));
                    return convertView;
                } else if (tag instanceof FriendTag && msg.type == Type.BYFRIEND) {
                    FriendTag ftag = (FriendTag) tag;
                    ftag.setBy(msg);
                    return convertView;
                } else if (tag instanceof MeTag && msg.type == Type.BYME) {
                    MeTag mtag = (MeTag) tag;
                    mtag.setBy(msg);
                    return convertView;
                }
            }

            // Any type that is neither DATE nor BYME gets the friend layout.
            if (msg.type == Type.DATE) {
                convertView = layoutInflater.inflate(R.layout.pp_row_message_date, null);
                DateTag tag = new DateTag(convertView);
                tag.textView.setText(getTimeString(msg.type, msg.date.toString()));
                convertView.setTag(tag);
            } else if (msg.type == Type.BYME) {
                convertView = layoutInflater.inflate(R.layout.pp_row_message_me, null);
                MeTag tag = new MeTag(convertView);
                tag.setBy(msg);
                convertView.setTag(tag);
            } else {
                convertView = layoutInflater.inflate(R.layout.pp_row_message_friend, null);
                FriendTag tag = new FriendTag(convertView);
                tag.setBy(msg);
                convertView.setTag(tag);
            }
            return convertView;
        }
    }

    /**
     * Parses dateStr with the pp_yyyyMMddHHmmss pattern, then formats it with the date pattern for
     * DATE rows or the time pattern for message rows; a parse failure leaves the result as the
     * empty string.
     */
    private String getTimeString(Type type, String dateStr) {
        String result = "";
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat(getString(R.string.pp_yyyyMMddHHmmss));
            Date date = sdf.parse(dateStr);
            if (type == Type.DATE) {
                sdf = new SimpleDateFormat(getString(R.string.pp_dateFormat));
            } else {
                sdf = new SimpleDateFormat(getString(R.string.pp_timeFormat));
            }
            result = sdf.format(date);
        } catch (ParseException e) {
            // an unparseable date yields an empty string
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_message);
        // Keeps the soft keyboard hidden when the screen opens so the list is visible first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        callback = new MessageApiCallback();

        // Extras must be present and carry MEMBER_ID and MEMBER_NAME, as PPMessageMain puts them.
        friendId = getIntent().getExtras().getLong("MEMBER_ID");
        frndName = getIntent().getExtras().getString("MEMBER_NAME");
        layoutInflater = LayoutInflater.from(getApplicationContext());
        viewLoading = layoutInflater.inflate(R.layout.pp_row_message_loading, null);
        viewLoading.setTag(Integer.valueOf(1));

        adapter = new MessageAdapter(getApplicationContext());
        listView = (PullToRefreshListView) findViewById(R.id.pp_msg_listview);
        listView.setClickable(false);
        listView.setFocusable(false);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        progressbar = (LinearLayout) findViewById(R.style.pp_lb_footer_image);
        // A pull loads older messages only if the last load returned a cursor; otherwise it just
        // ends the refresh animation.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (beforeDate != null) {
                    startProgress();
                    isPullRefresh = true;
                    refresh();
                } else {
                    listView.onRefreshComplete();
                }

            }

        });

        sendMsg = (EditText) findViewById(R.id.pp_msg_input);
        setFilterMaxLength(sendMsg);
        // Enter on key-down sends the current text; returning false lets the EditText still handle
        // the key itself.
        sendMsg.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    sendMsg(sendMsg.getText().toString());
                }
                return false;
            }
        });

        // An optional ETC extra prefills a send dialog shown at once, whose OK sends with the
        // APP_ID extra through the two-argument sendMsg.
        String etcParam = getIntent().getExtras().getString("ETC");
        if (etcParam != null) {
            makeMsgSendDialog(this, etcParam, getIntent().getExtras().getLong("APP_ID")).show();
        }

        sendBtn = (Button) findViewById(R.id.pp_msg_input_button);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMsg(sendMsg.getText().toString());
            }
        });

        ImageButton exitBtn = (ImageButton) findViewById(R.id.pp_iv_btn_setting_bar_back);
        exitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.exitToGame(PPMessageList.this);
                onExit();
            }
        });

        // Both drawables are read by FriendTag when friend rows are built, which happens after the
        // refresh result arrives.
        loadingIcon = Utility.getBitmapDrawable(R.drawable.pp_loading_icon_small, getResources());
        defaultIcon = Utility.getBitmapDrawable(R.drawable.pp_user_icon_small, getResources());
        refresh();
    }

    /**
     * Starts an asynchronous fetch of the page at beforeDate; rows arrive later in
     * MessageApiCallback, so notifyDataSetChanged here only redraws what is already there.
     */
    private void refresh() {
        PPCore.getInstance().getMessage(callback, friendId, beforeDate);
        adapter.notifyDataSetChanged();
    }

    private void startProgress() {
        progressbar.setVisibility(View.VISIBLE);
    }

    private void stopProgress() {
        progressbar.setVisibility(View.GONE);
    }

    /**
     * Builds, without showing, a dialog with a multi-line, length-limited box prefilled with
     * etcParam; OK sends the edited text with sentAppId and Cancel only closes it.
     */
    public Dialog makeMsgSendDialog(Context context, final String etcParam, final long sentAppId) {
        AlertDialog diag = new AlertDialog.Builder(context).create();
        diag.setTitle(context.getString(R.string.pp_message));
        final EditText ed = new EditText(context);
        ed.append(etcParam);
        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ed.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ed.setMaxLines(MAX_LINE);
        ed.setLines(MAX_LINE);
        setFilterMaxLength(ed);
        ed.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    EditText edt = (EditText) v;
                    String str = edt.getText().toString();
                    String lines[] = str.split("\\n");
                    if (lines.length > (MAX_LINE - 1)) {
                    }
                }
                return false;
            }
        });
        diag.setView(ed);
        diag.setButton(context.getString(R.string.pp_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMsg(ed.getText().toString(), sentAppId);
            }
        });
        diag.setButton2(context.getString(R.string.pp_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        return diag;
    }

    /**
     * Sets RESULT_CODE_FINISH before the base exit handling so the calling activity receives it.
     */
    @Override
    public void onExit() {
        setResult(UIHelper.RESULT_CODE_FINISH);
        super.onExit();
    }

    /**
     * Blank or whitespace-only text, e.g. "   " which trims to "", shows the empty-send dialog and
     * makes no server call. A true result reloads the thread and empties the input; false stops
     * the progress bar and shows a failure dialog.
     */
    public void sendMsg(String msg) {
        if (msg.trim().equals("")) {
            showDialog(DIAG_EMPTY_SEND);
        } else {
            startProgress();
            PPCore.getInstance().sendMessage(new ApiCallbackAdapter<Boolean>() {

                @Override
                public void onSuccess(Boolean sent) {
                    if (sent) {
                        // Resetting the cursor makes refresh fetch the newest page, which includes
                        // the sent message, and clearing the adapter keeps the rows already shown
                        // from appearing twice. The progress bar stays until the reload's callback
                        // stops it.
                        beforeDate = null;
                        adapter.clear();
                        refresh();
                        sendMsg.setText("");
                    } else {
                        stopProgress();
                        UIHelper.showConfirmDiag(PPMessageList.this, getString(R.string.pp_failed_send_msg));
                    }
                }

            }, friendId, msg);
        }
    }

    /**
     * Same flow as sendMsg(String) but forwards appId to sendMessage; used by the dialog. On
     * success it empties the inline input, not the dialog's box.
     */
    public void sendMsg(String msg, long appId) {
        if (msg.trim().equals("")) {
            showDialog(DIAG_EMPTY_SEND);
        } else {
            startProgress();
            PPCore.getInstance().sendMessage(new ApiCallbackAdapter<Boolean>() {

                @Override
                public void onSuccess(Boolean sent) {
                    if (sent) {
                        beforeDate = null;
                        adapter.clear();
                        refresh();
                        sendMsg.setText("");
                    } else {
                        stopProgress();
                        UIHelper.showConfirmDiag(PPMessageList.this, getString(R.string.pp_failed_send_msg));
                    }
                }

            }, friendId, msg, appId);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIAG_EMPTY_SEND:
                return UIHelper.makeConfirmDiag(this, getString(R.string.pp_empty_send_msg), false,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendMsg.setText("");
                    }
                }, R.string.pp_ok);
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Replaces any existing filters with one LengthFilter of MAX_TOTAL, so typed or pasted text
     * past 150 characters is cut off.
     */
    public void setFilterMaxLength(EditText tv) {
        tv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TOTAL) });
    }

    @Override
    protected void reloadData() {

    }

    class LoadingTag {

    }

    /**
     * Receives every getMessage result, whether from the first load, a pull refresh or the reload
     * after a send.
     */
    class MessageApiCallback extends ApiCallbackAdapter<Messages> {

        @Override
        public void onError(Throwable e) {
            // A failed pull prepends nothing, so the next load is a normal one again.
            isPullRefresh = false;
            stopProgress();
            UIHelper.showConfirmDiag(PPMessageList.this, getString(R.string.pp_failed_receive_msg));
            // Ends the pull animation whether or not a pull started this load.
            listView.onRefreshComplete();
        }

        @Override
        public void onSuccess(Messages messages) {
            // Stores the image URL before rows are built so that new FriendTag holders load from
            // it.
            profileUrl = messages.getFriendProfileImgUrl();
            MessageAdapter temp = new MessageAdapter(getApplicationContext());
            // For a pull, the rows are first built in a scratch adapter and then inserted at 0
            // from last to first, so they sit above the old rows in their own order; e.g. temp
            // D1,m1,m2 inserts m2, then m1, then D1, giving D1,m1,m2 followed by the old rows.
            if (isPullRefresh) {
                for (DailyMessages dailyMessages : messages.getMessages()) {
                    temp.add(new MessageItem(Utility.getDateStr(dailyMessages.getDate())));
                    for (Message msg : dailyMessages.getList()) {
                        temp.add(new MessageItem(!msg.isReceive(), frndName, msg.getMessageContent(), Utility
                                .getDateStr(msg.getCrtDt()), msg.getAppTitle()));
                    }
                }
                for (int i = temp.getCount() - 1; i >= 0; i--) {
                    adapter.insert(temp.getItem(i), 0);
                }
                // Moves the list to position 1, near the top where the older rows were just added.
                listView.setSelection(1);
                isPullRefresh = false;
            } else {
                for (DailyMessages dailyMessages : messages.getMessages()) {
                    adapter.add(new MessageItem(Utility.getDateStr(dailyMessages.getDate())));
                    for (Message msg : dailyMessages.getList()) {
                        adapter.add(new MessageItem(!msg.isReceive(), frndName, msg.getMessageContent(), Utility
                                .getDateStr(msg.getCrtDt()), msg.getAppTitle()));
                    }
                }
                // Normal loads append, then move to the last position, which is the newest
                // message.
                listView.setSelection(adapter.getCount());
            }
            // Keeps the next cursor for the following pull; a null value makes onRefresh stop
            // paging. It is also handed to onRefreshComplete.
            beforeDate = messages.getBefore();
            listView.onRefreshComplete(beforeDate);
            stopProgress();
        }
    }
}
