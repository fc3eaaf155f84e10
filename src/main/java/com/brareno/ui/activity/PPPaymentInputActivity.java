/*
 * Runs a payment flow inside a WebView and returns its outcome as the activity result. onCreate
 * reads the request info and product type from the intent, picks a controller for the configured
 * PG, sets up the WebView and lets the controller open the entry page. PPWebViewClient shows a
 * loading dialog and arms a 14-second timeout for each load, while page script reports results
 * through the bridge registered as "brareno"; the reported data sets currentResultCode and
 * resultIntent. finish() always returns these two values, and the back key acts on the page type
 * read from the URL text after the last '#'.
 */
package com.brareno.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.nwi.london2012p.R;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.ProductBase;
import com.brareno.core.model.VaProduct;
import com.brareno.ui.internal.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PPPaymentInputActivity extends PPBaseActivity {

  // enum start
  enum BackType {
    NONE, APP, WEB;
  }

  /**
   * backType decides what the back key does once the page has loaded; isCancelable decides whether
   * back may close the activity while a page is still loading.
   */
  enum PageType {
    // #을 기준으로 어떤 화면인지 검사함.
    TERMS(BackType.WEB, true), HOME(BackType.APP, false), CHECK(BackType.APP, false), RESULT(BackType.APP, true);

    BackType backType;
    boolean isCancelable;

    PageType(BackType backType, boolean isCancelable) {
      this.backType = backType;
      this.isCancelable = isCancelable;
    }
  }

  /**
   * Maps a result string from the page to the integer given to setResult; OK uses -1, the value of
   * Activity.RESULT_OK, and ERR uses 0, the value of RESULT_CANCELED.
   */
  private enum ResultCode {
    ERR("ERR", 0), ERR_MOBILE_GAMEAUTH("API_ERR_MOBILE_GAMEAUTH", 1123901),
        OK("API_OK", -1), UNKNOWN("UNKNOWN", 1123900);

    String codeValue;
    int resCode;

    ResultCode(String codeValue, int resCode) {
      this.codeValue = codeValue;
      this.resCode = resCode;
    }

    /**
     * Matches by prefix in declaration order, so "API_OK_1" gives OK, "API_ERR_MOBILE_GAMEAUTH_X"
     * gives ERR_MOBILE_GAMEAUTH, and null or any other text gives UNKNOWN.
     */
    static ResultCode getResultCodeByCodeValue(String codeValue) {
      if (codeValue != null) {
        for (ResultCode rc : values()) {
          if (codeValue.startsWith(rc.codeValue)) {
            return rc;
          }
        }
      }

      return UNKNOWN;
    }
  }

  // enum end

  protected PPConfig.PG pg;

  private final int DIAG_LOADING = 888;

  private final int DIAG_ERROR = 890;

  private class CustomBridge {

    @JavascriptInterface
    public void loadingStart() {
      startLoading();
    }

    @JavascriptInterface
    public void loadingStop() {
      stopLoading(null);
      setResult(Activity.RESULT_CANCELED); // 이전 결과를 없애야함.
    }

    @JavascriptInterface
    public void setData(String data) {
      setData(false, data);
    }

    /**
     * processResult updates currentResultCode and resultIntent; with finishAfter true the activity
     * closes at once and returns them.
     */
    @JavascriptInterface
    public void setData(boolean finishAfter, String data) {
      processResult(data);

      if (finishAfter) {
        finish();
      }
    }

    @JavascriptInterface
    public void close() {
      finish();
    }

    @JavascriptInterface
    public void loadScript(String url) {
      webView.loadUrl(url);
    }
  }

  class PPWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d("pplus_temp", "shouldOvv..." + url);
      // While a load is in progress every navigation is swallowed by returning true; once idle,
      // URLs starting with "brareno" close the activity with the current result, and all other
      // URLs get default handling.
      if (!isLoading.get()) {
        if (url.startsWith(CUSTOM_URL_SCHEME)) {
          // the custom scheme closes the activity
          finish();
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }

      return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String desc, String real_fail_url) {
      Log.w("pplus", "err:" + errorCode + "," + real_fail_url);
      // Marks the run as failed, then reuses onPageFinished to cancel the timeout and remove the
      // loading dialog before the error dialog appears.
      currentResultCode = ResultCode.ERR;
      onPageFinished(view, real_fail_url);
      Log.e("test", "여기로 들어온거니 ? onReceiveError");
      showError();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      startLoading();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
      // Besides ending the loading state, this updates pageType from the URL fragment.
      stopLoading(url);

      if (url != null) {
        final String title = webView.getTitle();
        if (title != null) {
          // A page whose title starts with this prefix is treated as a server error page and fails
          // the flow.
          if (title.startsWith("Apache Tomcat")) {
            Log.e("test", "여기로 들어온거니 ? onPageFinished" + url);
            currentResultCode = ResultCode.ERR;
            showError();
          }
        }
      }

      // PAYGATE: start the transaction automatically once the EULA has been agreed
      if (pg == PPConfig.PG.PAYGATE) {
        webView.loadUrl("javascript:(function(){ if( typeof(paygate) != \"undefined\" && typeof(eula_agree) != \"undefined\" && eula_agree == true) { doTransaction(document.PGIOForm);   } })()");
      }
    }
  }

  // members
  PayController controller;

  WebView webView = null;

  ProductBase.ProductType productType;

  PaymentRequestInfo reqInfo;

  /**
   * Starts as ERR, so closing before any result arrives returns 0.
   */
  ResultCode currentResultCode = ResultCode.ERR;

  /**
   * Set only when a reported result is OK; otherwise finish passes no data intent.
   */
  Intent resultIntent = null;;

  final static String CUSTOM_URL_SCHEME = "brareno";

  final String FIELD_CODE = "code";

  /**
   * For "code=API_OK&a=1&b=null&c" the map holds code=API_OK and a=1; b is skipped because its
   * value is the literal "null", and c because it has no '='. Data without its own code keeps the
   * "ERR" default.
   */
  private HashMap<String, String> generateResultParamMap(String data) {
    HashMap<String, String> result = new HashMap<String, String>();

    result.put(FIELD_CODE, ResultCode.ERR.codeValue);

    String[] tokens = data.split("\\&");

    for (int i = 0; i < tokens.length; i++) {
      String[] key_value = tokens[i].split("\\=");
      if (key_value.length == 1 || key_value[1].equals("null")) {
        continue;
      }

      result.put(key_value[0], key_value[1]);
    }

    return result;
  }

  /**
   * True from startLoading until stopLoading or the timeout; while true, navigations are blocked.
   */
  final AtomicBoolean isLoading = new AtomicBoolean(false);

  PageType pageType = PageType.HOME;

  /**
   * "…/pay#result" yields RESULT. When there is no '#' after the first character, or the fragment
   * names no PageType, the current pageType is kept.
   */
  private PageType getPageType(String url) {
    PageType ret = pageType;
    int idx = url.lastIndexOf("#");
    if (idx > 0) {
      String typeName = url.substring(idx + 1).toUpperCase();

      for (PageType pt : PageType.values()) {
        if (pt.name().equals(typeName)) {
          ret = pt;
          break;
        }
      }

    }
    return ret;
  }

  /**
   * Holds the pending timeout so each new load can cancel the previous one before posting its own.
   */
  AtomicReference<Runnable> timeoutR = new AtomicReference<Runnable>();

  Handler handler = PPCore.getInstance().getHandler();

  private void startLoading() {
    showDialog(DIAG_LOADING);
    isLoading.set(true);

    // A load started from the result page drops any earlier code, so closing now reports UNKNOWN.
    if (pageType == PageType.RESULT) {
      currentResultCode = ResultCode.UNKNOWN;
    }

    handler.removeCallbacks(timeoutR.get());

    timeoutR.set(new Runnable() {
      @Override
      public void run() {
        webView.stopLoading();
        isLoading.set(false);
        Log.e("test", "여기로 들어온거니 ? timeout");
        showError();
      }
    });

    // Fires unless stopLoading or another startLoading cancels it within 14000 ms.
    handler.postDelayed(timeoutR.get(), 14000L);
  }

  private void showError() {
    // Blanks the page before showing the error dialog; dismissing that dialog finishes the
    // activity.
    webView.loadData("", "text/html", "utf-8");

    removeDialog(DIAG_LOADING);
    showDialog(DIAG_ERROR);
  }

  private void stopLoading(String url) {

    webView.stopLoading();
    handler.removeCallbacks(timeoutR.get());

    if (url != null) {
      pageType = getPageType(url);
    }

    isLoading.set(false);
    try {
      removeDialog(DIAG_LOADING);
    } catch (Throwable e) {
      Log.w("pplus", "dialog remove failed on stopLoading", e);
    }
  }

  /**
   * If decoding fails, the raw data is kept. Any parse failure, such as null data, leaves UNKNOWN,
   * and a result intent is built only when the code resolves to OK.
   */
  private void processResult(String data) {
    Log.d("pplus_temp", "html result:" + data);
    try {
      data = URLDecoder.decode(data, "utf-8");
    } catch (Throwable th) {
      if (PPCore.isLoggable(LogLevel.WARN)) {
        Log.w("pplus", "payment result decode failed", th);
      }
    }

    currentResultCode = ResultCode.UNKNOWN; // 초기화 해줌
    HashMap<String, String> map = new HashMap<String, String>();

    try {
      map = generateResultParamMap(data);
      final String codeStr = map.get("code");
      currentResultCode = ResultCode.getResultCodeByCodeValue(codeStr); // 결과를
      // 채워줌.
    } catch (Throwable th) {
      if (PPCore.isLoggable(LogLevel.WARN)) {
        Log.w("pplus", "payment result parsing failed", th);
      }
    }

    if (currentResultCode == ResultCode.OK) {
      resultIntent = generateResultIntent(map);
    }
  }

  /**
   * APP builds an AppProduct; any other type, including null, builds a VaProduct.
   */
  public ProductBase getResult(HashMap<String, String> data) {
    return productType == ProductBase.ProductType.APP ? AppProduct.generateFromMap(data) : VaProduct
        .generateFromMap(data);
  }

  private Intent generateResultIntent(HashMap<String, String> map) {
    Intent resultIntent = new Intent().putExtra("data", getResult(map));
    return resultIntent;
  }

  Dialog jsAlert = null;

  @SuppressLint("SetJavaScriptEnabled")
  private void initWebView() {
    webView = (WebView) findViewById(R.id.wvMain);
    WebSettings webSettings = webView.getSettings();

    webSettings.setJavaScriptEnabled(true); // 스크립트 활성화

    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 브라우저 캐쉬 설정.
    // (기본값:LOAD_DEFAULT)

    webSettings.setBuiltInZoomControls(false);

    webSettings.setSaveFormData(true);
    webSettings.setSavePassword(false);

    webSettings.setSupportZoom(false);

    webSettings.setUserAgent(1);

    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setBackgroundColor(2131099679);


    webView.setWebViewClient(new PPWebViewClient());
    webView.setWebChromeClient(new WebChromeClient() {  
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.d("pplus", String.format("%s(%d) %s", sourceID, lineNumber, message));
      }

      // Both paths must settle the JsResult, or the page's script stays blocked on the alert.
      // Returning true tells the WebView the alert was handled, and jsAlert is kept so finish can
      // close it.
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        jsAlert = UIHelper.makeConfirmDiag(PPPaymentInputActivity.this, message, false,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int w) {
                d.dismiss();
                result.confirm();
              }
            }, 2130968674);

        jsAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            result.cancel();
          }
        });

        jsAlert.show();

        return true;
      }
    });

    // Page script reaches CustomBridge under the same name as the URL scheme, e.g.
    // brareno.setData(...).
    webView.addJavascriptInterface(new CustomBridge(), CUSTOM_URL_SCHEME);
  }

  @Override
  public void finish() {
    // An alert left open would outlive the activity, so it is dismissed before finishing.
    if (jsAlert != null && jsAlert.isShowing()) {
      try {
        jsAlert.dismiss();
      } catch (Throwable thow) {
        Log.w("pplus", "js alert close error", thow);
      }
    }

    // currentResultCode.resCode becomes the result code; for example, UNKNOWN returns 1123900 with
    // a null intent.
    setResult(currentResultCode.resCode, resultIntent);
    super.finish();
  }

  @Override
  public void onBackPressed() {
    // While loading, back on a cancellable page (TERMS, RESULT) uses the default handling and then
    // still reaches the switch; on other pages it is ignored.
    if (webView.getProgress() < 100) {
      if (pageType.isCancelable) { // 닫힐 수 있는 페이지인 경우.
        super.onBackPressed();
      } else {
        return;
      }
    }

    // APP pages finish with the current result. On WEB pages with history, TERMS runs the page's
    // goHome() instead of history back. NONE does nothing.
    switch (pageType.backType) {
    case APP:
      finish();
      break;
    case WEB:
      if (webView.canGoBack()) {
        if (pageType == PageType.TERMS) {
          webView.loadUrl("javascript:goHome()");
        } else {
          webView.goBack();
        }

      }
      break;
    }

  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog ad = null;

    // showDialog caches each dialog per id; the loading dialog is removed rather than dismissed so
    // it can be built again.
    if (id == DIAG_LOADING) {
      ad = UIHelper.getLoadingDiag(this, 2130968807);
    } else if (id == DIAG_ERROR) {
      ad = UIHelper.makeConfirmDiag(PPPaymentInputActivity.this, getString(2130968892), false,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
              d.dismiss();
            }
          }, 2130968674);

      // Any dismissal, including the button, closes the activity with whatever currentResultCode
      // holds.
      ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          finish();
        }
      });
    }

    return ad;
  }

  protected int getContentViewId() {
    return R.layout.pp_payment;
  }

  private void setBackground() {
    LinearLayout ll = (LinearLayout) findViewById(R.id.pp_ll_payment);
    BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.pp_bg_pattern);
    // Repeating tiles fill the layout with the pattern instead of stretching one bitmap.
    bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

    ll.setBackgroundDrawable(bg);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(getContentViewId());
    setBackground();

    reqInfo = (PaymentRequestInfo) getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");

    productType = (ProductBase.ProductType) getIntent().getSerializableExtra("PRODUCT_TYPE");

    pg = PPCore.getInstance().getConfig().optionalConfig.pg;

    // MOP and MOBILI share one controller, and a PG outside these cases leaves controller null.
    switch (pg) {
    case MOP:
    case MOBILI:
      controller = new MobiliancePayController(productType, reqInfo);
      break;
    case CYBERPAY:
      controller = new CyberpayController(productType, reqInfo);
      break;
    case PAYGATE:
      controller = new PaygateController(productType, reqInfo);
      break;
    }

    // Must run before openEntryPage, because it assigns webView and installs the clients and the
    // bridge.
    initWebView();

    controller.openEntryPage(webView);
  }

  @Override
  protected void onDestroy() {
    // Cancels any pending timeout so it cannot touch the WebView after destruction.
    stopLoading(null);
    super.onDestroy();
  }
}
