package com.brareno.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPLabelLinkAdapter;
import com.brareno.ui.widget.PPLabelValueAdapter;
import com.brareno.ui.widget.PPLabelValueItem;
import com.brareno.ui.widget.PPStatusButtonAdapter;
import com.brareno.ui.widget.PPStatusButtonItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.concurrent.atomic.AtomicBoolean;

public class PPMemberSetting extends PPTitleActivity {

    /**
     * Managed dialog ids, passed to showDialog and mapped to dialogs in onCreateDialog.
     */
    final int DIAG_LOGOUT_CONFIRM = 931;
    final int DIAG_LOGOUT_ERROR = 932;
    final int DIAG_LOGOUT_PROGRESS = 933;
    final int DIAG_ERROR_WEIBO = 934;
    final int DIAG_ERROR_KAIXIN = 935;
    /**
     * Request code for the SNS login activity; onActivityResult matches it to clear
     * isSnsProcessing and to pick SNS-specific error dialogs.
     */
    private final int snsLoginReqCode = 1123403;
    /**
     * Codes sent to updateFriendAccept and stored on the login member; a checked box means AUTO
     * and an unchecked box means MANUAL.
     */
    final String friendAcceptCd_MANUAL = "MANUAL";
    final String friendAcceptCd_AUTO = "AUTO";
    /**
     * Claimed with getAndSet in onBtnClicked, so later SNS button presses are ignored until the
     * disconnect callback or the SNS login result clears it.
     */
    AtomicBoolean isSnsProcessing = new AtomicBoolean(false);
    /**
     * Shared by the friend-accept update and the SNS disconnect; each onPrepare replaces the
     * reference, and the matching callback dismisses whichever dialog it holds at that point.
     */
    private ProgressDialog pDialog;
    // set before a programmatic checkbox change so the listener skips the server update once
    private boolean ignoreNextCheckChange = false;

