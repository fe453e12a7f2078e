package com.bridano.sdkandroid.core;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Tells the server, at the settings' start view URL, that a view of a campaign starts.
 */
public class SendStartRequest {
	private static final String TAG = "SendStartRequest";

	public interface StartRequestListener {
		/**
		 * @param accepted true when the server answered 200
		 */
		void onStartRequestDone(Campaign campaign, boolean accepted);
	}

	/**
	 * GETs startView with the appId, placementCode, campaignCode and viewCode on the network
	 * thread, then tells the listener there.
	 *
	 * @param connectTimeout in milliseconds, 0 for none
	 * @param readTimeout    in milliseconds, 0 for none
	 */
	public SendStartRequest(BridaNoManagerBase manager, String startView, final Campaign campaign, final StartRequestListener listener, final int connectTimeout, final int readTimeout) {
		if (startView == null) {
			Logger.log(false, TAG, "[BridaNo] No start view URL in the settings", Logger.LOG_STATE.LOG_ERROR);
			return;
		}

		final String url = startView + (startView.contains("?") ? "&" : "?")
				+ "appId=" + Utils.encode(manager.getGameId())
				+ "&placementCode=" + Utils.encode(campaign.getPlacementCode())
				+ "&campaignCode=" + Utils.encode(campaign.getCampaignCode())
				+ "&viewCode=" + Utils.encode(campaign.getViewCode());
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				boolean accepted = false;
				try {
					accepted = Utils.httpRequest("GET", url, null, null, null, connectTimeout, readTimeout) == HttpURLConnection.HTTP_OK;
				} catch (IOException e) {
					Logger.log(false, TAG, "[BridaNo] Start request not sent: " + e, Logger.LOG_STATE.LOG_ERROR);
				}
				listener.onStartRequestDone(campaign, accepted);
			}
		});
	}
}
