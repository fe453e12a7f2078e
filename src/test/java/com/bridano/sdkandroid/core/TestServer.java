/*
 * Runs an in-process HTTP server, built on the JDK's com.sun.net.httpserver, at the host and port
 * of the SDK's server address, and answers from fields that tests may change while it runs. The
 * constructor binds and starts it, and stop releases the port, so the next instance can bind the
 * same address. handle records each request before choosing a reply, so find can later check what
 * the SDK sent. The JSON from settings() and campaign() points every URL back at this server.
 */
package com.bridano.sdkandroid.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' ad server at the address of vc__server_url: it serves the settings, the campaign of
 * each placement (204 for the others) and their media, and records every request it receives.
 */
public class TestServer implements HttpHandler {
	/**
	 * Resolved once, when the class loads, from the Robolectric application's resources.
	 */
	public static final String URL = Utils.getServerUrl(RuntimeEnvironment.getApplication());
	/**
	 * The group ends at the next '&', so "placementCode=rewarded&x=1" yields "rewarded", still
	 * URL-encoded because it is matched against the raw query.
	 */
	private static final Pattern PLACEMENT = Pattern.compile("placementCode=([^&]*)");

	/** Each request as "METHOD /path?query", followed by " body" when it has one. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by placement code, each value being the JSON body served for it.
	 */
	public final Map<String, String> campaigns = new ConcurrentHashMap<>();
	/**
	 * Volatile because the handler thread reads it while a test thread may replace it.
	 */
	public volatile String settings;
	private final HttpServer server;

	public TestServer() throws Exception {
		settings = settings().toString();
		URI address = URI.create(URL);
		server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** @return the first request that contains all the parts, or null */
	public String find(String... parts) {
		for (String request : requests) {
			boolean all = true;
			// With no parts, all stays true and the first recorded request is returned.
			for (String part : parts) all &= request.contains(part);
			if (all) return request;
		}
		return null;
	}

	public static JSONObject settings() throws JSONException {
		JSONObject dictionary = new JSONObject();
		for (String key : new String[]{"android_landing_lead_text", "android_landing_label_header_item", "android_landing_label_header_access",
				"android_landing_label_header_unknown", "android_player_button_continue", "android_player_label_watch",
				"android_webview_loading", "android_webview_actionsheet_share", "android_webview_actionsheet_browser"}) {
			dictionary.put(key, "text of " + key);
		}
		return new JSONObject().put("active", true).put("startView", URL + "start").put("analyticsViewLogCode", "V100")
				.put("analyticsErrorLogCode", "E100").put("rewardNamePlaceholder", "[NAME]").put("rewardAmountPlaceholder", "[AMOUNT]")
				.put("supportedProtocols", new JSONArray().put("http").put("https")).put("dictionary", dictionary);
	}

	/** A 20 s campaign, all guaranteed, with a tracker for every event. */
	public static JSONObject campaign(String placementCode) throws JSONException {
		JSONObject trackers = new JSONObject();
		for (Campaign.TrackersType type : Campaign.TrackersType.values()) {
			// The [PERCENT] placeholder is kept literally, e.g. URL + "track/X?percent=[PERCENT]"
			// for a type named X, so a request for it contains "GET /track/X?".
			trackers.put(type.name(), URL + "track/" + type.name() + "?percent=[PERCENT]");
		}
		return new JSONObject().put("campaignCode", "C1").put("viewCode", "V1").put("placementCode", placementCode)
				.put("placementType", "ITEM").put("transactionId", "T1").put("movieUrl", URL + "media/movie.mp4")
				.put("movieName", "movie.mp4").put("thumbnailLink", URL + "media/thumb.png")
				.put("leadUrl", URL + "offer?c=[CAMPAIGNCODE]&p=[PLACEMENTCODE]").put("leadText", "Get it")
				.put("landingHeaderText", "You won [AMOUNT] [NAME]").put("rewardName", "coins").put("rewardAmount", "50")
				.put("duration", 20).put("guaranteedDuration", 20).put("playerCloseDelay", 5).put("playerEnableAutoTransition", true)
				.put("displayActionOverflowEnabled", true).put("presentShareOptionEnabled", true).put("presentBrowserOptionEnabled", true)
				.put("customActivities", new JSONArray().put(new JSONObject().put("title", "Store").put("url", "market://details?id=game")))
				.put("trackers", trackers);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String target = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
		// Recorded before the reply is chosen, so requests answered with 204 or an empty body are
		// listed too.
		requests.add(exchange.getRequestMethod() + " " + target + (body.isEmpty() ? "" : " " + body));

		String path = exchange.getRequestURI().getPath();
		// Paths matched by no branch keep this empty array and get 200 with no content.
		byte[] response = new byte[0];
		if (path.equals("/settings")) {
			response = settings.getBytes("UTF-8");
		} else if (path.equals("/campaign")) {
			Matcher placement = PLACEMENT.matcher(target);
			String campaign = placement.find() ? campaigns.get(placement.group(1)) : null;
			// A null here, from no placementCode or an unset placement, selects 204 below.
			response = campaign != null ? campaign.getBytes("UTF-8") : null;
		} else if (path.endsWith(".png")) {
			// The relative path resolves against the working directory, so the tests must run from
			// the module's root.
			response = Files.readAllBytes(Paths.get("src/main/res/drawable/vc_play_image.png"));
		} else if (path.endsWith(".mp4")) {
			response = "not decoded under Robolectric".getBytes("UTF-8");
		}
		// A length of -1 tells HttpServer that no body follows, as a 204 needs; otherwise the
		// exact byte count is sent.
		exchange.sendResponseHeaders(response != null ? 200 : 204, response != null ? response.length : -1);
		OutputStream out = exchange.getResponseBody();
		if (response != null) out.write(response);
		// Closing the stream ends the exchange, which is needed even when nothing was written.
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096-byte chunks until read returns -1 at the end of the stream.
		for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
		return out.toByteArray();
	}
}
