package com.bridano.sdkandroid.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An ad campaign as the server sends it for a placement: its video, its landing screen, its web
 * view options and the tracker URL of each event.
 */
public class Campaign implements Serializable {

	/**
	 * TSAVE: the thumbnail is being saved to vc_thumbnails.
	 */
	public enum Status {
		TSAVE
	}

	/**
	 * How the player ended, as given to the callbacks.
	 */
	public enum State {
		OK,
		CANCEL,
		ERROR
	}

	/**
	 * The events that have a tracker; the names are the keys of the server's "trackers" object.
	 */
	public enum TrackersType {
		AdImpression,
		AdVideoStart,
		AdVideoPlay,
		AdVideoPause,
		AdVideoFirstQuartile,
		AdVideoMidpoint,
		AdVideoThirdQuartile,
		AdVideoProgressXX,
		AdVideoComplete,
		AdVideoGuaranteedFirstQuartile,
		AdVideoGuaranteedMidpoint,
		AdVideoGuaranteedThirdQuartile,
		AdVideoGuaranteedProgressXX,
		AdVideoGuaranteedComplete,
		AdVideoGuaranteedValidate,
		AdVideoVolumeMute,
		AdVideoVolumeUnmute,
		AdUserCancel,
		AdUserBackToGame,
		AdError,
		AdLandingClickThruLink,
		AdLandingClickThruThumbnail,
		AdLandingClickThruMainRedirect,
		AdWebViewClickThruActionButton,
		AdWebViewClickThruShareButton,
		AdWebViewClickThruBrowserButton,
		AdWebViewClickThruCustomActivity
	}

	private final String campaignCode;
	private final String viewCode;
	private final String placementCode;
	private final String placementType;
	private final String transactionId;
	private final String movieUrl;
	private final String movieName;
	private final String thumbnailLink;
	private final String companionClickThrough;
	private final String leadUrl;
	private final String leadText;
	private final String landingHeaderText;
	private final String rewardName;
	private final String rewardAmount;
	private final String webviewTitle;
	private final String shareString;
	private final String shareUrl;
	private final String browserUrl;
	private int duration;
	private int guaranteedDuration;
	private final int playerCloseDelay;
	private final int playerAutoHideControlsDelay;
	private final int landingCloseDelay;
	private final int hideLandingLink;
	private final boolean noSkipEnabled;
	private final boolean hideClose;
	private final boolean playerAutoHideControlsDisabled;
	private final boolean playerEnableAutoTransition;
	private final boolean webviewDisabled;
	private final boolean displayActionOverflowEnabled;
	private final boolean presentShareOptionEnabled;
	private final boolean presentBrowserOptionEnabled;
	private final HashMap<String, String> trackers = new HashMap<>();
	private final CustomLink[] customActivities;
	private Status status;

	public Campaign(JSONObject json) {
		campaignCode = Utils.optString(json, "campaignCode");
		viewCode = Utils.optString(json, "viewCode");
		placementCode = Utils.optString(json, "placementCode");
		placementType = Utils.optString(json, "placementType");
		transactionId = Utils.optString(json, "transactionId");
		movieUrl = Utils.optString(json, "movieUrl");
		movieName = Utils.optString(json, "movieName");
		thumbnailLink = Utils.optString(json, "thumbnailLink");
		companionClickThrough = Utils.optString(json, "companionClickThrough");
		leadUrl = Utils.optString(json, "leadUrl");
		leadText = Utils.optString(json, "leadText");
		landingHeaderText = Utils.optString(json, "landingHeaderText");
		rewardName = Utils.optString(json, "rewardName");
		rewardAmount = Utils.optString(json, "rewardAmount");
		webviewTitle = Utils.optString(json, "webviewTitle");
		shareString = Utils.optString(json, "shareString");
		shareUrl = Utils.optString(json, "shareUrl");
		browserUrl = Utils.optString(json, "browserUrl");
		duration = json.optInt("duration");
		guaranteedDuration = json.optInt("guaranteedDuration");
		playerCloseDelay = json.optInt("playerCloseDelay");
		// -1 means unset: the player then takes the delay from the settings.
		playerAutoHideControlsDelay = json.optInt("playerAutoHideControlsDelay", -1);
		landingCloseDelay = json.optInt("landingCloseDelay");
		hideLandingLink = json.optInt("hideLandingLink");
		noSkipEnabled = json.optBoolean("noSkipEnabled");
		hideClose = json.optBoolean("hideClose");
		playerAutoHideControlsDisabled = json.optBoolean("playerAutoHideControlsDisabled");
		playerEnableAutoTransition = json.optBoolean("playerEnableAutoTransition");
		webviewDisabled = json.optBoolean("webviewDisabled");
		displayActionOverflowEnabled = json.optBoolean("displayActionOverflowEnabled");
		presentShareOptionEnabled = json.optBoolean("presentShareOptionEnabled");
		presentBrowserOptionEnabled = json.optBoolean("presentBrowserOptionEnabled");

		JSONObject trackersJson = json.optJSONObject("trackers");
		if (trackersJson != null) {
			Iterator<String> names = trackersJson.keys();
			while (names.hasNext()) {
				String name = names.next();
				trackers.put(name, Utils.optString(trackersJson, name));
			}
		}

		JSONArray links = json.optJSONArray("customActivities");
		customActivities = new CustomLink[links != null ? links.length() : 0];
		for (int i = 0; i < customActivities.length; i++) {
			customActivities[i] = new CustomLink(links.optJSONObject(i));
		}
	}

