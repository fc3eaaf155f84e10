/*
 * Shows the web page of the "url" extra in a WebView over a tiled background, with the page title
 * in a label and a close button. A loading overlay covers the view until progress reaches 100, and
 * a load error hides the page and offers a dialog that closes the screen.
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
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.ui.internal.UIHelper;

/**
 * The in-app browser: shows the page of the extra "url" (a banner's link) in a WebView, with the
 * page's title, a loading overlay and a close button. Links open in the same view.
 */
public class PPInLinkWebViewActivity extends PPBaseActivity {

	/**
	 * May be null when the layout lacks layoutLoading, so every use goes through setLoading.
	 */
	private View loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuses the pp_eula layout, which must hold layoutBase, label, wv and btnClose; only
		// layoutLoading may be missing.
		setContentView(R.layout.pp_eula);

		LinearLayout layoutBase = (LinearLayout) findViewById(R.id.layoutBase);
		// The cast requires pp_bg_pattern to be a bitmap; REPEAT on both axes tiles it instead of
		// stretching it.
		BitmapDrawable bmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.pp_bg_pattern);
		bmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layoutBase.setBackgroundDrawable(bmpDrawable);

		loadingLayout = findViewById(R.id.layoutLoading);
		// The overlay stays until the page reports full progress or an error.
		setLoading(true);

		final TextView label = (TextView) findViewById(R.id.label);
		final WebView wv = (WebView) findViewById(R.id.wv);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Intermediate progress values keep the overlay; only 100 hides it.
				if (newProgress == 100) {
					setLoading(false);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				label.setText(title);
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The page is hidden; confirming the message leaves the browser.
				wv.setVisibility(View.GONE);
				setLoading(false);
				UIHelper.showConfirmDiag(PPInLinkWebViewActivity.this, getString(R.string.pp_no_web_page), false,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			}
		});
		// JavaScript is on, so pages that depend on scripts render.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setText(R.string.pp_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("url");
		// Without a url the screen closes at once; finish takes effect after onCreate returns, so
		// the view setup above still runs.
		if (url == null) {
			finish();
		} else {
			wv.loadUrl(url);
		}
	}

	/** The overlay is optional in the layout. */
	private void setLoading(boolean loading) {
		if (loadingLayout != null) {
			loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}
}
