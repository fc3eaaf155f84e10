package com.brareno.core.internal.model;

import lombok.Getter;

/** A banner of the dashboard: its image and the address a tap opens. */
@Getter
public class Banner {
	private String imgUrl;
	private String url;
}
