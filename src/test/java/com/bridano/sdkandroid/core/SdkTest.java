package com.bridano.sdkandroid.core;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.extensions.BridaNo;
import com.bridano.sdkandroid.extensions.MovieActivity;
import com.bridano.sdkandroid.extensions.PlayerFragment;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with a new BridaNo, as a new process would, and its own test server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected TestServer server;
	protected Application app;
	protected final RecordingCallBack callBack = new RecordingCallBack();

	@Before
	public void startSdk() throws Exception {
		// A stopped server leaves kept-alive connections behind; the next test's server is a new one.
		System.setProperty("http.keepAlive", "false");
		Field instance = BridaNo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Parameters.getInstance().setVerboseTag(false);
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
	}

	@After
	public void stopServer() throws Exception {
		drain();
		server.stop();
	}

	/** Lets the network thread and then the main thread run until both are idle. */
	protected static void drain() throws Exception {
		for (int i = 0; i < 3; i++) {
			Utils.BACKGROUND.submit(() -> { }).get(10, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Inits the SDK, sets the callback of the placement and requests an ad for it. */
	protected void initAndRequest(String placementCode) throws Exception {
		BridaNo.getInstance().init(app, "app1");
		BridaNo.getInstance().setBridaNoCallBack(placementCode, callBack);
		BridaNo.getInstance().requestAdForPlacement(placementCode, null);
		drain();
	}

	protected ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(20000, 0);
	protected ActivityController<MovieActivity> movieController;

	/** Requests the campaign for "rewarded" and plays it: the intent that starts the MovieActivity. */
	protected Intent playIntent(JSONObject campaign) throws Exception {
		server.campaigns.put("rewarded", campaign.toString());
		initAndRequest("rewarded");
		BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Requests the campaign for "rewarded" and plays it in a MovieActivity. */
	protected MovieActivity play(JSONObject campaign) throws Exception {
		Intent intent = playIntent(campaign);
		File movie = new File(app.getDir("vc_videos", 0), "movie.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()), mediaInfo);
		movieController = Robolectric.buildActivity(MovieActivity.class, intent).setup();
		return movieController.get();
	}

	protected static PlayerFragment player(MovieActivity activity) {
		return (PlayerFragment) activity.getFragmentManager().findFragmentByTag(MovieActivity.FRAGMENT_PLAYER_TAG);
	}

	protected static View view(MovieActivity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	protected static void idle(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		drain();
	}

	protected boolean tracked(String event) {
		return server.find("GET /track/" + event + "?") != null;
	}

	public static class RecordingCallBack implements BridaNoCallBack {
		public final List<String> events = new CopyOnWriteArrayList<>();

		public void bridaNoAdAvailable() { events.add("available"); }

		public void bridaNoAdNotAvailable() { events.add("not available"); }

		public void bridaNoViewWillAppear() { events.add("will appear"); }

		public void bridaNoVideoPlayerComplete(String state) { events.add("complete " + state); }

		public void bridaNoViewDidDisappear(String state) { events.add("disappear " + state); }
	}
}
