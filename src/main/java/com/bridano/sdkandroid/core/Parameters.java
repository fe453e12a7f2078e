/*
 * Holds the SDK's application id and verbose flag in one lazily created instance, with volatile
 * fields so that a value set on one thread is seen by every other.
 */
package com.bridano.sdkandroid.core;

/**
 * Process-wide values of the SDK: the application id and the verbose flag.
 */
public class Parameters {
	private static volatile Parameters instance = null;

	private volatile String appId;
	private volatile boolean verboseTag;

	/**
	 * The class lock keeps two racing first calls from each creating an instance.
	 */
	public static synchronized Parameters getInstance() {
		if (instance == null) {
			instance = new Parameters();
		}
		return instance;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isVerboseTag() {
		return verboseTag;
	}

	public void setVerboseTag(boolean verboseTag) {
		this.verboseTag = verboseTag;
	}
}
