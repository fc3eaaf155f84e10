/*
 * Shows a terms page in a WebView: it reads a link item from the launching intent and sets the
 * title from that item. It builds the page URL by formatting the item's URL resource with the host
 * of the configured target server. A loading layout stays visible until page progress reaches 100.
 * When it is hidden, the main scroll view jumps back to the top. A load error hides the WebView
 * and shows a dialog whose button acts as a back press, and the close button finishes the
 * activity.
 */
package com.brareno.ui.activity;

import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

public class PPEula extends PPBaseActivity {
  public static final String EXTRA_EULA_ITEM = "eula_item";

  private View loadingImage;
  private View loadingLayout;

  /**
   * Returns early when onCreate found no loading image, so layouts without that view skip all
   * toggling.
   */
  private void setLoading(boolean loading) {
    if (loadingImage == null) return;

    if (loading)
      loadingLayout.setVisibility(View.VISIBLE);
    else {
      final ScrollView scrollViewMain = (ScrollView) findViewById(R.id.scrollViewMain);

      if (scrollViewMain != null) {
        // Hiding the overlay also scrolls the main view back to the top, so newly loaded content
        // starts from its beginning.
        scrollViewMain.fullScroll(View.FOCUS_UP);
      }

      loadingLayout.setVisibility(View.GONE);
    }
  }

  private void setTitleAndContentWithUrl(WebView wv, EulaLinkItem eulaItem) {
    final TextView label = (TextView) findViewById(R.id.label);

    // The URL resource is a format string whose argument is the host found for the core config's
    // target server, so the same item follows whichever API server is configured.
    String eulaUrl =
        getString(eulaItem
            .getUrlRes(), RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance()
            .getConfig().targetServer).host);

    label.setText(getString(eulaItem.getTitleRes()));

    wv.loadUrl(eulaUrl);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pp_eula);

    LinearLayout layoutBase = (LinearLayout) findViewById(R.id.layoutBase);
    BitmapDrawable bmpDrawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.pp_bg_pattern);

    // Repeating in both axes tiles the pattern bitmap across the whole base layout instead of
    // stretching one copy.
    bmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    layoutBase.setBackgroundDrawable(bmpDrawable);

    this.loadingLayout = findViewById(R.id.layoutLoading);
    this.loadingImage = loadingLayout != null ? this.loadingLayout.findViewById(R.id.image) : null;

    if (loadingImage != null) {
      setLoading(true);
    }

    final WebView wv = (WebView) findViewById(R.id.wv);

    wv.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Only full progress ends loading; any lower value leaves the overlay visible.
        if (newProgress == 100) {
          setLoading(false);
        }
      }

    });

    wv.setWebViewClient(new WebViewClient() {

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The WebView is hidden so the failed page is not left on screen, and confirming the
        // dialog runs onBackPressed to leave the activity.
        wv.setVisibility(View.GONE);
        UIHelper.showConfirmDiag(PPEula.this, getString(R.string.pp_no_web_page),
            false, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                PPEula.this.onBackPressed();
              }
            });

      }
    });

    wv.getSettings().setJavaScriptEnabled(true);
    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    wv.setBackgroundColor(2131099679);

    // Without a link item there is no URL or title to show, so the activity is finished.
    EulaLinkItem eulaItem = (EulaLinkItem) getIntent().getParcelableExtra(EXTRA_EULA_ITEM);

    if (eulaItem != null) {
      setTitleAndContentWithUrl(wv, eulaItem);
    }
    else {
      finish();
    }

    Button btnClose = (Button) findViewById(R.id.btnClose);
    btnClose.setText(R.string.pp_close);
    btnClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

}