    /**
     * The message embeds the login member's email. A managed dialog is created once and reused
     * until removed, so the text keeps the email from its first showing. Only the positive button
     * starts processLogout; any other button just closes the dialog.
     */
    private Dialog createLogoutDialog() {
        DialogInterface.OnClickListener diagClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        processLogout();
                        break;
                    default:
                        break;
                }
            }
        };

        return UIHelper.makeConfirmDiag(this,
                getString(R.string.pp_string_member_setting_logout_desc, PPCore.getInstance().getLoginMember().getEmail()), true, diagClickListener,
                R.string.pp_string_logout);
    }

    /**
     * Success and error both build the same four sections. On error they use whatever the login
     * member already holds, and the server error dialog appears after the splash is stopped.
     */
    private void getMyMemberInfo() {
        PPCore.getInstance().getMember(new ApiCallbackAdapter<MemberInfo>() {
            @Override
            public void onError(Throwable e) {

                setMyInfo();
                settingSns();
                setFriendSetting();
                setLogout();

                stopLoadingSplash();
                UIHelper.showConfirmDiag(PPMemberSetting.this, getString(R.string.pp_string_common_server_error_desc));
            }

            @Override
            public void onPrepare() {
                showLoadingSplash();
            }

            @Override
            public void onSuccess(MemberInfo memberInfo) {
                // Only feeling, friend accept code and nickname are copied. The section builders
                // below read the login member, so these copies must come first.
                Member loginMember = PPCore.getInstance().getLoginMember();
                loginMember.setFeeling(memberInfo.getFeeling());
                loginMember.setFriendAcceptCd(memberInfo.getFriendAcceptCd());
                loginMember.setNickname(memberInfo.getNickname());

                setMyInfo();
                settingSns();
                setFriendSetting();
                setLogout();

                stopLoadingSplash();
            }
        }, 0L);
    }

    /**
     * Builds the sections that use no member data, so they need no server response.
     */
    private void initDataWithoutUpdate() {
        setEula();
        setCopyright();
    }

    private void setCopyright() {
        TextView copyright = (TextView) findViewById(R.id.legal_text);
        String copyrightTxt = getString(R.string.pp_string_common_copyright);
        // the part between the two '!' markers is shown highlighted
        int begin = copyrightTxt.indexOf("!");
        // The -1 accounts for the first marker's removal shifting later characters left by one.
        // Example: "A !BC! D" gives begin 2 and lastIndexOf 5, so end is 4; after the markers are
        // removed the text is "A BC D", and the span 2..4 covers "BC". The text must hold exactly
        // two markers.
        int end = copyrightTxt.lastIndexOf("!") - 1;
        copyrightTxt = copyrightTxt.replace("!", "");
        SpannableStringBuilder ssb = new SpannableStringBuilder(copyrightTxt);

        // Text inserted at either edge of the range is not coloured.
        ssb.setSpan(new ForegroundColorSpan(Color.WHITE), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyright.setText(ssb);
    }

    private void setEula() {
        // The eula and iop links are always added; the youth protection link is added only for a
        // Korean locale. A click passes the item at that position to UIHelper.showEula.
        RoundedRectListView eulalist = (RoundedRectListView) findViewById(R.id.eula_list);
        final PPLabelLinkAdapter<EulaLinkItem> labelAdapter = new PPLabelLinkAdapter<EulaLinkItem>(getApplicationContext());
        eulalist.setAdapter(labelAdapter);
        labelAdapter.setListViewHeightAutoChange(eulalist);
        labelAdapter.add(new EulaLinkItem(R.string.pp_string_common_eula_title,
                R.string.pp_url_eula));
        labelAdapter.add(new EulaLinkItem(R.string.pp_string_common_iop_title,
                R.string.pp_url_iop));
        if (Utility.isKoreanLocale()) {
            labelAdapter.add(new EulaLinkItem(R.string.pp_string_common_youth_protect_title,
                    R.string.pp_url_youth_protect));
        }
        labelAdapter.notifyDataSetChanged();

        eulalist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EulaLinkItem item = labelAdapter.getItem(position);
                UIHelper.showEula(PPMemberSetting.this, item);
            }
        });
    }

    /**
     * The listener is registered before the default value is applied, so the ignore flag can
     * absorb that first programmatic change. Each user toggle sends the matching code, and the
     * login member is updated only after the server confirms it.
     */
    private void setFriendSetting() {
        CheckBox checkView = (CheckBox) findViewById(R.id.checkAutoFriend);
        checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (ignoreNextCheckChange) {
                    ignoreNextCheckChange = false;
                } else {
                    // The box stays disabled until a callback runs, so a second toggle cannot
                    // start an overlapping request.
                    buttonView.setEnabled(false);
                    final String newAcceptCd = isChecked ? friendAcceptCd_AUTO : friendAcceptCd_MANUAL;
                    PPCore.getInstance().updateFriendAccept(new ApiCallbackAdapter<Boolean>() {
                        @Override
                        public void onPrepare() {
                            pDialog = ProgressDialog.show(PPMemberSetting.this, "", getString(R.string.pp_string_member_setting_waiting_response));
                            super.onPrepare();
                        }

                        @Override
                        public void onSuccess(Boolean successInfo) {
                            buttonView.setEnabled(true);
                            pDialog.dismiss();
                            // The new code is stored only after success, so the login member never
                            // holds a value the server rejected.
                            PPCore.getInstance().getLoginMember().setFriendAcceptCd(newAcceptCd);
                        }

                        @Override
                        public void onError(Throwable t) {
                            pDialog.dismiss();
                            // setChecked fires the listener synchronously, so the flag must be set
                            // first. Otherwise reverting the box would send the rejected value
                            // back to the server.
                            ignoreNextCheckChange = true;
                            buttonView.setEnabled(true);
                            buttonView.setChecked(!isChecked);
                            UIHelper.showConfirmDiag(PPMemberSetting.this, getString(R.string.pp_string_common_server_error_desc));
                        }
                    }, isChecked ? friendAcceptCd_AUTO : friendAcceptCd_MANUAL);
                }
            }
        });

        // default setting
        if (PPCore.getInstance().getLoginMember().getFriendAcceptCd().equals(friendAcceptCd_AUTO)) {
            // The flag is set first so that restoring the stored AUTO value does not trigger an
            // update request. A box already checked (a rebuilt screen) fires no listener to consume
            // it, so the flag is set only when the box changes.
            ignoreNextCheckChange = !checkView.isChecked();
            checkView.setChecked(true);
        }
    }

    private void setLogout() {
        Button btn = (Button) findViewById(R.id.logoutButton);
        // Logout is hidden entirely for the configuration that Util.isTabSonic reports; otherwise
        // the button opens the confirmation dialog.
        if (Util.isTabSonic(PPCore.getInstance().getConfig().targetServer, PPCore.getInstance().getConfig().appId)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DIAG_LOGOUT_CONFIRM);
                }
            });
        }
    }

    /**
     * Each row carries a request code that identifies the field. A click opens
     * PPMemberSettingInput with that code and the row's value as extras, and uses the same code as
     * the request code. For the password row, the value passed is the mask, not a real password.
     */
    private void setMyInfo() {
        RoundedRectListView listView = (RoundedRectListView) findViewById(R.id.my_info_list);

        final PPLabelValueAdapter<MemberEditItem> memberAdapter = new PPLabelValueAdapter<MemberEditItem>(getApplicationContext());
        Member member = PPCore.getInstance().getLoginMember();
        listView.setAdapter(memberAdapter);
        memberAdapter.setListViewHeightAutoChange(listView);
        memberAdapter.add(new MemberEditItem(getResources().getString(R.string.pp_string_common_email), member.getEmail(), UIHelper.REQ_CODE_MEMBER_SET_EMAIL));
        memberAdapter.add(new MemberEditItem(getResources().getString(R.string.pp_string_common_nickname), member.getNickname(),
                UIHelper.REQ_CODE_MEMBER_SET_NICK));
        memberAdapter.add(new MemberEditItem(getResources().getString(R.string.pp_string_common_password),
                "*********", UIHelper.REQ_CODE_MEMBER_SET_PASSWORD));
        memberAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PPMemberSetting.this, PPMemberSettingInput.class);
                MemberEditItem item = memberAdapter.getItem(position);
                intent.putExtra("ATTR_CODE", item.reqKey);
                intent.putExtra("ATTR_VALUE", item.value);
                startActivityForResult(intent, item.reqKey);
            }
        });
    }

    /**
     * The WEIBO and KAIXIN pair is listed when isUsingChineseSNS is true, and FB and TWT
     * otherwise. Each item's connected state is read from isSnsConnected when the list is built,
     * and button presses go to SnSEditItemAdapter.
     */
    private void settingSns() {
        RoundedRectListView settingList = (RoundedRectListView) findViewById(R.id.setting_list);
        final String loginStr = getString(R.string.pp_string_login);
        final String logoutStr = getString(R.string.pp_string_logout);

        final PPStatusButtonAdapter<SnsEditItem> listAdapter = new SnSEditItemAdapter(getApplicationContext());
        settingList.setAdapter(listAdapter);
        listAdapter.setListViewHeightAutoChange(settingList);
        if (PPCore.getInstance().isUsingChineseSNS()) {
            SnsEditItem ksItem = new SnsEditItem(getString(R.string.pp_string_add_friends_ks), PPCore.getInstance()
                    .isSnsConnected(SnsService.WEIBO), loginStr, logoutStr, SnsService.WEIBO);
            SnsEditItem kxItem = new SnsEditItem(getString(R.string.pp_string_add_friends_kx), PPCore.getInstance()
                    .isSnsConnected(SnsService.KAIXIN), loginStr, logoutStr, SnsService.KAIXIN);
            listAdapter.add(ksItem);
            listAdapter.add(kxItem);
        } else {
            SnsEditItem fbItem = new SnsEditItem(getString(R.string.pp_string_add_friends_fb), PPCore.getInstance().isSnsConnected(SnsService.FB),
                    loginStr, logoutStr, SnsService.FB);
            SnsEditItem twtItem = new SnsEditItem(getString(R.string.pp_string_add_friends_twt), PPCore.getInstance()
                    .isSnsConnected(SnsService.TWT), loginStr, logoutStr, SnsService.TWT);

            listAdapter.add(fbItem);
            listAdapter.add(twtItem);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    int getContentId() {
        return R.layout.pp_member_setting;
    }

    @Override
    void init() {
        setTitle(getString(R.string.pp_string_profile_setting));
        reloadData();
        initDataWithoutUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == snsLoginReqCode) {
            isSnsProcessing.set(false);
        }

        if (resultCode == RESULT_OK) {
            init();
        } else if (requestCode == snsLoginReqCode && data != null) {
            Bundle extras = data.getExtras();
            SnsService type = (SnsService) extras.getSerializable("SNS");

            if (type == SnsService.KAIXIN) {
                showDialog(DIAG_ERROR_KAIXIN);
            } else if (type == SnsService.WEIBO) {
                showDialog(DIAG_ERROR_WEIBO);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each known id maps to its own dialog, and any other id is passed to the superclass. The
        // activity caches each created dialog for later showDialog calls.
        return id == DIAG_LOGOUT_CONFIRM ? createLogoutDialog()
                : id == DIAG_LOGOUT_ERROR ? UIHelper.makeConfirmDiag(this, getString(R.string.pp_string_member_setting_logout_error)) :
                id == DIAG_LOGOUT_PROGRESS ? UIHelper.getLoadingDiag(this, R.string.pp_string_member_setting_logout_progress) :
                        id == DIAG_ERROR_WEIBO ? UIHelper.makeConfirmDiag(this, getString(R.string.pp_string_member_setting_ks_error)) :
                                id == DIAG_ERROR_KAIXIN ? UIHelper.makeConfirmDiag(this, getString(R.string.pp_string_member_setting_kx_error)) :
                                        super.onCreateDialog(id);
    }

    @Override
    protected void reloadData() {
        // With no login, the screen goes to the error path with a token-expired exception instead
        // of fetching member data.
        if (PPImpl.getInstance().isLogin()) {
            getMyMemberInfo();
        } else {
            gotoError(new TokenExpiredException(null));
        }
    }

    /**
     * The progress dialog is shown before the logout request starts. On success, removeDialog
     * drops the cached progress dialog and the app exits to the game.
     */
    private void processLogout() {
        showDialog(DIAG_LOGOUT_PROGRESS);
        PPCore.getInstance().logout(new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onError(Throwable e) {
                try {
                    // dismissDialog throws if no dialog was shown for the id. The catch makes sure
                    // the logout error dialog is still shown.
                    dismissDialog(DIAG_LOGOUT_PROGRESS);
                } catch (Throwable t) {
                    if (PPCore.isLoggable(LogLevel.WARN)) {
                        Log.w("pplus", "progress diag dismiss failed in PPMemberSetting", t);
                    }
                }

                showDialog(DIAG_LOGOUT_ERROR);
            }

            @Override
            public void onSuccess(Boolean successInfo) {
                removeDialog(DIAG_LOGOUT_PROGRESS);
                UIHelper.exitToGame(PPMemberSetting.this);
            }
        });
    }

    /**
     * One editable profile row. reqKey identifies the field and also serves as the request code
     * for the edit activity.
     */
    class MemberEditItem implements PPLabelValueItem {
        String label;
        String value;
        int reqKey;

        public MemberEditItem(String label, String value, int reqKey) {
            this.label = label;
            this.value = value;
            this.reqKey = reqKey;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * loggedIn is changed in place after a disconnect, so the button text and selected state
     * follow it. Example: a connected service shows the logout text and reports isSelected false;
     * an unconnected one shows the login text and reports true.
     */
    class SnsEditItem implements PPStatusButtonItem {
        String svcName;
        boolean loggedIn;
        String loginStr;
        String logoutStr;
        SnsService svc;

        public SnsEditItem(String name, boolean isLoggedin, String login, String logout, SnsService svc) {
            this.svcName = name;
            this.loggedIn = isLoggedin;
            this.loginStr = login;
            this.logoutStr = logout;
            this.svc = svc;
        }

        @Override
        public String getButtonText() {
            return loggedIn ? logoutStr : loginStr;
        }

        @Override
        public String getTitle() {
            return svcName;
        }

        @Override
        public boolean isSelected() {
            return !loggedIn;
        }
    }

    /**
     * Handles SNS button presses. A connected service is disconnected through the server; an
     * unconnected one opens the SNS login activity.
     */
    private final class SnSEditItemAdapter extends PPStatusButtonAdapter<SnsEditItem> {

        private SnSEditItemAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBtnClicked(final SnsEditItem item) {
            // getAndSet returns the previous value, so only the press that finds the flag false
            // goes ahead. In the login branch the flag stays set until onActivityResult receives
            // snsLoginReqCode.
            if (!isSnsProcessing.getAndSet(true)) {
                if (item.loggedIn) {
                    PPCore.getInstance().unregisterSnsToken(new ApiCallbackAdapter<Boolean>() {
                        @Override
                        public void onPrepare() {
                            pDialog = ProgressDialog.show(PPMemberSetting.this, "", getString(R.string.pp_string_member_setting_logout_progress));
                            super.onPrepare();
                        }

                        @Override
                        public void onSuccess(Boolean successInfo) {
                            isSnsProcessing.set(false);
                            // Only this item's state is flipped and the list redrawn; member data
                            // is not fetched again.
                            item.loggedIn = false;
                            SnSEditItemAdapter.this.notifyDataSetChanged();
                            pDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable t) {
                            isSnsProcessing.set(false);
                            pDialog.dismiss();
                            UIHelper.showConfirmDiag(PPMemberSetting.this, getString(R.string.pp_string_member_setting_unregister_sns_error));
                        }
                    }, item.svc);
                } else {
                    SnsLoginHelper.openSnsLogin(PPMemberSetting.this, item.svc, snsLoginReqCode);
                }
            }
        }
    }
}
