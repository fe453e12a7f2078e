package com.bridano.sdkandroid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's state once initialised: the settings from the server, the consent, the callbacks and
 * the campaigns that are ready for each placement. The last one created is the one that
 * getInstance returns.
 */
public abstract class BridaNoManagerBase implements SendStartRequest.StartRequestListener {
	private static final String TAG = "BridaNoManagerBase";

	private static volatile BridaNoManagerBase instance = null;

	protected final Context mParentContext;
	protected final Parameters mParameters;
	protected final UserInfos mUserInfos;
	protected final AdFormatRouter adFormatRouter = new AdFormatRouter();
	/**
	 * Null until the server's settings are loaded.
	 */
	protected volatile SettingsApp mSetting;
	/**
	 * False until the server's settings say that the SDK is active.
	 */
	protected volatile boolean active;
	/**
	 * True while a video plays; no other may start meanwhile.
	 */
	protected boolean mRunning;

	private volatile boolean userConsent;
	private volatile boolean gdprApplicable;
	private final Map<PlacementWithZone, Campaign> mCampaigns = Collections.synchronizedMap(new HashMap<PlacementWithZone, Campaign>());
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	protected BridaNoManagerBase(Context parentContext, Parameters parameters) {
		mParentContext = parentContext.getApplicationContext();
		mParameters = parameters;
		mUserInfos = new UserInfos(mParentContext);
		instance = this;
	}

	public static BridaNoManagerBase getInstance() {
		return instance;
	}

	private boolean isVerbose() {
		return mParameters != null && mParameters.isVerboseTag();
	}

