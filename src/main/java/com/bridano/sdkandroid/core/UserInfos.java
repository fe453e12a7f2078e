package com.bridano.sdkandroid.core;

import android.content.Context;

/**
 * What the SDK knows of the application that hosts it.
 */
public class UserInfos {
	private final String appName;

	UserInfos(Context context) {
		appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String getAppName() {
		return appName;
	}
}
