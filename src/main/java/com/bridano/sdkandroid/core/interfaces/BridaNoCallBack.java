package com.bridano.sdkandroid.core.interfaces;

/**
 * Statuses of the SDK for one placement, always called on the main thread. The states are the
 * names of {@link com.bridano.sdkandroid.core.Campaign.State} (OK, CANCEL, ERROR).
 */
public interface BridaNoCallBack {
	void bridaNoAdAvailable();

	void bridaNoAdNotAvailable();

	void bridaNoViewWillAppear();

	void bridaNoVideoPlayerComplete(String state);

	void bridaNoViewDidDisappear(String state);
}
