package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nwi.london2012p.R;
import com.brareno.core.model.SnsService;

public class PPSNSConnDialog extends Dialog {
	/**
	 * For errors and cancels, svc is the service given to the constructor; for completion the
	 * service is chosen from the redirect URL.
	 */
	public static abstract interface PPChineseoAuthListener {
		public abstract void onComplete(Uri uri, SnsService svc);

		public abstract void onError(SnsService svc);

		public abstract void onCancel(SnsService svc);
	}


	/**
	 * Layout parameters that fill the parent's width.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
	    ViewGroup.LayoutParams.MATCH_PARENT,
	    ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Start page, loaded by setUpWebView.
	 */
	private Uri uri;

	/**
	 * The width and height for landscape dialogs, in DIP.
	 */
	private static final float[] DIMENSIONS_LANDSCAPE = {
	    460, 260
	};

	/**
	 * The width and height for portrait dialogs, in DIP.
	 */
	private static final float[] DIMENSIONS_PORTRAIT = {
	    280, 465
	};

	private Activity act;

	private PPChineseoAuthListener snsOauthListener;

	/**
	 * Custom scheme prefix that marks a redirect back to the app.
	 */
	private final String URL_HEADER = "brareno://";

	/**
	 * These substrings are matched anywhere in the redirect URL to pick the service, and weibo is
	 * checked before kaixin.
	 */
	private final String URL_WEIBO = "weibo";

	private final String URL_KAIXIN = "kaixin";

	/** The type of oauth request */
	private SnsService svc;

	/** ProgressDialog spinner that appears while the dialog is loading */
	private ProgressDialog mSpinner;

	/** The web view to display the login page */
	private WebView mWebView;
	/** Contains the actual dialog contents **/
	private LinearLayout mContent;

	private class PPWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean isFinished = false;
			if (url.startsWith(URL_HEADER)) {
				if (url.contains(URL_WEIBO)) {
					Uri u = Uri.parse(url);
					snsOauthListener.onComplete(u, SnsService.WEIBO);
					isFinished = true;
					stopSpinner();
					dismiss();
				} else if (url.contains(URL_KAIXIN)) {
					Uri u = Uri.parse(url);
					snsOauthListener.onComplete(u, SnsService.KAIXIN);
					isFinished = true;
					stopSpinner();
					dismiss();
				} else {
					isFinished = true;
					stopSpinner();
					dismiss();
					snsOauthListener.onError(svc);
				}
			} else {
				isFinished = super.shouldOverrideUrlLoading(view, url);
			}
			return isFinished;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page load shows the spinner, and onPageFinished or onReceivedError hides it
			// again.
			mSpinner.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			stopSpinner();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
		    String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			stopSpinner();
			dismiss();
			snsOauthListener.onError(svc);
		}
	}

	/**
	 * mContent must exist before this runs, because the WebView is added to it at the end; loading
	 * starts before the view is attached.
	 */
	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new PPWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes each page come from the network rather than from a cached copy.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.loadUrl(uri.toString());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.MATCH_PARENT,
		    FrameLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(lp);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		mContent.addView(mWebView);
	}

	public PPSNSConnDialog(Activity act, SnsService svc, Uri uri,
	    PPChineseoAuthListener oauthListener) {
		super(act);
		this.act = act;
		this.svc = svc;
		this.uri = uri;
		snsOauthListener = oauthListener;
	}

	/**
	 * Does nothing when the spinner has not been built yet or is already hidden.
	 */
	private void stopSpinner() {
		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
	}

	/**
	 * super.onBackPressed cancels the dialog when it is cancelable. That also runs the cancel
	 * listener set in onCreate, so the listener gets onError after onCancel.
	 */
	@Override
	public void onBackPressed() {
		stopSpinner();
		snsOauthListener.onCancel(svc);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner is built before setUpWebView, because loadUrl there can lead to
		// onPageStarted, which calls mSpinner.show().
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(act.getString(R.string.pp_loading_logging));

		// Cancelling the spinner, for example with back while it is showing, closes this dialog
		// too and reports an error.
		mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stopSpinner();
				dismiss();
				snsOauthListener.onError(svc);
			}
		});

		mContent = new LinearLayout(getContext());

		mContent.setOrientation(LinearLayout.VERTICAL);

		// Window features must be requested before content is added, so this comes before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setUpWebView();

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts the chosen DIP size to pixels with rounding: on a portrait screen with density
		// 1.5, 280 x 465 becomes 420 x 698.
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
		    : DIMENSIONS_LANDSCAPE;
		addContentView(mContent, new FrameLayout.LayoutParams(
		    (int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If stopping the WebView throws, the catch still dismisses the dialog and reports
				// onError, so the listener is told either way.
				try {
					mWebView.stopLoading();
					if (mSpinner != null && mSpinner.isShowing()) {
						stopSpinner();
					}
					dismiss();
					snsOauthListener.onError(svc);

				} catch (Throwable t) {
					dismiss();
					snsOauthListener.onError(svc);
				}
			}
		});
	}

}
