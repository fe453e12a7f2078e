/*
 * Plays a video campaign for a placement. showVideo checks the server-driven active flag and
 * mRunning, then playVideo looks up a ready campaign, marks the player running, notifies the
 * placement's callback, starts a thumbnail download if none is stored, records a view event and
 * sends a start request. It then launches MovieActivity with the placement, campaign and settings
 * in a bundle. When no campaign is ready, it logs the miss and records an error event instead.
 */
package com.bridano.sdkandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.PlacementWithZone;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.FetchThumbnailsAndBanners;
import com.bridano.sdkandroid.core.SendStartRequest;
import com.bridano.sdkandroid.extensions.MovieActivity;

public class VideoPlayer extends BridaNoManagerBase {
	VideoPlayer(Context c, Parameters parameters) {
		super(c, parameters);
	}

	/**
	 * Relies on showVideo having checked active and mRunning; calling it directly would skip both
	 * checks.
	 */
	private void playVideo(Context context, String placementCode, String key, int animationType){
		Campaign campaign = getVideoAvailableForPlacement(placementCode,key);
		if(campaign != null){
    		Logger.log(mParameters != null && mParameters.isVerboseTag(), "com.bridano.sdkandroid", "[BridaNo]\u00a0Playing a video for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);

			// Without a context or mSetting nothing is launched and mRunning stays false, so a
			// later showVideo call can still play.
			if(context != null && mSetting != null){
				// Set before the activity starts, so showVideo refuses a second call while this
				// video is running.
				mRunning = true;
                // The lookup key is a new object built from the same placement code and zone, so a
                // callback is found only if PlacementWithZone compares by value.
                final BridaNoCallBack callback = adFormatRouter.callbackForPlacement.get(new PlacementWithZone(placementCode, key));
                if(callback != null){
                	callback.bridaNoViewWillAppear();
                }

                // A download starts only when the campaign names a thumbnail and
                // checkThumbnailAndBanner finds none stored in vc_thumbnails, the directory
                // LandingFragment later reads it from.
                if(campaign.getThumbnailLink() != null && !checkThumbnailAndBanner(campaign, ManageFile.DirectoryName.vc_thumbnails)){
                    new FetchThumbnailsAndBanners(mParentContext.getApplicationContext(), campaign.getThumbnailLink(), FetchThumbnailsAndBanners.ImageType.THUMBNAIL, campaign);
                    campaign.setStatus(Campaign.Status.TSAVE);
                }  
				if(mSetting.getAnalyticsViewLogCode() != null && mUserInfos != null && mUserInfos.getAppName() != null){
					Analytics.addAnalytics(Analytics.EventType.VIEW, null, mSetting.getAnalyticsViewLogCode(), null, null, mUserInfos.getAppName());
				}
				new SendStartRequest(this, mSetting.getStartView(), campaign, this, 0, 0);

				Intent intent = new Intent(context, MovieActivity.class);
				Bundle bundle = new Bundle();
				// These three keys are the same ones LandingFragment.newInstance stores and
				// LandingFragment.onCreate reads back.
				bundle.putSerializable("placementWithZone", new PlacementWithZone(placementCode, key));
				bundle.putSerializable("campaign", campaign);
				bundle.putSerializable("settings", mSetting);
				// -1 means no animation, and the extra is then left out of the bundle.
				if(animationType != -1){
					bundle.putInt("animation",animationType);
				}
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //required when the given context is not an activity
				context.startActivity(intent);
			}else{
				Logger.log(mParameters != null && mParameters.isVerboseTag(), "com.bridano.sdkandroid", "[BridaNo] You must pass a valid context", Logger.LOG_STATE.LOG_ERROR);
			}
		}else{
			Logger.log(mParameters != null && mParameters.isVerboseTag(), "com.bridano.sdkandroid", "[BridaNo] No video is ready to play for the placement code given : " + placementCode, Logger.LOG_STATE.LOG_ERROR);

			// The error event is recorded only when settings, the app name and mParameters are all
			// present; otherwise the log line above is the only record of the miss.
			if(mSetting != null && mSetting.getAnalyticsErrorLogCode() != null && mUserInfos != null && mUserInfos.getAppName() != null && mParameters != null) {
				Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSetting.getAnalyticsErrorLogCode(), "1501 : Video not available", "BridaNoManager - " + getGameId() + " - " + placementCode, mUserInfos.getAppName());
			}
		}
	}

	public void showVideo(Context context, String placementCode, String placementZone, int animationType){
        // The same "disabled by our server" message is also logged when mRunning is already
        // true.
        if(active && !mRunning){
			playVideo(context, placementCode, placementZone, animationType);
        }else{
			Logger.log(mParameters != null && mParameters.isVerboseTag(), "com.bridano.sdkandroid", "[BridaNo] BridaNo was disabled by our server, canceling video.", Logger.LOG_STATE.LOG_INFO);
        }
	}
}
