package com.bridano.sdkandroid.core;

import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

/**
 * Tells the campaign's tracker URLs of the events that happen.
 */
public class Tracker {

	/**
	 * GETs the campaign's tracker URL for the event on the network thread, its tokens filled by
	 * the settings; [PERCENT] takes percent. Nothing is sent when the campaign has no such tracker.
	 */
	public static void sendTrackersInCampaignForTrackingEvents(Parameters parameters, Campaign campaign, final Campaign.TrackersType trackersType, String percent, SettingsApp settings, final String tag) {
		final boolean verbose = parameters != null && parameters.isVerboseTag();
		String url = campaign != null ? campaign.getTrackerURLFromName(trackersType) : null;
		if (url == null || url.isEmpty()) {
			Logger.log(verbose, tag, "[BridaNo] No tracker for " + trackersType, Logger.LOG_STATE.LOG_DEV);
			return;
		}

		if (settings != null) {
			HashMap<String, Object> opts = new HashMap<>();
			opts.put("[PERCENT]", percent);
			url = settings.generateUrlWithData(url, opts, BridaNoManagerBase.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
		}

		final String trackerUrl = url;
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				try {
					int code = Utils.httpRequest("GET", trackerUrl, null, null, null, 0, 0);
					Logger.log(verbose, tag, "[BridaNo] Tracker " + trackersType + " sent, HTTP " + code, Logger.LOG_STATE.LOG_INFO);
				} catch (IOException e) {
					Logger.log(verbose, tag, "[BridaNo] Tracker " + trackersType + " not sent: " + e, Logger.LOG_STATE.LOG_ERROR);
				}
			}
		});
	}
}
