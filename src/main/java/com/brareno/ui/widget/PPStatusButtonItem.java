package com.brareno.ui.widget;

/** A row of a title and a button that shows a state (selected or not). */
public interface PPStatusButtonItem {
	String getTitle();

	String getButtonText();

	boolean isSelected();
}
