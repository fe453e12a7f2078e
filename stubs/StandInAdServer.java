/*
 * STAND-IN AD SERVER. This is not the real ad service: it is a small local replacement that speaks
 * the SDK's protocol so that the SDK and its example can run on this machine.
 *
 * Run from the project's root:  java stubs/StandInAdServer.java
 *
 * It listens at the address of the string resource vc__server_url (src/main/res/values/strings.xml)
 * and serves, from stubs/data:
 *   GET  settings?appId=...                 settings.json
 *   GET  campaign?placementCode=...&...     campaigns/<placementCode>.json, or 204 when there is none
 *   GET  media/<file>                       media/<file>
 *   GET  start?...  and  track/<event>?...  200; each one is printed
 *   GET  offer?...                          a small page, the campaigns' landing link
 *   POST analytics, POST exceptions         200; each batch and report is printed
 * "{server}" in the data files stands for the server's address.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAdServer {
	private static final Path DATA = Paths.get("stubs", "data");
	private static final Pattern SERVER_URL = Pattern.compile("<string name=\"vc__server_url\">([^<]+)</string>");
	private static final Pattern PLACEMENT = Pattern.compile("(?:^|&)placementCode=([A-Za-z0-9_-]+)");

	private static String serverUrl;

	public static void main(String[] args) throws IOException {
		Matcher setting = SERVER_URL.matcher(Files.readString(Paths.get("src", "main", "res", "values", "strings.xml")));
		if (!setting.find())
			throw new IllegalStateException("vc__server_url not found in src/main/res/values/strings.xml");
		serverUrl = setting.group(1);
		URI address = URI.create(serverUrl);

		HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext("/", StandInAdServer::handle);
		server.start();
		System.out.println("[stand-in ad server] listening at " + serverUrl);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : "";
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] response = new byte[0];
		String type = "text/plain";
		int status = 200;
		Path media = path.startsWith("/media/") ? DATA.resolve("media").resolve(path.substring(7)).normalize() : null;

		if (path.equals("/settings")) {
			print("settings for " + query);
			response = data(DATA.resolve("settings.json"));
			type = "application/json";
		} else if (path.equals("/campaign")) {
			Matcher placement = PLACEMENT.matcher(query);
			Path campaign = placement.find() ? DATA.resolve("campaigns").resolve(placement.group(1) + ".json") : null;
			if (campaign != null && Files.exists(campaign)) {
				response = data(campaign);
				type = "application/json";
			} else {
				status = 204;
			}
			print("campaign request " + query + " -> " + status);
		} else if (media != null && media.startsWith(DATA.resolve("media")) && Files.exists(media)) {
			print("media " + path);
			response = Files.readAllBytes(media);
			type = path.endsWith(".png") ? "image/png" : "video/mp4";
		} else if (path.equals("/start")) {
			print("START REQUEST " + query);
		} else if (path.startsWith("/track/")) {
			print("TRACKER " + path.substring(7) + " " + query);
		} else if (path.equals("/offer")) {
			response = "<html><head><title>Offer</title></head><body><h1>The offer</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		} else if (path.equals("/analytics") && exchange.getRequestMethod().equals("POST")) {
			print("ANALYTICS BATCH " + body);
		} else if (path.equals("/exceptions") && exchange.getRequestMethod().equals("POST")) {
			print("EXCEPTION REPORT\n" + body);
		} else {
			status = 404;
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private static byte[] data(Path file) throws IOException {
		return Files.readString(file).replace("{server}", serverUrl).getBytes(StandardCharsets.UTF_8);
	}

	private static void print(String line) {
		System.out.println("[stand-in ad server] " + line);
	}
}
