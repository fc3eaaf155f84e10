package com.brareno.ui.activity;

/**
 * A tab of the dashboard (BrareNoMain). Each tab loads its data once it is created and reports the
 * end of that load with initFinished.
 */
public abstract class PPMainActivity extends PPTitleActivity {

	/** The tab's load is done: the loading overlay goes and the next reload may start. */
	void initFinished() {
		stopLoadingSplash();
	}
}
