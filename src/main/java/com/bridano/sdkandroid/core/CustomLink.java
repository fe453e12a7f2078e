package com.bridano.sdkandroid.core;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A custom entry of the web view's overflow menu.
 */
public class CustomLink implements Serializable {
	private final String title;
	private final String url;

	CustomLink(JSONObject json) {
		title = json.optString("title");
		url = json.optString("url");
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
