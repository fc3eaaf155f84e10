package com.brareno.ui.widget;

import com.brareno.core.model.PagingParam;

/** Asked for the next page when the user taps a list's "more" row. */
public interface OnMoreListener {
	void onMore(PagingParam next);
}
