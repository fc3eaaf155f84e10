/*
 * Binds each PPLabelLinkItem to a single-label row layout, setting the label from the item's label
 * resource id.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PPLabelLinkAdapter<T extends PPLabelLinkItem> extends PPCommonBaseAdapter<T> {
  public PPLabelLinkAdapter(Context context) {
    super(context, R.layout.pp_row_label);
  }
  
  @Override
  protected void setItemContent(int position, View v, T item) {
    TextView tvLabel = (TextView) v.findViewById(R.id.pp_tv);
    // setText with an int reads the value as a string resource id.
    tvLabel.setText(item.getLabelRes());
  }
}
