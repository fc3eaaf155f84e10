package com.brareno.ui.widget;

/** A row of a label and its value. */
public interface PPLabelValueItem {
	String getLabel();

	String getValue();
}
