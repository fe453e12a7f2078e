package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The app directories where the campaigns' media are kept.
 */
public class ManageFile {

	public enum DirectoryName {
		vc_thumbnails,
		vc_videos
	}

	/**
	 * @return the file of that name in the app directory
	 */
	private static File getFile(Context context, String directoryName, String fileName) {
		return new File(context.getDir(directoryName, Context.MODE_PRIVATE), fileName);
	}

	/**
	 * @return the file in the app directory where the image downloaded from link is kept, under its
	 * last path segment
	 */
	static File getImageFile(Context context, String directoryName, String link) {
		return getFile(context, directoryName, Uri.parse(link).getLastPathSegment());
	}

	/**
	 * @return the file in vc_videos where the campaign's video is kept
	 */
	static File getMovieFile(Context context, Campaign campaign) {
		return getFile(context, DirectoryName.vc_videos.name(), campaign.getMovieName());
	}

	/**
	 * Saves what a 200 response to url holds into target.
	 */
	static void download(String url, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		int code;
		try {
			code = Utils.httpRequest("GET", url, null, null, out, 0, 0);
		} finally {
			out.close();
		}
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code + " for " + url);
	}

	/**
	 * @return the campaign's thumbnail from the directory, or null when it is not there
	 */
	public static Bitmap getThumbnailFromStorage(Context context, Campaign campaign, String directoryName) {
		if (context == null || campaign == null || campaign.getThumbnailLink() == null)
			return null;

		File file = getImageFile(context, directoryName, campaign.getThumbnailLink());
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * Deletes the campaign's video, which then is no longer available.
	 */
	public static void removeTruncatedMovie(Context context, Campaign campaign) {
		if (context != null && campaign != null && campaign.getMovieName() != null)
			getMovieFile(context, campaign).delete();
	}
}
