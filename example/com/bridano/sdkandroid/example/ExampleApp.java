package com.bridano.sdkandroid.example;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.extensions.BridaNo;
import com.bridano.sdkandroid.extensions.MovieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the SDK, run under Robolectric (the Android host here) against the
 * stand-in ad server: init, a callback, a request, then the ad played when it is available, watched
 * to the landing screen and closed. Not part of the test suite; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private boolean done;

	@Test
	public void run() throws Exception {
		BridaNo.getInstance().init(app, "example-app");
		BridaNo.getInstance().setBridaNoCallBack("rewarded", new BridaNoCallBack() {
			public void bridaNoAdAvailable() {
				System.out.println("[app] callback: ad available, playing it");
				BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);
			}

			public void bridaNoAdNotAvailable() {
				System.out.println("[app] callback: ad not available");
				done = true;
			}

			public void bridaNoViewWillAppear() {
				System.out.println("[app] callback: view will appear");
			}

			public void bridaNoVideoPlayerComplete(String state) {
				System.out.println("[app] callback: video complete " + state);
			}

			public void bridaNoViewDidDisappear(String state) {
				System.out.println("[app] callback: view did disappear " + state);
				done = true;
			}
		});
		BridaNo.getInstance().requestAdForPlacement("rewarded", null);

		MovieActivity movie = null;
		for (int step = 0; step < 1200 && !done; step++) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				// Robolectric's media player stands for the device's decoder: it is told the video's length.
				Campaign campaign = (Campaign) started.getSerializableExtra("campaign");
				File video = new File(app.getDir("vc_videos", 0), campaign.getMovieName());
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(campaign.getDuration() * 1000, 0));
				movie = Robolectric.buildActivity(MovieActivity.class, started).setup().get();
				System.out.println("[app] the player shows: " + text(movie, "vc__player_top_textview"));
			}
			if (movie != null && movie.getFragmentManager().findFragmentByTag(MovieActivity.FRAGMENT_LANDING_TAG) != null
					&& view(movie, "vc__landing_top_imageview").getVisibility() == View.VISIBLE) {
				System.out.println("[app] the landing shows: " + text(movie, "vc__landing_top_textview") + " / " + text(movie, "vc__call_to_action_text"));
				System.out.println("[app] closing the landing screen");
				view(movie, "vc__landing_top").performClick();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}

		// The main activity stops: the analytics go to the server.
		BridaNo.getInstance().onStop();
		Thread.sleep(1000);
		System.out.println(done ? "[app] done" : "[app] timed out");
	}

	private static View view(MovieActivity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private static String text(MovieActivity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}
}