	/**
	 * Loads the settings of the appId from the server, on the network thread.
	 */
	public void init() {
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String body = Utils.httpGet(Utils.getServerUrl(mParentContext) + "settings?appId=" + Utils.encode(getGameId()));
					if (body == null)
						throw new IOException("the server has no settings for the appId " + getGameId());
					JSONObject settings = new JSONObject(body);
					mSetting = new SettingsApp(settings);
					active = settings.optBoolean("active");
					Logger.log(isVerbose(), TAG, "[BridaNo] Settings loaded, active = " + active, Logger.LOG_STATE.LOG_INFO);
				} catch (Exception e) {
					Logger.log(isVerbose(), TAG, "[BridaNo] Settings not loaded: " + e, Logger.LOG_STATE.LOG_ERROR);
				}
			}
		});
	}

	public void setUserConsent(boolean userConsent) {
		this.userConsent = userConsent;
	}

	public boolean hasUserConsent() {
		return userConsent;
	}

	public void setGDRPApplicable(boolean gdprApplicable) {
		this.gdprApplicable = gdprApplicable;
	}

	public boolean isGDRPApplicable() {
		return gdprApplicable;
	}

	public void setBridaNoCallBack(String placementCode, String zoneId, BridaNoCallBack bridaNoCallBack) {
		adFormatRouter.callbackForPlacement.put(new PlacementWithZone(placementCode, zoneId), bridaNoCallBack);
	}

	public void setVerboseTag(boolean verboseTag) {
		mParameters.setVerboseTag(verboseTag);
	}

	/**
	 * Asks the server for a campaign on the network thread and downloads its video and thumbnail.
	 * Then callBack, or the placement's callback when it is null, is told on the main thread
	 * whether an ad is available.
	 */
	public void requestAdForPlacement(final String placementCode, final String zoneId, final BridaNoCallBack callBack) {
		final PlacementWithZone placementWithZone = new PlacementWithZone(placementCode, zoneId);
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				boolean available = false;
				Campaign campaign = null;
				try {
					String body = Utils.httpGet(Utils.getServerUrl(mParentContext) + "campaign?appId=" + Utils.encode(getGameId())
							+ "&placementCode=" + Utils.encode(placementCode) + "&zoneId=" + Utils.encode(zoneId)
							+ "&userConsent=" + userConsent + "&gdprApplicable=" + gdprApplicable);
					if (body != null) {
						campaign = new Campaign(new JSONObject(body));
						ManageFile.download(campaign.getMovieUrl(), ManageFile.getMovieFile(mParentContext, campaign));
						if (campaign.getThumbnailLink() != null)
							FetchThumbnailsAndBanners.fetch(mParentContext, campaign.getThumbnailLink(), FetchThumbnailsAndBanners.ImageType.THUMBNAIL, campaign);
						mCampaigns.put(placementWithZone, campaign);
						available = true;
					}
					Logger.log(isVerbose(), TAG, "[BridaNo] Ad available for the placement " + placementCode + ": " + available, Logger.LOG_STATE.LOG_INFO);
				} catch (Exception e) {
					ManageFile.removeTruncatedMovie(mParentContext, campaign);
					Logger.log(isVerbose(), TAG, "[BridaNo] Ad request failed for the placement " + placementCode + ": " + e, Logger.LOG_STATE.LOG_ERROR);
				}

				final boolean adAvailable = available;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						BridaNoCallBack target = callBack != null ? callBack : adFormatRouter.callbackForPlacement.get(placementWithZone);
						if (target != null) {
							if (adAvailable)
								target.bridaNoAdAvailable();
							else
								target.bridaNoAdNotAvailable();
						}
					}
				});
			}
		});
	}

	public boolean videoIsAvailableForPlacement(String placementCode, String zoneId) {
		return getVideoAvailableForPlacement(placementCode, zoneId) != null;
	}

	/**
	 * @return the campaign stored for the placement when its video is in vc_videos, else null
	 */
	public Campaign getVideoAvailableForPlacement(String placementCode, String zoneId) {
		Campaign campaign = mCampaigns.get(new PlacementWithZone(placementCode, zoneId));
		if (campaign != null && ManageFile.getMovieFile(mParentContext, campaign).exists())
			return campaign;
		return null;
	}

	/**
	 * @return true when the campaign's thumbnail is in the directory
	 */
	public boolean checkThumbnailAndBanner(Campaign campaign, ManageFile.DirectoryName directoryName) {
		return ManageFile.getImageFile(mParentContext, directoryName.name(), campaign.getThumbnailLink()).exists();
	}

	/**
	 * The video of the placement ended: its callback is told, its campaign is used up and the next
	 * video may play.
	 */
	public void completeVideoPlayer(PlacementWithZone placementWithZone, String state) {
		mCampaigns.remove(placementWithZone);
		mRunning = false;
		BridaNoCallBack bridaNoCallBack = adFormatRouter.callbackForPlacement.get(placementWithZone);
		if (bridaNoCallBack != null)
			bridaNoCallBack.bridaNoVideoPlayerComplete(state);
	}

	/**
	 * The ad's screens closed: the placement's callback is told.
	 */
	public void viewDidDisappear(PlacementWithZone placementWithZone, String state) {
		BridaNoCallBack bridaNoCallBack = adFormatRouter.callbackForPlacement.get(placementWithZone);
		if (bridaNoCallBack != null)
			bridaNoCallBack.bridaNoViewDidDisappear(state);
	}

	@Override
	public void onStartRequestDone(Campaign campaign, boolean accepted) {
		Logger.log(isVerbose(), TAG, "[BridaNo] Start request of the campaign " + campaign.getCampaignCode() + (accepted ? " accepted" : " refused"),
				accepted ? Logger.LOG_STATE.LOG_INFO : Logger.LOG_STATE.LOG_ERROR);
	}

	/**
	 * Sends the exception reports; called when the main activity starts.
	 */
	public void onStart() {
		ExceptionReporter.getInstance(mParentContext).sendExceptions();
	}

	/**
	 * Sends the queued analytics; called when the main activity stops.
	 */
	public void onStop() {
		Analytics.sendAnalytics(mParentContext);
	}

	public String getGameId() {
		return mParameters.getAppId();
	}

	public UserInfos getUserInfos() {
		return mUserInfos;
	}

	public SettingsApp getSetting() {
		return mSetting;
	}

	public Context getContext() {
		return mParentContext;
	}
}
