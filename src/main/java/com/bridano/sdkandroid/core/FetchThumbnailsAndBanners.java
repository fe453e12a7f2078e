package com.bridano.sdkandroid.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a campaign's image into the app directory of its type, on the network thread.
 */
public class FetchThumbnailsAndBanners {
	private static final String TAG = "FetchThumbnails";

	public enum ImageType {
		THUMBNAIL(ManageFile.DirectoryName.vc_thumbnails);

		private final ManageFile.DirectoryName directory;

		ImageType(ManageFile.DirectoryName directory) {
			this.directory = directory;
		}
	}

	public FetchThumbnailsAndBanners(final Context context, final String link, final ImageType imageType, final Campaign campaign) {
		Utils.BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				fetch(context, link, imageType, campaign);
			}
		});
	}

	/**
	 * Downloads now, on the calling thread; a failed download leaves no file.
	 */
	static void fetch(Context context, String link, ImageType imageType, Campaign campaign) {
		File file = ManageFile.getImageFile(context, imageType.directory.name(), link);
		try {
			ManageFile.download(link, file);
		} catch (IOException e) {
			file.delete();
			Logger.log(false, TAG, "[BridaNo] Image of campaign " + campaign.getCampaignCode() + " not saved: " + e, Logger.LOG_STATE.LOG_ERROR);
		}
	}
}
