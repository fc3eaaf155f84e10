package com.brareno.ui.widget;

/** A row naming a linked page: its label and its address, both string resources. */
public interface PPLabelLinkItem {
	int getLabelRes();

	int getUrlRes();
}
