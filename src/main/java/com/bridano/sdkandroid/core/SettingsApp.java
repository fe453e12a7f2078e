package com.bridano.sdkandroid.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The settings that the server gives to the application at init.
 */
public class SettingsApp implements Serializable {
	private final String startView;
	private final String analyticsViewLogCode;
	private final String analyticsErrorLogCode;
	private final String rewardNamePlaceholder;
	private final String rewardAmountPlaceholder;
	private final int playerAutoHideControlsDelay;
	private final ArrayList<String> supportedProtocols = new ArrayList<>();
	private final HashMap<String, String> dictionary = new HashMap<>();

	public SettingsApp(JSONObject json) {
		startView = Utils.optString(json, "startView");
		analyticsViewLogCode = Utils.optString(json, "analyticsViewLogCode");
		analyticsErrorLogCode = Utils.optString(json, "analyticsErrorLogCode");
		rewardNamePlaceholder = Utils.optString(json, "rewardNamePlaceholder");
		rewardAmountPlaceholder = Utils.optString(json, "rewardAmountPlaceholder");
		// 0 means unset: the player then falls back to its own delay.
		playerAutoHideControlsDelay = json.optInt("playerAutoHideControlsDelay");

		JSONArray protocols = json.optJSONArray("supportedProtocols");
		for (int i = 0; protocols != null && i < protocols.length(); i++) {
			supportedProtocols.add(protocols.optString(i));
		}

		JSONObject texts = json.optJSONObject("dictionary");
		if (texts != null) {
			Iterator<String> keys = texts.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				dictionary.put(key, texts.optString(key));
			}
		}
	}

	/**
	 * @return the URL that the start request of each view goes to
	 */
	public String getStartView() {
		return startView;
	}

	public String getAnalyticsViewLogCode() {
		return analyticsViewLogCode;
	}

	public String getAnalyticsErrorLogCode() {
		return analyticsErrorLogCode;
	}

	public String getRewardNamePlaceholder() {
		return rewardNamePlaceholder;
	}

	public String getRewardAmountPlaceholder() {
		return rewardAmountPlaceholder;
	}

	/**
	 * @return the delay before the player's controls hide, in seconds, or 0 when unset
	 */
	public int getPlayerAutoHideControlsDelay() {
		return playerAutoHideControlsDelay;
	}

	/**
	 * @return the text that the server gives for a key of the screens, or null
	 */
	public String getDictionnaryForKey(String key) {
		return dictionary.get(key);
	}

	/**
	 * @param protocol a URL scheme, such as "https"
	 * @return true when links of that scheme open in the in-app web view
	 */
	public boolean checkIfProtocolIsSupported(String protocol) {
		for (String supported : supportedProtocols) {
			if (supported.equalsIgnoreCase(protocol))
				return true;
		}
		return false;
	}

	/**
	 * Fills the bracketed tokens of a URL, each value URL-encoded: those of opts, then [APPID],
	 * [APPNAME], [USERCONSENT] and [GDPRAPPLICABLE] from the manager, [OSVERSION] and [DEVICEMODEL].
	 * A null value empties its token; unknown tokens stay as they are.
	 */
	public String generateUrlWithData(String url, HashMap<String, Object> opts, BridaNoManagerBase manager, int sdkLevel, String model) {
		if (url == null)
			return null;

		HashMap<String, Object> values = new HashMap<>(opts);
		values.put("[OSVERSION]", sdkLevel);
		values.put("[DEVICEMODEL]", model);
		if (manager != null) {
			values.put("[APPID]", manager.getGameId());
			values.put("[APPNAME]", manager.getUserInfos().getAppName());
			values.put("[USERCONSENT]", manager.hasUserConsent());
			values.put("[GDPRAPPLICABLE]", manager.isGDRPApplicable());
		}
		for (Map.Entry<String, Object> value : values.entrySet()) {
			url = url.replace(value.getKey(), Utils.encode(value.getValue()));
		}
		return url;
	}
}
