/*
 * Drives the public BridaNo calls the way an app would and checks what results: the requests the
 * test server records, the downloaded files, the callback events and the log lines. Most tests
 * call init, let the queued work finish, and then assert. The last two tests build SettingsApp
 * directly from the test settings.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

import com.bridano.sdkandroid.extensions.BridaNo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Init, consent, callbacks, ad requests, availability and the reports, as an app calls them.
 */
public class BridaNoTest extends SdkTest {

	@Test
	public void initLoadsTheSettingsOfTheApp() throws Exception {
		BridaNo.getInstance().init(app, "app 1");
		drain();

		// URLEncoder turns the space of "app 1" into "+" in the settings request, while getGameId
		// keeps the raw id.
		assertNotNull(server.find("GET /settings?appId=app+1"));
		BridaNoManagerBase manager = BridaNoManagerBase.getInstance();
		assertTrue(manager.active);
		assertEquals(TestServer.URL + "start", manager.getSetting().getStartView());
		assertEquals("app 1", manager.getGameId());
	}

	@Test
	public void initRefusesBadArgumentsAndConsentNeedsInit() {
		// fail() is reached only when a call returns, so both a null context and an empty id must
		// throw IllegalArgumentException.
		for (Runnable call : Arrays.<Runnable>asList(
				() -> BridaNo.getInstance().init(null, "app1"),
				() -> BridaNo.getInstance().init(app, ""))) {
			try {
				call.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		// Before any init, the queries return false, but setUserConsent throws
		// NullPointerException.
		assertFalse(BridaNo.getInstance().isGDPRApplicable());
		assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("rewarded"));
		try {
			BridaNo.getInstance().setUserConsent(true);
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void requestDownloadsTheCampaignMediaThenCallsBackAvailable() throws Exception {
		server.campaigns.put("rewarded", TestServer.campaign("rewarded").toString());

		initAndRequest("rewarded");

		assertEquals(Arrays.asList("available"), callBack.events);
		assertTrue(new File(app.getDir("vc_videos", 0), "movie.mp4").exists());
		assertTrue(new File(app.getDir("vc_thumbnails", 0), "thumb.png").exists());
		// Availability is keyed by placement and zone together, as PlacementWithZone's equality
		// makes it, so the same placement under zone2 is not available.
		assertTrue(BridaNo.getInstance().videoIsAvailableForPlacement("rewarded"));
		assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("rewarded", "zone2"));
	}

	@Test
	public void requestWithoutCampaignCallsBackNotAvailableAndSendsTheConsent() throws Exception {
		BridaNo.getInstance().init(app, "app1", false, true);
		BridaNo.getInstance().setUserConsent(true);
		BridaNo.getInstance().setGDPRApplicable(false);
		SdkTest.RecordingCallBack requestCallBack = new SdkTest.RecordingCallBack();
		BridaNo.getInstance().requestAdForPlacement("interstitial", "z1", requestCallBack);
		drain();

		assertEquals(Arrays.asList("not available"), requestCallBack.events);
		// The exact match needs consent and GDPR as they were set after init, with the query in
		// the order appId, placementCode, zoneId, userConsent, gdprApplicable.
		assertNotNull(server.find("GET /campaign?appId=app1&placementCode=interstitial&zoneId=z1&userConsent=true&gdprApplicable=false"));
		assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("interstitial", "z1"));
		assertTrue(BridaNo.getInstance().hasUserConsent());
	}

	@Test
	public void onStopSendsTheQueuedAnalytics() throws Exception {
		initAndRequest("interstitial");
		// Nothing to play: the 1501 error is queued.
		BridaNo.getInstance().playAdForPlacement(app, "interstitial", -1);

		// The first onStop posts the queued 1501 error; the second finds nothing left and posts
		// none.
		BridaNo.getInstance().onStop();
		drain();

		String batch = server.find("POST /analytics", "1501 : Video not available");
		assertNotNull(batch);
		assertTrue(batch.contains("\"logCode\":\"E100\""));
		// Clearing the recorded requests lets the null check see only what the second onStop
		// sends.
		server.requests.clear();
		BridaNo.getInstance().onStop();
		drain();
		assertNull(server.find("1501"));
	}

	@Test
	public void onStartSendsTheExceptionReportsOnce() throws Exception {
		BridaNo.getInstance().init(app, "app1");
		ExceptionReporter.getInstance(app).writeException(new IllegalStateException("player broke"), Thread.currentThread().getStackTrace(), null);

		// Two onStart calls must give exactly one exception post, so a report that has been sent
		// once is not sent again.
		BridaNo.getInstance().onStart();
		drain();
		BridaNo.getInstance().onStart();
		drain();

		assertNotNull(server.find("POST /exceptions", "IllegalStateException: player broke"));
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST /exceptions")).count());
	}

	@Test
	public void playIsRefusedWhenTheServerDisabledTheSdk() throws Exception {
		// With active false in the settings, the request still calls back available, but play
		// starts no activity and adds no event.
		server.settings = TestServer.settings().put("active", false).toString();
		server.campaigns.put("rewarded", TestServer.campaign("rewarded").toString());
		initAndRequest("rewarded");

		BridaNo.getInstance().playAdForPlacement(app, "rewarded", -1);

		assertEquals(Arrays.asList("available"), callBack.events);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theVerboseTagShowsTheInfoLogs() throws Exception {
		BridaNo.getInstance().init(app, "app1");
		drain();
		// Without the verbose tag the manager logs nothing under its tag; after
		// setVerboseTag(true), a second init logs first at INFO.
		assertTrue(ShadowLog.getLogsForTag("BridaNoManagerBase").isEmpty());

		BridaNo.getInstance().setVerboseTag(true);
		BridaNo.getInstance().init(app, "app1");
		drain();

		assertEquals(Log.INFO, ShadowLog.getLogsForTag("BridaNoManagerBase").get(0).type);
	}

	@Test
	public void generateUrlWithDataFillsEncodedTokens() throws Exception {
		BridaNo.getInstance().init(app, "app1", true, false);
		SettingsApp settings = new SettingsApp(TestServer.settings());
		HashMap<String, Object> opts = new HashMap<>();
		opts.put("[CURRENTPAGE]", "Landing page");
		opts.put("[TRANSACTIONID]", null);

		// Traced through generateUrlWithData: [APPID] gives app1, "Landing page" gives
		// "Landing+page", a null [TRANSACTIONID] empties its token, init's last two arguments give
		// true and false, level 35 gives "35", the model's slash becomes %2F, and [UNKNOWN] stays
		// as it is.
		String url = settings.generateUrlWithData("http://x/?a=[APPID]&p=[CURRENTPAGE]&t=[TRANSACTIONID]&c=[USERCONSENT]&g=[GDPRAPPLICABLE]&v=[OSVERSION]&m=[DEVICEMODEL]&u=[UNKNOWN]",
				opts, BridaNoManagerBase.getInstance(), 35, "Pixel 9/Pro");

		assertEquals("http://x/?a=app1&p=Landing+page&t=&c=true&g=false&v=35&m=Pixel+9%2FPro&u=[UNKNOWN]", url);
	}

	@Test
	public void onlyTheSupportedProtocolsOpenInTheWebView() throws Exception {
		SettingsApp settings = new SettingsApp(TestServer.settings());

		// The match ignores case, so "HTTPS" finds the settings' scheme, while an empty scheme
		// matches nothing.
		assertTrue(settings.checkIfProtocolIsSupported("HTTPS"));
		assertFalse(settings.checkIfProtocolIsSupported("market"));
		assertFalse(settings.checkIfProtocolIsSupported(""));
	}
}
