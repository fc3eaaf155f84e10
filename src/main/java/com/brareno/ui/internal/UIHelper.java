/*
 * Static helper shared by the UI screens: it starts the dashboard, login, sign-up, friend-finder,
 * SNS-post, picker and browser activities using the request codes and bundle keys defined here,
 * builds confirm, progress and action-sheet dialogs, and turns picker results into
 * ImageLibraryItem objects. The image flow is split in two: openCamera, openImageLibrary or
 * openEmoticon starts a picker with one of the three image request codes, and the caller's
 * onActivityResult passes that same code and the result intent to onReturnImageGet. Process-wide
 * static state lives here too: the cached screen orientation, the registered BrareNoMain, the
 * SDK-version display flag and the corner radii for loading rows. getScreenOrientation computes
 * the orientation once and keeps it until resetScreenOrientation runs, which openDashboard and
 * openSignUp do before starting their activities.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPDelegate.UIType;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPChooseEmoticon;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.activity.PPFindPPFriend;
import com.brareno.ui.activity.PPFindSnsFriend;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.PPWhiteLabelSupportingActivity;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.activity.BrareNoMain.TabId;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.dialog.login.MemberMergeController;
import com.brareno.ui.dialog.login.MembershipProcessController.LoginFlow;
import com.brareno.ui.widget.PPCommonButtonItem;
import com.brareno.ui.widget.PPPlayerInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

/**
 * Every field and method is static, so values such as ppMain, screenOrientation and the
 * corner-radius cache are shared by all activities in the process.
 */
public class UIHelper {
    /**
     * Request codes handed to startActivityForResult; callers compare the requestCode they get
     * back in onActivityResult against these. A few share a value with a RESULT_CODE_* constant,
     * so a check must read the right parameter, requestCode or resultCode.
     */
    public final static int REQ_CODE_MEMBER_SET_EMAIL = 1123200;
    public final static int REQ_CODE_MEMBER_SET_PASSWORD = 1123202;
    public final static int REQ_CODE_MEMBER_SET_NICK = 1123204;
    public final static int REQ_CODE_SHOW_PAYMENT_INPUT = 1124001;
    public final static int REQ_CODE_FRIEND_INFO = 1124002;
    public final static int REQ_CODE_ANONY_MERGE_PAYMENT = 1123927;
    public final static int REQ_CODE_ANONY_MERGE_REQUEST_FRND = 1123928;
    public final static int REQ_CODE_ANONY_MERGE_FIND_FRND = 1123922;
    public final static int REQ_CODE_ANONY_MERGE_CHG_PROFILE = 1123923;
    /**
     * openAnonymousMerge adds the dashboard tab extra only when it is opened with this code.
     */
    final public static int REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD = 1123924;
    public final static int REQ_CODE_ANONY_MERGE_ACHV_COMPARE = 1123925;
    /**
     * isImageGetRequest accepts exactly these three codes, and onReturnImageGet picks its decoding
     * branch by them.
     */
    public final static int REQ_CODE_GET_IMG_CAM = 1123125;
    public final static int REQ_CODE_GET_IMG_LIBRARY = 1123123;
    public final static int REQ_CODE_GET_IMG_EMOTICON = 1123131;
    public final static int REQ_CODE_GET_DISTRICT_CODE = 1123304;
    public final static int REQ_CODE_SEND_MAIL = 1123501;
    public final static int REQ_CODE_SHOW_ERROR = 1123888;
    public final static int REQ_CODE_SHOW_ANONYMOUS_MERGE = 1123899;
    public final static int REQ_CODE_SNS_LOGIN_FOR_POST = 1123401;
    public final static int REQ_CODE_SNS_LOGIN_FOR_FRIENDS = 1123403;

    /**
     * Used by openPPFriend, openSnsFriend and openSnsPost whenever they start a screen for a
     * result.
     */
    public final static int REQ_CODE_NORM = 1123777;


    /**
     * Action codes sit in their own 1122xxx range, apart from the 1123xxx and 1124xxx request
     * codes.
     */
    public final static int REQ_ACTION_NOTHING = 1122000;
    public final static int REQ_ACTION_DASHBOARD = 1122001;
    public final static int REQ_ACTION_ACHIEVEMENT = 1122002;
    public final static int REQ_ACTION_LEADERBOARD = 1122003;
    public final static int REQ_ACTION_LEADERBOARD_DIRECT = 1122004;

    public final static int LEADERBOARD_LIMIT = 1000;

    public static final String BROADCAST_BADGE_UPDATE = "com.brareno.bc.badge.update";

    public final static int RESULT_CODE_UPDATE = 1123888;
    /**
     * exitToGame sets this as the result of the activity it closes, so an activity that started it
     * for a result receives this code.
     */
    public final static int RESULT_CODE_FINISH = 1123899;
    public final static int RESULT_CODE_MOP_CHANGE_MOBILI = 1123898;
    public final static int RESULT_CODE_YEEPAY_RESULT_DELAY = 303;
    /**
     * makeConfirmDiag gives this id to the message TextView, so code holding the dialog can find
     * that view by id and change its text.
     */
    public final static int CONFIRM_DIAG_MSG_ID = 888;


