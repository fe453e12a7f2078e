/*
 * Declares every call an application makes: init, callbacks, consent and GDPR flags, ad requests,
 * availability checks, playback and verbose logging. Most calls come in pairs, one that takes a
 * zoneId and one that does not, so a placement may also be addressed by placement code and zone
 * together.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * The calls that an application makes on the SDK.
 */
public abstract class BridaNoBase {
	public abstract void init(Context context, String appId);

	public abstract void init(Context context, String appId, boolean userConsent, boolean isGDRPApplicable);

	public abstract void setBridaNoCallBack(String placementCode, BridaNoCallBack bridaNoCallBack);

	public abstract void setBridaNoCallBack(String placementCode, String zoneId, BridaNoCallBack bridaNoCallBack);

	public abstract void setUserConsent(boolean userConsent);

	public abstract boolean hasUserConsent();

	public abstract void setGDPRApplicable(boolean GDRPApplicable);

	public abstract boolean isGDPRApplicable();

	public abstract void requestAdForPlacement(String placementCode, BridaNoCallBack callBack);

	public abstract void requestAdForPlacement(String placementCode, String zoneId, BridaNoCallBack callBack);

	public abstract boolean videoIsAvailableForPlacement(String placementCode);

	public abstract boolean videoIsAvailableForPlacement(String placementCode, String zoneId);

	public abstract void playAdForPlacement(Context context, String placementCode, int animationRes);

	public abstract void playAdForPlacement(Context context, String placementCode, String zoneId, int animationRes);

	/**
	 * With Logger, verbose decides whether info and developer messages reach the Android log;
	 * errors are logged either way.
	 */
	public abstract void setVerboseTag(boolean verboseTag);
}
