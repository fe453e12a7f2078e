/*
 * Turns volume broadcasts into mute and unmute tracker requests for the campaign being shown. It
 * passes the campaign and settings it was built with to Tracker, which sends each request on the
 * network thread. It keeps no state between broadcasts and compares only the two volumes that each
 * broadcast carries.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Receives the volume changes while the player shows, and fires the mute tracker when the media
 * volume falls to 0 and the unmute tracker when it rises from 0.
 */
public class VolumeReceiver extends BroadcastReceiver {
	private static final String TAG = "VolumeReceiver";
	private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
	private static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	private static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

	private final Campaign mCampaign;
	private final SettingsApp mSetting;

	public VolumeReceiver(Campaign campaign, SettingsApp setting) {
		mCampaign = campaign;
		mSetting = setting;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a stream type reads as -1 and is skipped, as is a change to any
		// stream but media.
		if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_MUSIC)
			return;

		// Missing extras read as 0, so a broadcast carrying only a new value of 3 looks like a
		// rise from 0 and fires unmute.
		int volume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0);
		int previousVolume = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, 0);
		// A change between two non-zero levels, such as 5 to 3, fires nothing, and so does 0 to 0;
		// the null percent fills [PERCENT] with "".
		if (previousVolume > 0 && volume == 0)
			Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoVolumeMute, null, mSetting, TAG);
		else if (previousVolume == 0 && volume > 0)
			Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoVolumeUnmute, null, mSetting, TAG);
	}
}
