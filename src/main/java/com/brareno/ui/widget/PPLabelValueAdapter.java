/*
 * Fills a row layout holding two text views from PPLabelValueItem items: one view shows the item's
 * label, the other its value.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nwi.london2012p.R;

public class PPLabelValueAdapter<T extends PPLabelValueItem> extends PPCommonBaseAdapter<T> {
  
  public PPLabelValueAdapter(Context context) {
    super(context, R.layout.pp_row_label_and_value);
  }

  @Override
  protected void setItemContent(int position, View v, T item) {
    TextView tvLabel = (TextView) v.findViewById(R.id.pp_tv);
    TextView tvValue = (TextView) v.findViewById(R.id.pp_tv_value);
    
    // Both texts are set on every bind, so a recycled row never keeps the previous item's values.
    tvLabel.setText(item.getLabel());
    tvValue.setText(item.getValue());
  }
  

}
