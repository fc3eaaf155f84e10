package com.brareno.ui.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.brareno.ui.internal.UIHelper;

/**
 * Base of every SDK screen: locks the screen to the orientation UIHelper resolved, the same way
 * BrareNoMain does. It sets no content, so subclasses may still request window features after
 * super.onCreate.
 */
public abstract class PPBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.doRotateScreen(this, UIHelper.getScreenOrientation(this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The superclass never sees a rotation away from the locked orientation.
		int orientation = UIHelper.getScreenOrientation(this);
		if (newConfig.orientation != orientation) {
			newConfig.orientation = orientation;
		}
		super.onConfigurationChanged(newConfig);
	}
}
