/*
 * Checks playing an ad after a real request: MovieActivity is started by
 * BridaNo.playAdForPlacement, and its player runs under controlled time. The tests check the
 * intent and the start request, the callback events, the trackers and analytics posted, the close
 * and back rules, the auto-hide delays, the guaranteed duration and the mute trackers. Some tests
 * call the player fragment directly, for example to feed it progress or key events.
 */
package com.bridano.sdkandroid.core;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.bridano.sdkandroid.extensions.BridaNo;
import com.bridano.sdkandroid.extensions.MovieActivity;
import com.bridano.sdkandroid.extensions.PlayerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing an ad, from BridaNo.playAdForPlacement after a real request.
 */
public class PlayerTest extends SdkTest {
	@Test
	public void playsTheDownloadedVideoWithItsTrackersThenShowsTheLanding() throws Exception {
		// The intent carries the placement with a null zone, the campaign and the settings; the
		// start request follows SendStartRequest's order of appId, placementCode, campaignCode,
		// viewCode.
		MovieActivity activity = play(TestServer.campaign("rewarded"));

		assertEquals(new PlacementWithZone("rewarded", null), activity.getIntent().getSerializableExtra("placementWithZone"));
		assertEquals("C1", ((Campaign) activity.getIntent().getSerializableExtra("campaign")).getCampaignCode());
		assertNotNull(activity.getIntent().getSerializableExtra("settings"));
		assertNotNull(server.find("GET /start?appId=app1&placementCode=rewarded&campaignCode=C1&viewCode=V1"));

		// The test video lasts 20 s, as the guaranteed-duration test shows, so 21000 ms of idle
		// time runs it past its end.
		idle(21000);

		assertEquals(Arrays.asList("available", "will appear", "complete OK"), callBack.events);
		for (String event : new String[]{"AdImpression", "AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile", "AdVideoComplete", "AdVideoGuaranteedValidate"})
			assertTrue(event, tracked(event));
		assertNotNull(activity.getFragmentManager().findFragmentByTag(MovieActivity.FRAGMENT_LANDING_TAG));
		// A played campaign is used up: the placement is not available again until a new request.
		assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("rewarded"));
		BridaNo.getInstance().onStop();
		drain();
		assertNotNull(server.find("POST /analytics", "\"type\":\"VIEW\"", "\"type\":\"VIEWLANDING\""));
	}

	@Test
	public void closeAfterTheCloseDelayCancelsAndLetsTheNextAdPlay() throws Exception {
		// With playerCloseDelay 2, the close button is still invisible at 1000 ms and visible by
		// 2500 ms.
		MovieActivity activity = play(TestServer.campaign("rewarded").put("playerCloseDelay", 2));
		View close = view(activity, "vc__player_top_imageview");
		idle(1000);
		assertEquals(View.INVISIBLE, close.getVisibility());
		idle(1500);
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		drain();

		assertEquals(Arrays.asList("available", "will appear", "complete CANCEL"), callBack.events);
		assertTrue(tracked("AdUserCancel"));
		assertTrue(activity.isFinishing());
		// Closing frees the player, so a new request and play start another activity and send will
		// appear again.
		BridaNo.getInstance().requestAdForPlacement("rewarded", null);
		drain();
		BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertEquals("will appear", callBack.events.get(callBack.events.size() - 1));
	}

	@Test
	public void aPlayerErrorReports1505AndError() throws Exception {
		// The media error scheduled at 3000 ms fires during the 4000 ms of idle time. It gives
		// complete ERROR and AdError, deletes the downloaded movie, and posts 1505.
		mediaInfo.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		MovieActivity activity = play(TestServer.campaign("rewarded"));

		idle(4000);
		BridaNo.getInstance().onStop();
		drain();

		assertEquals(Arrays.asList("available", "will appear", "complete ERROR"), callBack.events);
		assertTrue(tracked("AdError"));
		assertTrue(activity.isFinishing());
		assertFalse(new File(app.getDir("vc_videos", 0), "movie.mp4").exists());
		assertNotNull(server.find("POST /analytics", "1505 : Player error"));
	}

	@Test
	public void aPlayerWithoutItsCampaignReportsAnErrorAndCloses() throws Exception {
		Intent intent = playIntent(TestServer.campaign("rewarded"));
		// Without the campaign extra, the activity reports 1505, calls back complete ERROR and
		// finishes.
		intent.removeExtra("campaign");

		MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
		BridaNo.getInstance().onStop();
		drain();

		assertEquals(Arrays.asList("available", "will appear", "complete ERROR"), callBack.events);
		assertTrue(activity.isFinishing());
		assertNotNull(server.find("POST /analytics", "1505 : Player error"));
	}

	@Test
	public void aRecreatedPlayerShowsTheVideoOnItsNewSurface() throws Exception {
		play(TestServer.campaign("rewarded"));

		// After recreation, the new surface has a holder callback registered, so the video is
		// drawn on it.
		movieController.recreate();

		SurfaceView surface = (SurfaceView) view(movieController.get(), "vc__surfaceview");
		assertFalse(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
	}

	@Test
	public void aSecondPlayWhileOneRunsIsRefused() throws Exception {
		server.campaigns.put("rewarded", TestServer.campaign("rewarded").toString());
		initAndRequest("rewarded");

		// The second play, while the first activity runs, starts nothing and adds no callback
		// event.
		BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);
		BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);

		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("available", "will appear"), callBack.events);
	}

	@Test
	public void progressSendsEachQuartileOnceAndOnlyHigherPercents() throws Exception {
		PlayerFragment player = player(play(TestServer.campaign("rewarded").put("guaranteedDuration", 10)));

		// With the 20 s video and a guaranteed 10 s, 2000 ms is 10 percent of the video and 20
		// percent of the guaranteed time. 5000 ms is the first quartile and the guaranteed
		// midpoint; sending it twice sends the quartile once. The 1000 ms after it is only 5
		// percent, below what was already sent, so nothing is sent.
		player.onProgressListener(2000);
		player.onProgressListener(5000);
		player.onProgressListener(5000);
		player.onProgressListener(1000);
		drain();

		assertNotNull(server.find("GET /track/AdVideoProgressXX?percent=10"));
		assertNotNull(server.find("GET /track/AdVideoGuaranteedProgressXX?percent=20"));
		assertNotNull(server.find("GET /track/AdVideoFirstQuartile?"));
		assertNotNull(server.find("GET /track/AdVideoGuaranteedMidpoint?"));
		assertEquals(1, server.requests.stream().filter(r -> r.contains("/AdVideoFirstQuartile?")).count());
		assertNull(server.find("GET /track/AdVideoProgressXX?percent=5"));
	}

	@Test
	public void theCampaignsAutoHideDelayComesBeforeTheSettingsOne() throws Exception {
		server.settings = TestServer.settings().put("playerAutoHideControlsDelay", 3).toString();
		// The campaign's 1 s delay overrides the settings' 3 s, so the detail text is hidden by
		// 1500 ms.
		MovieActivity activity = play(TestServer.campaign("rewarded").put("playerAutoHideControlsDelay", 1));

		idle(1500);

		assertEquals(View.INVISIBLE, view(activity, "vc__player_top_textview").getVisibility());
	}

	@Test
	public void theSettingsAutoHideDelayComesBeforeTheDefault() throws Exception {
		server.settings = TestServer.settings().put("playerAutoHideControlsDelay", 2).toString();
		// Without a campaign delay, the settings' 2 s applies: the text is still visible at 1500
		// ms and hidden by 2500 ms.
		MovieActivity activity = play(TestServer.campaign("rewarded"));
		View detail = view(activity, "vc__player_top_textview");

		idle(1500);
		assertEquals(View.VISIBLE, detail.getVisibility());
		idle(1000);
		assertEquals(View.INVISIBLE, detail.getVisibility());
	}

	@Test
	public void theGuaranteedDurationNeverExceedsTheVideoAndCoversItWithoutSkip() throws Exception {
		// A guaranteed 30 s is capped at the 20 s video, and noSkipEnabled turns 10 s into the
		// full 20. Only 10 s with skipping allowed stays 10; doBack ends each play so that the
		// next can start.
		for (JSONObject campaign : Arrays.asList(
				TestServer.campaign("rewarded").put("guaranteedDuration", 30),
				TestServer.campaign("rewarded").put("guaranteedDuration", 10).put("noSkipEnabled", true))) {
			BaseFragment player = player(play(campaign));
			assertEquals(20, player.mCampaign.getGuaranteedDuration());
			player.doBack();
		}
		BaseFragment player = player(play(TestServer.campaign("rewarded").put("guaranteedDuration", 10)));
		assertEquals(10, player.mCampaign.getGuaranteedDuration());
	}

	@Test
	public void backIsBlockedWhileTheCloseButtonIsGone() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		PlayerFragment player = player(play(TestServer.campaign("rewarded")));
		// onKey returns false, letting back through, while the close button is shown, and returns
		// true, consuming back, with hideClose.
		assertFalse(player.onKey(player.getView(), KeyEvent.KEYCODE_BACK, back));
		player.doBack();

		player = player(play(TestServer.campaign("rewarded").put("hideClose", true)));
		assertTrue(player.onKey(player.getView(), KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void theMediaVolumeFallingToZeroMutesAndRisingFromZeroUnmutes() throws Exception {
		play(TestServer.campaign("rewarded"));
		Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);

		// A media-stream drop from 5 to 0 fires only mute, and a rise from 0 to 3 then fires
		// unmute.
		app.sendBroadcast(new Intent(volume).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
		drain();
		assertTrue(tracked("AdVideoVolumeMute"));
		assertFalse(tracked("AdVideoVolumeUnmute"));
		app.sendBroadcast(new Intent(volume).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
		drain();
		assertTrue(tracked("AdVideoVolumeUnmute"));
	}
}