    /**
     * Extra names put on the intents built here; a target activity reads its values back under the
     * same key. BUNDLE_KEY_ETC carries different types by screen: the openFrom int in
     * openAnonymousMerge and the post content in openSnsPost.
     */
    public final static String BUNDLE_KEY_WHITELABEL = "WHITELABEL";
    public final static String BUNDLE_KEY_WHITELABEL_TOP = "WHITELABEL_TOP";
    public final static String BUNDLE_KEY_IS_FRIEND_REQUESTED = "IS_FRIEND_REQUESTED";
    public final static String BUNDLE_KEY_IS_FRIEND = "IS_FRIEND";
    public final static String BUNDLE_KEY_APP_ID = "APP_ID";
    public final static String BUNDLE_KEY_MEMBER_ID = "MEMBER_ID";
    public final static String BUNDLE_KEY_MEMBER_NAME = "MEMBER_NAME";
    public final static String BUNDLE_KEY_PAYMENT_REQUEST_INFO = "PAYMENT_REQUEST_INFO";
    public final static String BUNDLE_KEY_APP_TITLE = "APP_TITLE";
    public final static String BUNDLE_KEY_DONE_REQUEST_FRIEND = "DONE_REQUEST_FRIEND";
    public final static String BUNDLE_KEY_COUNTY = "county";
    public final static String BUNDLE_KEY_COUNTY_SELECTED_SRL = "county_srl";
    public final static String BUNDLE_KEY_ERROR_TYPE = "ERROR_TYPE";
    public final static String BUNDLE_KEY_ETC = "ETC";
    public final static String BUNDLE_KEY_LIST_POSITION = "LIST_POSITION";
    public final static String BUNDLE_KEY_SNS_TYPE = "SNS";
    public final static String BUNDLE_KEY_UI_TYPE = "UI_TYPE";
    public final static String BUNDLE_KEY_REQUEST_FRIEND = "REQUEST_FRIEND";
    public final static String BUNDLE_KEY_IMG_URL = "IMG_URL";
    public final static String BUNDLE_KEY_APPBANNER_IDX = "APPBANNER_IDX";
    public final static String BUNDLE_KEY_SNS_CALLBACK = "SNS_LOGIN_CB";
    public final static String BUNDLE_KEY_PAYMENT_TO_MEMBER_ID = "TO_MEMBER_ID";
    /**
     * openDashboard and openAnonymousMerge both put a TabId under this key.
     */
    public final static String BUNDLE_KEY_DASHBOARD_TABID = "DASHBOARD_TAPID";
    public final static String BUNDLE_KEY_BOARD = "BOARD";
    public final static String BUNDLE_KEY_BOARD_SRL = "BOARD_SRL";
    public final static String BUNDLE_KEY_PAYMENT_PRODUCT_ID = "PRODUCT_ID";
    public final static String BUNDLE_KEY_PAYMENT_PRODUCT_TYPE = "PRODUCT_TYPE";
    public final static String BUNDLE_KEY_PAYMENT_GAMEAUTH = "GAMEAUTH";
    public final static String BUNDLE_KEY_MEMBER_EMAIL = "EMAIL";
    public final static String BUNDLE_KEY_MEMBER_ATTR_CODE = "ATTR_CODE";
    public final static String BUNDLE_KEY_MEMBER_ATTR_VALUE = "ATTR_VALUE";

    /**
     * In a regular expression a bare pipe means alternation, so the backslash makes it match a
     * literal pipe; for example "a|b".split(CHAR_SEPARATER) gives "a" and "b".
     */
    public final static String CHAR_SEPARATER = "\\|";

    /**
     * Set by registerPPMain and cleared by unregisterPPMain; exitToGame finishes it when it is
     * non-null.
     */
    public static BrareNoMain ppMain = null;

    /**
     * getScreenOrientation fills this cache and resetScreenOrientation puts it back to 0. The
     * codes match Configuration.ORIENTATION_PORTRAIT (1), ORIENTATION_LANDSCAPE (2) and
     * ORIENTATION_SQUARE (3).
     */
    private static int screenOrientation = 0;// 0: not init, 1:portrait,
    // 2:landscape, 3:square
    final public static int DIAG_PROFILE = 0x1;
    final public static int DIAG_FIND_FRIEND = 0x2;
    final public static int DIAG_POST_SNS = 0x3;
    final public static int DIAG_FEELING = 0x4;

    public static int mopSsnErrorCnt = 0;

    /**
     * Stays null until getDisplaySDKVersion first runs; displaySDKVersion runs that getter first.
     */
    public static AtomicBoolean DISPLAYSDKVERSION = null;

