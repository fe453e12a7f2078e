/*
 * Events are turned into JSON objects by addAnalytics and kept in one static list that every
 * thread shares, guarded by locking that list. sendAnalytics copies the list on the background
 * executor, POSTs the copy as one JSON array, and on success removes only the copied events. A
 * failed or refused POST leaves every event queued for the next send.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues analytics events until the main activity stops, then sends them to the server in one batch.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public enum EventType {
		VIEW,
		VIEWLANDING,
		ERROR
	}

	public enum EventCategory {
		Error
	}

	private static final List<JSONObject> events = new ArrayList<>();

	public static void addAnalytics(EventType type, EventCategory category, String logCode, String label, String details, String appName) {
		try {
			JSONObject event = new JSONObject()
					.put("type", type.name())
					.put("category", category != null ? category.name() : null)
					.put("logCode", logCode)
					.put("label", label)
					.put("details", details)
					.put("appName", appName);
			synchronized (events) {
				events.add(event);
			}
		} catch (JSONException e) {
			// Only the event is lost; the error is logged even when verbose is off.
			Logger.log(false, TAG, "[BridaNo] Analytics event dropped: " + e, Logger.LOG_STATE.LOG_ERROR);
		}
	}

	/**
	 * POSTs the queued events to {server}analytics on the network thread; they leave the queue once
	 * the server took them.
	 */
	static void sendAnalytics(final Context context) {
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				List<JSONObject> batch;
				synchronized (events) {
					// The copy lets the network call run without holding the lock, so addAnalytics
					// is not blocked meanwhile.
					batch = new ArrayList<>(events);
				}
				if (batch.isEmpty())
					return;
				try {
					int code = Utils.httpRequest("POST", Utils.getServerUrl(context) + "analytics", "application/json", new JSONArray(batch).toString(), null, 0, 0);
					// Any 2xx counts as taken, e.g. 204 / 100 = 2; a 500 gives 5 and the events
					// stay.
					if (code / 100 == 2) {
						synchronized (events) {
							// Events added during the POST sit after the copied ones, e.g. 3 sent
							// and 2 added leaves those 2.
							events.subList(0, batch.size()).clear();
						}
					}
				} catch (IOException e) {
					Logger.log(false, TAG, "[BridaNo] Analytics not sent: " + e, Logger.LOG_STATE.LOG_ERROR);
				}
			}
		});
	}
}
