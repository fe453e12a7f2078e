package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers of the core: the network thread, HTTP, the server's address and device checks.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * The one thread of all network work, so that init, ad requests and the reports run in order.
	 */
	static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

	/**
	 * @return the ad server's address, the string resource vc__server_url, ending with "/"
	 */
	static String getServerUrl(Context context) {
		return context.getString(context.getResources().getIdentifier("vc__server_url", "string", context.getPackageName()));
	}

	/**
	 * Sends one HTTP request; a 0 timeout means none.
	 *
	 * @param body the request body, or null
	 * @param out  receives the response body of a 200, or null
	 * @return the HTTP status code
	 */
	static int httpRequest(String method, String url, String contentType, String body, OutputStream out, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream requestBody = connection.getOutputStream();
				requestBody.write(body.getBytes("UTF-8"));
				requestBody.close();
			}
			int code = connection.getResponseCode();
			if (out != null && code == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, read);
				}
				in.close();
			}
			return code;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return the body of a 200 response, or null for any other status
	 */
	static String httpGet(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return httpRequest("GET", url, null, null, out, 0, 0) == HttpURLConnection.HTTP_OK ? out.toString("UTF-8") : null;
	}

	/**
	 * @return the value URL-encoded, or "" for null
	 */
	static String encode(Object value) {
		try {
			return value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the string at key, or null when it is absent or null
	 */
	static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public static boolean checkIfPermissionIsEnabled(String permission, Context context) {
		return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return true when the device has no network
	 */
	public static boolean isOfflineMode(Parameters parameters) {
		BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
		if (manager == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) manager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		boolean offline = network == null || !network.isConnected();
		if (offline)
			Logger.log(parameters != null && parameters.isVerboseTag(), TAG, "[BridaNo] The device has no network", Logger.LOG_STATE.LOG_DEV);
		return offline;
	}
}