    /**
     * A null dialog is ignored, and any exception thrown by dismiss is logged as a warning and
     * never rethrown.
     */
    public static void dismissDialogSafely(Dialog dialog) {
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception ex) {
            Log.w("pplus_ui", "dismiss diag failed", ex);
        }
    }

    /**
     * Once set here, the value holds for the rest of the process: later getDisplaySDKVersion calls
     * find the field non-null and return this value instead of the default based on the target
     * server.
     */
    public static void displaySDKVersion(boolean display) {
        getDisplaySDKVersion();
        DISPLAYSDKVERSION.set(display);
    }

    /**
     * Locks the activity to the given Configuration orientation. Any other value, such as square
     * or undefined, leaves the requested orientation unchanged.
     */
    public static void doRotateScreen(final Activity activity,
                                      int screenOrientation) {
        switch (screenOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Reverse landscape exists only from API 9, so older devices always get plain
                // landscape.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    // getOrientation returns the display rotation as a Surface.ROTATION_* value.
                    // For example, a device currently at ROTATION_270 is locked to
                    // SCREEN_ORIENTATION_REVERSE_LANDSCAPE, so it keeps the side it is on instead
                    // of turning 180 degrees.
                    int rotation = wm.getDefaultDisplay().getOrientation();
                    if (rotation == android.view.Surface.ROTATION_270) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Closes the calling activity and also the registered dashboard activity, then tells the
     * delegate that the dashboard has disappeared.
     */
    public static void exitToGame(Activity activity) {
        activity.setResult(RESULT_CODE_FINISH);
        activity.finish();

        if (ppMain != null) {
            if (PPCore.isLoggable(LogLevel.DEBUG))
                Log.d("pplus", "task id(ppMain):" + ppMain.getTaskId());
            ppMain.finish();
        }

        // The delegate is notified only after both finish calls have been made.
        PPImpl.getInstance().getDelegate()
                .onBrareNoDisappear(UIType.DASHBOARD);
    }

    /**
     * Builds, without showing, an action sheet for choosing where to find friends; the caller must
     * call show(). Row 0 always opens the in-app friend search. Row 1 maps to WEIBO or FB, and any
     * other row to KAIXIN or TWT, depending on isUsingChineseSNS.
     */
    public static AlertDialog findFriend(final Activity act,
                                         final SnsLoginListener listener) {

        int itemsId;
        OnClickListener itemListener;
        // Only the item list and its index mapping depend on this mode; the sheet title is the
        // same in both.
        if (PPCore.getInstance().isUsingChineseSNS()) {
            itemsId = R.string.pp_alipay_install_title;
            itemListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // The sheet is dismissed before navigating, so it does not stay over the next
                    // screen.
                    di.dismiss();

                    SnsService sns = null;
                    switch (which) {
                        case 0:// pp
                            UIHelper.openPPFriend(act, listener);
                            return;
                        case 1:// weibo
                            sns = SnsService.WEIBO;
                            break;
                        default:// kaixin
                            sns = SnsService.KAIXIN;
                            break;
                    }
                    // When the chosen service is not connected, the SNS login opens instead and
                    // the listener is not called; its result comes back to act with
                    // REQ_CODE_SNS_LOGIN_FOR_FRIENDS. For example, row 1 with FB disconnected
                    // calls openSnsLogin(act, FB, 1123403).
                    if (sns != null
                            && !PPCore.getInstance().isSnsConnected(sns))
                        SnsLoginHelper.openSnsLogin(act, sns,
                                UIHelper.REQ_CODE_SNS_LOGIN_FOR_FRIENDS);
                    else
                        UIHelper.openSnsFriend(act, sns, listener);
                }
            };
        } else {
            itemsId = R.string.pp_china_tenpay;
            itemListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();

                    SnsService sns = null;
                    switch (which) {
                        case 0:// pp
                            UIHelper.openPPFriend(act, listener);
                            return;
                        case 1:// fb
                            sns = SnsService.FB;
                            break;
                        default:// tw
                            sns = SnsService.TWT;
                            break;
                    }

                    // Same rule as the other branch: log in first when the service is not
                    // connected, otherwise go straight to the SNS friend screen.
                    if (sns != null
                            && !PPCore.getInstance().isSnsConnected(sns))
                        SnsLoginHelper.openSnsLogin(act, sns,
                                UIHelper.REQ_CODE_SNS_LOGIN_FOR_FRIENDS);
                    else
                        UIHelper.openSnsFriend(act, sns, listener);
                }
            };
        }

        return UIHelper.makeActionSheet(act,
                2130968689, itemsId, itemListener);
    }

    /**
     * Compares the current display width and height: 480x800 gives PORTRAIT, 800x480 gives
     * LANDSCAPE and equal sides give SQUARE. The result follows the current rotation, not the
     * device's natural orientation.
     */
    public static int getDeviceOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE
                : (display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * On the first call the flag is created as true when the configured targetServer is QA and
     * false otherwise. Later calls return the stored value, including any value set through
     * displaySDKVersion.
     */
    public static boolean getDisplaySDKVersion() {
        if (DISPLAYSDKVERSION == null)
            if (PPCore.getInstance().getConfig().targetServer == PPConfig.ApiServer.QA)
                DISPLAYSDKVERSION = new AtomicBoolean(true);
            else
                DISPLAYSDKVERSION = new AtomicBoolean(false);
        return DISPLAYSDKVERSION.get();
    }

    /**
     * 광고 배너의 keywords로 매칭되는 idx값 리턴. 매칭되는 배너가 2개이상일경우 randomly 리턴. 매칭안되면 -1 을 리턴..
     **/
    public static int getKeywordBannerIdx(String packageName) {

        List<Integer> matchedBanners = new ArrayList<Integer>();

        List<AppBanner> bannerList = PPCore.getInstance()
                .getPromotionBannerList();
        // No banner list at all is treated like no match.
        if (bannerList == null) {
            return -1;
        }

        for (int i = 0; i < bannerList.size(); i++) {

            List<String> list = bannerList.get(i).getKeywords();
            // Banners with no keyword list can never be chosen.
            if (list == null) {
                continue;
            }
            for (String keyword : list) {
                if (packageName.equals(keyword)) {
                    matchedBanners.add(i);
                    break;
                }
            }
        }

        int size = matchedBanners.size();
        if (size == 0) {
            return -1;
        } else {
            if (size == 1) {
                return matchedBanners.get(0);
            } else {
                // Math.random is in [0,1), so the product truncates to 0..size-1 with equal odds;
                // with 3 matches and 0.7, 2.1 becomes index 2.
                int index = (int) (Math.random() * size);
                return matchedBanners.get(index);
            }
        }
    }

    /**
     * Same dialog as the three-argument version, but the user cannot cancel it.
     */
    public static ProgressDialog getLoadingDiag(Activity activity, int msgId) {
        return getLoadingDiag(activity, msgId, false);
    }

    /**
     * The dialog is indeterminate and is returned unshown, so the caller shows and dismisses it.
     * When not cancelable, the back key does not close it.
     */
    public static ProgressDialog getLoadingDiag(Activity activity, int msgId,
                                                boolean isCancelable) {
        ProgressDialog diag = new ProgressDialog(activity);
        diag.setMessage(activity.getString(msgId));
        diag.setIndeterminate(true);
        diag.setCancelable(isCancelable);
        return diag;
    }

    /**
     * Computed once and then reused across activities until resetScreenOrientation. A configured
     * landscape or portrait value wins; any other configured value falls back to the measured
     * display, which can yield SQUARE. The activity is read only in that fallback.
     */
    public static int getScreenOrientation(Activity activity) {
        if (screenOrientation == 0) {
            int conf = PPCore.getInstance().getConfig().optionalConfig.screenOrientation.configOrientation;
            switch (conf) {
                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    screenOrientation = conf;
                    break;

                default:
                    screenOrientation = getDeviceOrientation(activity);
                    break;
            }
        }

        return screenOrientation;
    }

    /**
     * Picks the title string per service; a null or unlisted service gets the same string as FB.
     */
    public static String getSnsTitleText(Activity act, SnsService sns) {
        return SnsService.FB == sns ? act
                .getString(2130968740)
                : SnsService.TWT == sns ? act
                .getString(2130968741)
                : SnsService.WEIBO == sns ? act
                .getString(2130968927)
                : SnsService.KAIXIN == sns ? act
                .getString(2130968932) : act
                .getString(2130968740);
    }

    /**
     * Expects getLoginMember to return a member. When the SDK-version display flag is on, a space
     * and an extra string are appended to the nickname.
     */
    public static String getUserName(Context context) {

        if (getDisplaySDKVersion()) {
            return PPCore.getInstance().getLoginMember().getNickname() + " "
                    + context.getString(2130968960);
        } else {
            return PPCore.getInstance().getLoginMember().getNickname();
        }
    }

    /**
     * A flags value of 0 hides the keyboard however it was shown. Any Throwable from the lookup or
     * the call is logged and swallowed.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, 0);
        } catch (Throwable ex) {
            Log.w("pplus_ui", "hide keyboard failed", ex);
        }
    }

    /**
     * Checks for a launch intent, so a package installed without a launcher activity reports
     * false; a null package name or a null PackageManager also reports false. isPackageExists
     * scans the installed list instead.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        if (packageName == null || pm == null) {
            return false;
        }

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            app_installed = true;
        } else {
            app_installed = false;
        }
        return app_installed;
    }

    public static boolean isImageGetRequest(int req) {
        switch (req) {
            case REQ_CODE_GET_IMG_CAM:
            case REQ_CODE_GET_IMG_LIBRARY:
            case REQ_CODE_GET_IMG_EMOTICON:
                return true;
            default:
                return false;
        }
    }

    /**
     * A linear scan of every installed application with exact name equality; a null target never
     * matches, because equals(null) is false.
     */
    public static boolean isPackageExists(Context context, String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * The dialog is returned unshown, and the listener receives the index of the tapped row as
     * which.
     */
    public static AlertDialog makeActionSheet(Context context, int titleId,
                                              int itemsId, OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(titleId)
                .setItems(itemsId, listener).create();
    }

    /**
     * A single button with a listener that only dismisses; the okTextId of -1 is never read,
     * because buttonCancel is false.
     */
    public static AlertDialog makeConfirmDiag(Context context, String content) {
        return makeConfirmDiag(context, content, false, null, -1);
    }

    /**
     * @param okTextId text id which appear at positive button on this dialog
     */
    public static AlertDialog makeConfirmDiag(Context context, String content,
                                              boolean buttonCancel,
                                              OnClickListener clickListener, int okTextId) {
        // A custom view replaces the builder's message so that padding, text size and the lookup
        // id can be set; the newlines before and after the content add vertical space.
        AlertDialog alertDlg = new AlertDialog.Builder(context).create();
        LinearLayout ll = new LinearLayout(context);
        ll.setGravity(Gravity.CENTER);
        TextView contentText = new TextView(context);
        contentText.setText("\n" + content + "\n");
        contentText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        contentText.setPadding(20, 0, 20, 0);
        contentText.setTextSize(16);
        contentText.setId(CONFIRM_DIAG_MSG_ID);

        ll.addView(contentText);
        alertDlg.setView(ll);

        OnClickListener buttonListener;
        // A single listener serves both buttons, so a custom listener must check which
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE) to tell them apart.
        if (clickListener == null)
            buttonListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        else
            buttonListener = clickListener;

        // With buttonCancel, okTextId must be a valid string id, because it labels the positive
        // button.
        if (buttonCancel) {
            alertDlg.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getString(okTextId), buttonListener);
            alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE,
                    context.getString(2130968675), buttonListener);
        } else {
            // The two-argument setButton sets the positive button, so the single OK button behaves
            // as positive for a custom listener.
            alertDlg.setButton(context.getString(2130968674),
                    buttonListener);
        }

        return alertDlg;
    }

    /**
     * data must carry the picked image's URI. A null or empty cursor from the query returns null;
     * without an orientation column the orientation is 0. The cursor is closed as soon as the path
     * and orientation have been read, before any decoding starts.
     */
    public static ImageLibraryItem onReturnFromImageLibrary(Activity activity, Intent data) {
        // The picked image's URI is read from the result intent, so data must be non-null.
        Uri selectedImageUri = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION};

        // ContentResolver.query can return null, for example when no provider serves the URI; that
        // case returns null.
        Cursor cursor = activity.getContentResolver().query(
                selectedImageUri, filePathColumn, null, null, null);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String filePath = cursor
                .getString(cursor
                        .getColumnIndex(filePathColumn[0]));
        int orientationIndex = cursor.getColumnIndex(filePathColumn[1]);
        int orientation = orientationIndex < 0 ? 0 : cursor.getInt(orientationIndex);
        cursor.close();

        Bitmap bitmap;
        try {

            // The original file is decoded, passed with the read orientation to ImageGetter.resize
            // and saved as a temporary PNG. On success the returned path points to that temp file,
            // not the original.
            bitmap = ImageGetter.decodeFile(new File(filePath));
            bitmap = ImageGetter.resize(bitmap, orientation, null);
            File outFile = ImageGetter.createTempPngFile(bitmap);
            filePath = outFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e("pplus", "image decode failed", e);
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        return new ImageLibraryItem(bitmap, filePath, orientation);
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the calls below, such as in the emoticon
     * branch, which has no try, propagate without a throws clause. Call this from onActivityResult
     * with the request code used to start the picker; any other code returns null.
     */
    @SneakyThrows
    public static ImageLibraryItem onReturnImageGet(Activity activity, Intent data, int requestCode) {

        Bitmap bitmap;
        ImageLibraryItem item = null;
        File outFile;

        switch (requestCode) {
            case UIHelper.REQ_CODE_GET_IMG_LIBRARY:
                item = UIHelper.onReturnFromImageLibrary(activity, data);
                break;

            case UIHelper.REQ_CODE_GET_IMG_CAM:
                //이미지를 가져오고 나서 resize 는 항상 진행한다.
                bitmap = null;
                InputStream is = null;
                InputStream is2 = null;
                try {
                    // A capture intent started without EXTRA_OUTPUT, as openCamera does, normally
                    // returns a small bitmap under the "data" extra.
                    if (data.getExtras() != null)
                        bitmap = (Bitmap) data.getExtras().get("data");

                    // When there is no extra bitmap, the returned URI is opened twice and both
                    // independent streams go to decodeStream. A failure here is logged and leaves
                    // bitmap null.
                    if (bitmap == null) {
                        is = null;
                        try {

                            is = activity.getContentResolver().openInputStream(data.getData());
                            is2 = activity.getContentResolver().openInputStream(data.getData());
                            bitmap = ImageGetter.decodeStream(is, is2);

                        } catch (Exception tempException) {
                            Log.w("pplus", "image get from camera failed", tempException);
                        } finally {
                            Util.closeQuietly(is);
                            Util.closeQuietly(is2);

                        }
                    }


                    // resize runs on every path, including when no bitmap was obtained; a null
                    // result gives a null item.
                    bitmap = ImageGetter.resize(bitmap, null, null);

                    if (bitmap != null) {
                        outFile = ImageGetter.createTempPngFile(bitmap);
                        // Orientation is 0 because this branch reads no orientation column.
                        item = new ImageLibraryItem(bitmap, outFile.getAbsolutePath(), 0);
                    } else {
                        item = null;
                    }

                } catch (Exception ex) {
                    Log.w("pplus", "get image from cam failed", ex);
                    item = null;
                } finally {
                    Util.closeQuietly(is);
                    Util.closeQuietly(is2);
                }
                break;

            case UIHelper.REQ_CODE_GET_IMG_EMOTICON:
                // Expects the emoticon screen's result to carry a Bitmap under "data"; nothing
                // here is caught, so failures reach the caller.
                bitmap = (Bitmap) data.getExtras().get("data");
                outFile = ImageGetter.createTempPngFile(bitmap);
                item = new ImageLibraryItem(bitmap, outFile.getAbsolutePath(), 0);
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * openFrom serves as both the request code and the BUNDLE_KEY_ETC value, so the merge screen
     * knows its origin and the result returns under the same code. For example, 1123924 also adds
     * selectedTabId under BUNDLE_KEY_DASHBOARD_TABID.
     */
    public static void openAnonymousMerge(Activity activity, int openFrom, TabId selectedTabId, String reqName) {
        Intent intent = new Intent(activity, MemberMergeController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(UIHelper.BUNDLE_KEY_MEMBER_NAME, reqName);
        intent.putExtra(UIHelper.BUNDLE_KEY_ETC, openFrom);
        if (openFrom == REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD)
            intent.putExtra(UIHelper.BUNDLE_KEY_DASHBOARD_TABID,
                    selectedTabId);
        activity.startActivityForResult(intent, openFrom);
    }

    /**
     * Prefers the named camera package when it is installed, otherwise lets the system pick any
     * app that handles ACTION_IMAGE_CAPTURE. No output URI is set, so the result arrives as a
     * thumbnail extra or a URI, and onReturnImageGet's camera branch handles both.
     */
    public static void openCamera(Activity activity) throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (UIHelper.isPackageExists(activity, "com.google.android.camera")) {
            intent.setPackage("com.google.android.camera");
        }

        activity.startActivityForResult(intent, REQ_CODE_GET_IMG_CAM);
    }

    public static void openDashboard(Context context, TabId tabId) {
        // Resetting first makes the next getScreenOrientation call measure or read the
        // configuration again for the dashboard.
        UIHelper.resetScreenOrientation();
        Intent intent = new Intent(context, BrareNoMain.class);
        // NEW_TASK is needed because context may not be an Activity; CLEAR_TOP reuses an existing
        // BrareNoMain and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(BUNDLE_KEY_DASHBOARD_TABID, tabId);
        context.startActivity(intent);
        PPImpl.getInstance().getDelegate()
                .onBrareNoAppear(UIType.DASHBOARD);

        // Clearing the cache and the ImageGetter URL set follows the start call and the delegate
        // notification.
        Cache.cleanup();
        ImageGetter.resetNotExistUrlSet();
    }

    /**
     * The result comes back with REQ_CODE_GET_IMG_EMOTICON and is handled by the emoticon branch
     * of onReturnImageGet.
     */
    public static void openEmoticon(Activity activity) {
        Intent intent = new Intent(activity, PPChooseEmoticon.class);
        activity.startActivityForResult(intent,
                UIHelper.REQ_CODE_GET_IMG_EMOTICON);
    }

    /**
     * The result comes back with REQ_CODE_GET_IMG_LIBRARY and goes through onReturnImageGet to
     * onReturnFromImageLibrary.
     */
    public static void openImageLibrary(Activity activity) {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("vnd.android.cursor.dir/image");
        activity.startActivityForResult(intent, REQ_CODE_GET_IMG_LIBRARY);
    }

    /**
     * The extras use the plain keys FLOW, ACTION and ACTION_OPTION; ACTION_OPTION is added only
     * when non-null. A request of 0 or less starts the screen without expecting a result. Unlike
     * openSignUp, the cached orientation is not reset.
     */
    public static void openLoginDialogAfterAutoLogin(Activity activity,
                                                     LoginFlow login, int request, int action,
                                                     Serializable actionOption) {
        Intent intent = new Intent(activity, LoginController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // so new activity
        // will replace
        intent.putExtra("FLOW", login);
        intent.putExtra("ACTION", action);
        if (actionOption != null)
            intent.putExtra("ACTION_OPTION", actionOption);

        if (request > 0)
            activity.startActivityForResult(intent, request);
        else
            activity.startActivity(intent);
    }

    /**
     * From a PPDialog the screen starts in a new task without a result; otherwise it starts for a
     * result with REQ_CODE_NORM. Either way the listener hears onMoveToFindScreen right after the
     * start call.
     */
    private static void openPPFriend(Activity activity,
                                     SnsLoginListener listener) {
        Intent intent = new Intent(activity, PPFindPPFriend.class);
        if (activity instanceof PPDialog) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else
            activity.startActivityForResult(intent, REQ_CODE_NORM);

        listener.onMoveToFindScreen();
    }

    /**
     * Returns false when no banner matches the package or the matched entry is null, and true once
     * the popup is shown. The popup fades in over 500 ms, closes by itself after 3000 ms, and on a
     * tap closes and opens PPPromotionBanner with the matched index.
     */
    public static boolean openPromotionTextBanner(String pkgname, final Activity act) {

        Log.d("dd", "openPromotionTextBanner init");

        final int targetId = getKeywordBannerIdx(pkgname);
        if (targetId < 0) {// 매칭되는 배너가 없음.
            return false;
        }

        // The index comes from the same list in getKeywordBannerIdx, so it is in range as long as
        // the list does not change between the two calls.
        AppBanner banner = PPCore.getInstance().getPromotionBannerList().get(targetId);
        if (banner == null) {
            return false;
        }

        Context context = act.getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The popup is 28 px narrower than the screen and 80 px tall; on a 720 px screen it is 692
        // px wide, shown 14 px above the bottom edge.
        int widthPixels = metrics.widthPixels;

        // The content view only serves as the anchor whose window token showAtLocation needs.
        View view = act.getWindow().getDecorView()
                .findViewById(android.R.id.content);

        LinearLayout lp = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        TextView text = new TextView(context);
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setText(banner.getTitle());
        text.setTextAppearance(context.getApplicationContext(), 2131296276);

        lp.setLayoutParams(params);
        lp.addView(text);

        final PopupWindow pp = new PopupWindow(context);

        pp.setContentView(lp);
        pp.setWidth(widthPixels - 28);
        pp.setHeight(80);
        pp.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bg_textbanner));

        pp.showAtLocation(view, Gravity.BOTTOM, 0, 14);

        Animation a = new AlphaAnimation(0.00f, 1.00f);
        a.setDuration(500);
        lp.startAnimation(a);

        // Posted on the popup's own layout, so it runs on the UI thread 3 seconds later. isShowing
        // skips popups a tap has already closed, and any exception is swallowed.
        lp.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pp.isShowing()) {
                        pp.dismiss();
                    }
                } catch (Exception ex) {
                }
            }
        }, 3000);

        // The activity, not the application context, starts PPPromotionBanner, so no NEW_TASK flag
        // is needed; targetId is passed so the banner screen can find the same list entry.
        lp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (pp.isShowing()) {
                        pp.dismiss();
                    }
                } catch (Exception ex) {
                }
                Intent i = new Intent(act, PPPromotionBanner.class);
                i.putExtra(UIHelper.BUNDLE_KEY_APPBANNER_IDX, targetId);
                act.startActivity(i);

            }
        });

        return true;
    }

    /**
     * Starts the sign-up flow for a result under the given request code, after resetting the
     * cached orientation.
     */
    public static void openSignUp(Activity activity, int request) {
        UIHelper.resetScreenOrientation();
        Intent intent = new Intent(activity, LoginController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FLOW", LoginFlow.SignUp);
        activity.startActivityForResult(intent, request);
    }

    /**
     * Same flow without a result, carrying ACTION and an optional ACTION_OPTION. A call with two
     * ints resolves to the overload that takes a request code.
     */
    public static void openSignUp(Activity activity, int action, Serializable actionOption) {
        UIHelper.resetScreenOrientation();
        Intent intent = new Intent(activity, LoginController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FLOW", LoginFlow.SignUp);
        intent.putExtra("ACTION", action);
        if (actionOption != null)
            intent.putExtra("ACTION_OPTION", actionOption);
        activity.startActivity(intent);
    }

    /**
     * Same start rule as openPPFriend, with the chosen service added under BUNDLE_KEY_SNS_TYPE.
     */
    public static void openSnsFriend(Activity activity, SnsService sns,
                                     SnsLoginListener listener) {
        Intent intent = new Intent(activity, PPFindSnsFriend.class);
        intent.putExtra(BUNDLE_KEY_SNS_TYPE, sns);
        if (activity instanceof PPDialog) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else
            activity.startActivityForResult(intent, REQ_CODE_NORM);

        listener.onMoveToFindScreen();
    }

    /**
     * Always started for a result with REQ_CODE_NORM. The post text comes from the listener before
     * the start, and the white-label flag is added only for activities that support it.
     */
    public static void openSnsPost(Activity activity, SnsService sns,
                                   SnsLoginListener listener) {
        Intent intent = new Intent(activity, PPPostOnSns.class);
        intent.putExtra(BUNDLE_KEY_SNS_TYPE, sns);
        intent.putExtra(BUNDLE_KEY_ETC, listener.getSnsPostContent());
        if (activity instanceof PPWhiteLabelSupportingActivity) {
            intent.putExtra(BUNDLE_KEY_WHITELABEL, ((PPWhiteLabelSupportingActivity) activity).isWhiteLabel());
        }

        activity.startActivityForResult(intent, REQ_CODE_NORM);

        listener.onMoveToFindScreen();
    }

    /**
     * Null or blank input, such as "  ", returns false without starting anything. NEW_TASK lets
     * any Context start the viewer, and false is also returned when no installed app handles the
     * URI.
     */
    public static boolean openUrl(Context context, String url) {
        if (url == null || url.trim().length() < 1)
            return false;
        try {
            Intent i = new Intent("android.intent.action.VIEW");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.setData(Uri.parse(url));
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("pplus", "Intent.ActionView can't address ... " + url, e);
            // no browser in device
            return false;
        }
    }

    /**
     * Same blank check as openUrl, but the in-app web view receives the URL under "url", and a
     * failure to start is not caught.
     */
    public static void openUrlWithInternalBrowser(Context context, String url) {
        if (url == null || url.trim().length() < 1)
            return;
        Intent intent = new Intent(context, PPInLinkWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * The reference lasts until unregisterPPMain runs and is what lets exitToGame close the
     * dashboard.
     */
    public static void registerPPMain(BrareNoMain ppMain) {
        UIHelper.ppMain = ppMain;
    }

    /**
     * Makes the next getScreenOrientation call compute the orientation again.
     */
    public static void resetScreenOrientation() {
        screenOrientation = 0;
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps, and the HTML content becomes styled
     * body text through Html.fromHtml.
     */
    public static void sendMail(Activity act, String sub, String content) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");

        i.putExtra(Intent.EXTRA_SUBJECT, sub);
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        act.startActivity(Intent.createChooser(i,
                act.getString(2130968865)));
    }

    /**
     * The value -1 means not loaded yet. setLoadingViewBackground reads the radius once and builds
     * the three arrays, which all rows then share; a later Resources object is not read again.
     */
    static int radius = -1;
    static float[] upperR = null;
    static float[] lowerR = null;
    static float[] bothR = null;

    /**
     * Overlays a loading view on a list row while its item is processing. The buttons are disabled
     * and shown pressed during processing, and enabled again afterwards. root must be a
     * RelativeLayout, because the overlay is added and removed by casting it.
     */
    public static void setLoading(LayoutInflater inflater,
                                  Resources resources, View root, PPCommonButtonItem item,
                                  int position, int itemCnt, Button... buttons) {
        // The layout resource id also serves as the overlay's view id, so a later call can find
        // the overlay added before.
        View loading = root.findViewById(R.layout.pp_row_loading);

        if (buttons != null) {
            for (Button b : buttons) {
                if (b != null) {
                    b.setClickable(!item.isProcessing());
                    b.setPressed(item.isProcessing());
                }
            }
        }

        // The background is set again on every call, so a row whose position or item count changed
        // gets matching corners.
        if (item.isProcessing()) {
            if (loading == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                loading = inflater.inflate(R.layout.pp_row_loading, null);
                loading.setId(R.layout.pp_row_loading);
                ((RelativeLayout) root).addView(loading, lp);
            }
            setLoadingViewBackground(loading, position, itemCnt, resources);


        } else if (!item.isProcessing() && loading != null) {
            ((RelativeLayout) root).removeView(loading);
        }
    }

    /**
     * Corners follow the row's place in the list. With three items, row 0 gets top corners, row 1
     * gets nothing and row 2 gets bottom corners; a single item gets all four. Middle rows keep
     * their existing background.
     */
    private static void setLoadingViewBackground(View loadingView,
                                                 int position, int itemCnt, Resources resources) {

        if (radius < 0) {
            radius = resources.getDimensionPixelSize(2131165250);
            // RoundRectShape takes eight outer radii as x/y pairs for top-left, top-right,
            // bottom-right and bottom-left. For a radius of 10, upperR is {10,10,10,10,0,0,0,0}
            // and rounds only the top corners, while lowerR rounds only the bottom ones.
            upperR = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
            lowerR = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
            bothR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        }

        RoundRectShape r = null;
        // 위 아래
        if (position == 0) {
            if (itemCnt == 1) {
                r = new RoundRectShape(bothR, null, null);
            } else {
                r = new RoundRectShape(upperR, null, null);
            }
        } else if (position == itemCnt - 1) {
            r = new RoundRectShape(lowerR, null, null);
        }

        // 나머지 없음.
        if (r != null) {
            ShapeDrawable sp = new ShapeDrawable(r);
            sp.getPaint().setColor(resources.getColor(2131099691));
            loadingView.setBackgroundDrawable(sp);
        }
    }

    /**
     * Shows a single-button dialog that only dismisses.
     */
    public static void showConfirmDiag(Context context, String content) {
        showConfirmDiag(context, content, false, null);
    }

    public static void showConfirmDiag(Context context, String content,
                                       boolean buttonCancel, OnClickListener clickListener) {
        // Supplies the same default OK text that makeConfirmDiag uses for its single button.
        showConfirmDiag(context, content, buttonCancel, clickListener, 2130968674);
    }

    /**
     * Builds and shows the dialog in one step; any Throwable from either step is logged and
     * swallowed.
     */
    public static void showConfirmDiag(Context context, String content,
                                       boolean buttonCancel, OnClickListener clickListener,
                                       int okTextId) {
        try {
            makeConfirmDiag(context, content, buttonCancel, clickListener, okTextId).show();
        } catch (Throwable ex) {
            Log.w("pplus_ui", "show confirm diag failed", ex);
        }
    }

    /**
     * Opens the EULA screen without a result, passing the item under "eula_item".
     */
    public static void showEula(Activity activity, EulaLinkItem eulaItem) {
        Intent intent = new Intent(activity, PPEula.class);
        intent.putExtra("eula_item", eulaItem);
        activity.startActivity(intent);
    }

    /**
     * SHOW_IMPLICIT asks the input method to show without marking it as a user request, and the
     * request only works when targetView has focus. Failures are logged and swallowed.
     */
    public static void showKeyboard(final Context context, IBinder windowToken,
                                    View targetView) {
        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ex) {
            Log.w("pplus_ui", "show keyboard failed", ex);
        }
    }

    /**
     * Clears the reference, so exitToGame no longer finishes a dashboard.
     */
    public static void unregisterPPMain(BrareNoMain ppMain) {
        UIHelper.ppMain = null;
    }

    /**
     * A null image shows an error dialog and returns without calling cb. Otherwise the callbacks
     * run in order: onPrepare shows the progress dialog, and onError or onSuccess dismisses it
     * before forwarding to cb.
     */
    public static void uploadImage(final ImageLibraryItem image,
                                   final Activity act,
                                   final ApiCallback<Boolean> cb,
                                   final PPPlayerInfo playerInfo) {
        if (image == null) {
            UIHelper.showConfirmDiag(act, act
                    .getString(2130968822));

            return;
        }

        PPCore.getInstance().uploadProfileImage(new ApiCallbackAdapter<Boolean>() {
            // The progress dialog belongs to this callback instance; it is set back to null after
            // dismissal, so it is dismissed at most once.
            ProgressDialog diag = null;

            @Override
            public void onPrepare() {
                diag = getLoadingDiag(act,
                        2130968808);
                diag.show();
            }

            @Override
            public void onError(Throwable ex) {
                try {
                    if (diag != null) {
                        diag.dismiss();
                        diag = null;
                    }
                } catch (Exception e) {
                }

                // The error reaches the caller even when dismissing the dialog failed.
                cb.onError(ex);
            }

            @Override
            public void onSuccess(Boolean result) {

                try {
                    if (diag != null) {
                        diag.dismiss();
                        diag = null;
                    }
                } catch (Exception e) {
                }

                // When playerInfo is non-null, the new picture is set as the background of its
                // image view before cb.onSuccess is called.
                if (playerInfo != null) {
                    playerInfo
                            .getImage()
                            .setBackgroundDrawable(
                                    new BitmapDrawable(image
                                            .getBitmap()));
                }
                cb.onSuccess(result);
            }
        }, image.getFilePath());
    }

}
