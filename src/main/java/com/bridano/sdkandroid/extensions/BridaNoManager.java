package com.bridano.sdkandroid.extensions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.FetchThumbnailsAndBanners;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.PlacementWithZone;
import com.bridano.sdkandroid.core.SendStartRequest;
import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * This class will be use to display a bridano video
 */
public class BridaNoManager extends BridaNoManagerBase {

	/**
	 * The tag used to show logs
	 */
	private static final String TAG = "BridaNoManager";

	/**
	 * Constructor
	 * @param parentContext the parent context use to fetch thumbnails and banners.
	 * @param parameters the parameters use for the SDK.
	 */
	BridaNoManager(Context parentContext, Parameters parameters) {
		super(parentContext, parameters);
	}

	/**
	 * Opens the player for a placement. Playback needs a campaign, a context and settings. With no
	 * campaign it logs and reports error 1501. With no context or settings it only logs, and
	 * mRunning is left unchanged.
	 */
	private void playAdForPlacementOnline(Context context, String placementCode, String zoneId, int animation) {
		//We check if a video is available
		Campaign campaign = getVideoAvailableForPlacement(placementCode, zoneId);
		if (campaign != null) {
			Logger.log((mParameters!=null && mParameters.isVerboseTag()), "com.bridano.sdkandroid", "[BridaNo]\u00a0Playing a video for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);
			if (context == null || mSetting == null) {
				Logger.log((mParameters!=null && mParameters.isVerboseTag()), "com.bridano.sdkandroid", "[BridaNo] You must pass a valid context", Logger.LOG_STATE.LOG_ERROR);
			} else {
				//Mark the manager as running so no other video is started meanwhile
				mRunning = true;
				//We send a callback to the SDK clients to notify that the ads is about to be display
				BridaNoCallBack bridaNoCallBack = adFormatRouter.callbackForPlacement.get(new PlacementWithZone(placementCode, zoneId));
				if (bridaNoCallBack != null) {
					bridaNoCallBack.bridaNoViewWillAppear();
				}
				// The fetch is started only when the campaign has a thumbnail link and the file is
				// missing from vc_thumbnails. The status is set to TSAVE right after the fetch is
				// started.
				if (campaign.getThumbnailLink() != null && !checkThumbnailAndBanner(campaign, ManageFile.DirectoryName.vc_thumbnails)) {
					//If the file is not found, we fetch it from the server.
					new FetchThumbnailsAndBanners(mParentContext.getApplicationContext(), campaign.getThumbnailLink(), FetchThumbnailsAndBanners.ImageType.THUMBNAIL, campaign);
					campaign.setStatus(Campaign.Status.TSAVE);
				}
				if (mSetting.getAnalyticsViewLogCode() != null && mUserInfos != null && mUserInfos.getAppName() != null) {
					Analytics.addAnalytics(Analytics.EventType.VIEW, null, mSetting.getAnalyticsViewLogCode(), null, null, mUserInfos.getAppName());
				}
				// The start request is sent before the activity launches, so it goes out even if
				// startActivity then fails.
				new SendStartRequest(this, mSetting.getStartView(), campaign, this, 0, 0);
				//We launch the movie activity
				Intent i = new Intent(context, MovieActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("placementWithZone", new PlacementWithZone(placementCode, zoneId));
				bundle.putSerializable("campaign", campaign);
				bundle.putSerializable("settings", mSetting);
				// -1 means no animation. The "animation" key is then left out of the bundle
				// entirely.
				if (animation != -1) {
					bundle.putInt("animation", animation);
				}
				i.putExtras(bundle);
				// The context may be a non-Activity context. Starting an activity from one without
				// FLAG_ACTIVITY_NEW_TASK throws.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

		} else {
			Logger.log((mParameters!=null && mParameters.isVerboseTag()), "com.bridano.sdkandroid", "[BridaNo] No video is ready to play for the placement code given : " + placementCode, Logger.LOG_STATE.LOG_ERROR);
			if (mSetting != null && mSetting.getAnalyticsErrorLogCode() != null && mUserInfos != null && mUserInfos.getAppName() != null && mParameters != null) {
				Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSetting.getAnalyticsErrorLogCode(), "1501 : Video not available", "BridaNoManager" + " - " + getGameId() + " - " + placementCode, mUserInfos.getAppName());
			}
		}
	}

	public void playAdForPlacement(Context context, String placementCode, String zoneId, int animation) {
		// An inactive manager and a video already running both take the else branch, so a second
		// call during playback is ignored.
		if (active && !mRunning) {
			playAdForPlacementOnline(context, placementCode, zoneId, animation);
		} else {
			Logger.log((mParameters!=null && mParameters.isVerboseTag()), "com.bridano.sdkandroid", "[BridaNo] BridaNo was disabled by our server, canceling video.", Logger.LOG_STATE.LOG_INFO);
		}
	}
}