	/**
	 * @return the tracker URL of the event, or null when the campaign has none
	 */
	public String getTrackerURLFromName(TrackersType trackersType) {
		return trackers.get(trackersType.name());
	}

	public String getCampaignCode() {
		return campaignCode;
	}

	public String getViewCode() {
		return viewCode;
	}

	public String getPlacementCode() {
		return placementCode;
	}

	public String getPlacementType() {
		return placementType;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMovieUrl() {
		return movieUrl;
	}

	public String getMovieName() {
		return movieName;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}

	public String getCompanionClickThrough() {
		return companionClickThrough;
	}

	public String getLeadUrl() {
		return leadUrl;
	}

	public String getLeadText() {
		return leadText;
	}

	public String getLandingHeaderText() {
		return landingHeaderText;
	}

	public String getRewardName() {
		return rewardName;
	}

	public String getRewardAmount() {
		return rewardAmount;
	}

	public String getWebviewTitle() {
		return webviewTitle;
	}

	public String getShareString() {
		return shareString;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getBrowserUrl() {
		return browserUrl;
	}

	/**
	 * @return the duration of the video, in seconds
	 */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * @return the part of the video that must be watched before it counts as viewed, in seconds
	 */
	public int getGuaranteedDuration() {
		return guaranteedDuration;
	}

	public void setGuaranteedDuration(int guaranteedDuration) {
		this.guaranteedDuration = guaranteedDuration;
	}

	/**
	 * @return the delay before the player's close button shows, in seconds
	 */
	public int getPlayerCloseDelay() {
		return playerCloseDelay;
	}

	/**
	 * @return the delay before the player's controls hide, in seconds, or -1 when unset
	 */
	public int getPlayerAutoHideControlsDelay() {
		return playerAutoHideControlsDelay;
	}

	/**
	 * @return the delay before the landing screen's close button shows, in seconds
	 */
	public int getLandingCloseDelay() {
		return landingCloseDelay;
	}

	/**
	 * @return 0 to show the landing link, anything else to hide it
	 */
	public int getHideLandingLink() {
		return hideLandingLink;
	}

	public boolean isNoSkipEnabled() {
		return noSkipEnabled;
	}

	public boolean isHideClose() {
		return hideClose;
	}

	public boolean isPlayerAutoHideControlsDisabled() {
		return playerAutoHideControlsDisabled;
	}

	public boolean isPlayerEnableAutoTransition() {
		return playerEnableAutoTransition;
	}

	public boolean isWebviewDisabled() {
		return webviewDisabled;
	}

	public boolean isDisplayActionOverflowEnabled() {
		return displayActionOverflowEnabled;
	}

	public boolean isPresentShareOptionEnabled() {
		return presentShareOptionEnabled;
	}

	public boolean isPresentBrowserOptionEnabled() {
		return presentBrowserOptionEnabled;
	}

	public CustomLink[] getCustomActivities() {
		return customActivities;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
