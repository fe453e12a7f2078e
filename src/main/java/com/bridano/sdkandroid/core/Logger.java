package com.bridano.sdkandroid.core;

import android.util.Log;

/**
 * Errors always go to the Android log; information and developer messages only when verbose.
 */
public class Logger {
	private static final String TAG = "BridaNo";

	public enum LOG_STATE {
		LOG_INFO,
		LOG_ERROR,
		LOG_DEV
	}

	public static void log(boolean verbose, String tag, String message, LOG_STATE state) {
		if (state == LOG_STATE.LOG_ERROR) {
			Log.e(tag, String.valueOf(message));
		} else if (verbose) {
			if (state == LOG_STATE.LOG_DEV)
				Log.d(tag, String.valueOf(message));
			else
				Log.i(tag, String.valueOf(message));
		}
	}

	public static void errorLog(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
