package com.bridano.sdkandroid.core;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Keeps reports of the exceptions that the SDK caught in a file of the app, and sends them to the
 * server when the main activity starts.
 */
public class ExceptionReporter {
	private static final String TAG = "ExceptionReporter";
	private static final String FILE_NAME = "vc_exceptions.txt";

	private static ExceptionReporter instance = null;

	private final Context mContext;
	private final File mFile;

	private ExceptionReporter(Context context) {
		mContext = context;
		mFile = new File(context.getFilesDir(), FILE_NAME);
	}

	public static synchronized ExceptionReporter getInstance(Context context) {
		if (instance == null || instance.mContext != context.getApplicationContext())
			instance = new ExceptionReporter(context.getApplicationContext());
		return instance;
	}

	/**
	 * Appends a report: the date, the exception with its stack, where it was caught, and the
	 * campaign.
	 */
	public void writeException(Throwable exception, StackTraceElement[] stackTrace, Campaign campaign) {
		StringBuilder report = new StringBuilder();
		report.append(new Date()).append('\n').append(Log.getStackTraceString(exception));
		for (StackTraceElement element : stackTrace) {
			report.append("\tcaught at ").append(element).append('\n');
		}
		report.append("campaign: ").append(campaign != null ? campaign.getCampaignCode() : null).append("\n\n");
		synchronized (ExceptionReporter.class) {
			try {
				OutputStream out = new FileOutputStream(mFile, true);
				out.write(report.toString().getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				Logger.log(false, TAG, "[BridaNo] Exception report not written: " + e, Logger.LOG_STATE.LOG_ERROR);
			}
		}
	}

	/**
	 * POSTs the reports to {server}exceptions on the network thread, and clears them once the
	 * server took them.
	 */
	void sendExceptions() {
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (ExceptionReporter.class) {
					if (!mFile.exists())
						return;
					try {
						DataInputStream in = new DataInputStream(new FileInputStream(mFile));
						byte[] text = new byte[(int) mFile.length()];
						in.readFully(text);
						in.close();
						int code = Utils.httpRequest("POST", Utils.getServerUrl(mContext) + "exceptions", "text/plain; charset=utf-8", new String(text, "UTF-8"), null, 0, 0);
						if (code / 100 == 2)
							mFile.delete();
					} catch (IOException e) {
						Logger.log(false, TAG, "[BridaNo] Exception reports not sent: " + e, Logger.LOG_STATE.LOG_ERROR);
					}
				}
			}
		});
	}
}
