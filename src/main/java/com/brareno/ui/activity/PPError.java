/*
 * Shows an error screen, taking the error type from the ERROR_TYPE extra. onCreate sets the window
 * flags and then initView inflates the layout. The close button and back both call exit, while a
 * retry button appears only for timeout and connection errors.
 */
package com.brareno.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nwi.london2012p.R;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;

public class PPError extends PPBaseActivity {
	public static String ERROR_TYPE_UNKNOWN = "UNKNOWN";

	/**
	 * With the WHITELABEL extra set, it finishes with RESULT_CODE_FINISH and tells the delegate
	 * the UI of the given UI_TYPE disappeared. Otherwise UIHelper.exitToGame handles leaving.
	 */
	private void exit() {
		Bundle extras = getIntent().getExtras();
		if (extras.getBoolean("WHITELABEL", false)) {
			setResult(UIHelper.RESULT_CODE_FINISH);
			PPDelegate.UIType uiType = (PPDelegate.UIType) getIntent().getExtras().getSerializable("UI_TYPE");
			PPImpl.getInstance().getDelegate().onBrareNoDisappear(uiType);
			finish();
		} else {
			UIHelper.exitToGame(this);
		}
	}

	public void initView(String errorType) {
		setContentView(R.layout.pp_error);

		final TextView ppNick = (TextView) findViewById(2131362134);
		if (ppNick != null && PPCore.getInstance().isLoggedIn()) {
			ppNick.setText(UIHelper.getUserName(getApplicationContext()));
		}

		ImageButton ppClose = (ImageButton) findViewById(2131362135);
		ppClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

		// Matches on fully qualified class names as strings, so ERROR_TYPE must hold such a name.
		// Any other value, including UNKNOWN, gets no retry button.
		if (errorType.equals(TimeoutException.class.getName())
				|| errorType.equals(ConnectException.class.getName())
				|| errorType.equals(HttpHostConnectException.class.getName())) {
			this.findViewById(2131361936).setVisibility(View.GONE);
			Button btnRetry = (Button) this.findViewById(2131361935);
			btnRetry.setVisibility(View.VISIBLE);
			btnRetry.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// RESULT_CODE_UPDATE tells the calling activity to retry its request.
					PPError.this.setResult(UIHelper.RESULT_CODE_UPDATE);
					PPError.this.finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// requestWindowFeature must run before setContentView, which happens inside initView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		String errorType = getIntent().getExtras().getString("ERROR_TYPE");
		initView(errorType);
	};
}
