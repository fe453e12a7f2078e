/*
 * Checks the landing screen that follows a finished video, and the in-app web view that its links
 * open. Each test plays a short campaign to its end, then clicks the screen's views, found by
 * resource name. The assertions read the header and button texts, the activities started, the
 * trackers recorded and the analytics errors posted after onStop. The last test builds the web
 * view activity from an intent that carries no campaign.
 */
package com.bridano.sdkandroid.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bridano.sdkandroid.extensions.BridaNo;
import com.bridano.sdkandroid.extensions.MovieActivity;
import com.bridano.sdkandroid.extensions.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landing screen after the video, and the in-app web view that its links open.
 */
public class LandingTest extends SdkTest {

	/** Plays a 2 s video of the campaign to its end, which shows the landing screen. */
	private MovieActivity landing(JSONObject campaign) throws Exception {
		// A 2000 ms media with a duration and guaranteed duration of 2 s ends within the 3000 ms
		// of idle time, leaving 1 s for the landing to appear.
		mediaInfo = new ShadowMediaPlayer.MediaInfo(2000, 0);
		MovieActivity activity = play(campaign.put("duration", 2).put("guaranteedDuration", 2));
		idle(3000);
		return activity;
	}

	/**
	 * Reads a TextView's text, found by resource name, as a plain String.
	 */
	private static String text(MovieActivity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	@Test
	public void theHeaderShowsTheCampaignTextWithTheRewardFilledIn() throws Exception {
		MovieActivity activity = landing(TestServer.campaign("rewarded"));

		// The landing fragment must be shown, with the reward of the test campaign, 50 coins,
		// filled into the header text.
		assertNotNull(activity.getFragmentManager().findFragmentByTag(MovieActivity.FRAGMENT_LANDING_TAG));
		assertEquals("You won 50 coins", text(activity, "vc__landing_top_textview"));
		// A leaked close-guard error whose stack holds blurBitmap fails the test, so whatever the
		// landing's blur opens must be closed.
		for (Throwable open : ShadowCloseGuard.getErrors())
			assertFalse(Arrays.stream(open.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("blurBitmap")));
	}

	@Test
	public void withoutHeaderTextTheHeaderFollowsThePlacementType() throws Exception {
		// Without landingHeaderText, placementType picks the dictionary key of the header; the
		// ITEM text also carries the 50-coin reward, and any other type falls back to the unknown
		// key.
		String[][] cases = {{"ITEM", "text of android_landing_label_header_item 50 coins"},
				{"ACCESS", "text of android_landing_label_header_access"}, {"OTHER", "text of android_landing_label_header_unknown"}};
		for (String[] typeAndHeader : cases) {
			JSONObject campaign = TestServer.campaign("rewarded").put("placementType", typeAndHeader[0]);
			campaign.remove("landingHeaderText");
			MovieActivity activity = landing(campaign);
			assertEquals(typeAndHeader[1], text(activity, "vc__landing_top_textview"));
			// Clicking the top view ends this landing before the next case plays a campaign in the
			// same test.
			view(activity, "vc__landing_top").performClick();
		}
	}

	@Test
	public void closeSendsBackToGameAndDidDisappearOkOnceTheButtonShows() throws Exception {
		// With landingCloseDelay 2, a click on the top view right away leaves the activity open.
		MovieActivity activity = landing(TestServer.campaign("rewarded").put("landingCloseDelay", 2));
		view(activity, "vc__landing_top").performClick();
		assertFalse(activity.isFinishing());

		// After 2000 ms the click works: it finishes the activity, tracks AdUserBackToGame and
		// sends disappear OK after complete OK.
		idle(2000);
		view(activity, "vc__landing_top").performClick();
		drain();

		assertEquals(Arrays.asList("available", "will appear", "complete OK", "disappear OK"), callBack.events);
		assertTrue(tracked("AdUserBackToGame"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCallToActionOpensItsFilledLinkInTheWebView() throws Exception {
		JSONObject campaign = TestServer.campaign("rewarded");
		campaign.remove("thumbnailLink");
		MovieActivity activity = landing(campaign);
		// The call-to-action button shows the campaign's text, "Get it".
		assertEquals("Get it", text(activity, "vc__call_to_action_text"));

		view(activity, "vc__call_to_action").performClick();
		drain();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The call-to-action link reaches the web view with its campaign C1 and placement rewarded
		// filled in.
		assertEquals(TestServer.URL + "offer?c=C1&p=rewarded", intent.getStringExtra(WebViewActivity.KEY_URL));
		assertTrue(tracked("AdLandingClickThruMainRedirect"));
	}

	@Test
	public void otherSchemesOpenOutsideOrReport2508() throws Exception {
		MovieActivity activity = landing(TestServer.campaign("rewarded").put("leadUrl", "market://details?id=game"));

		// The first click on the market link finds no app that handles it, so no activity starts.
		view(activity, "vc__landing_link").performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		// Once a browsable handler is registered for the same intent, the second click starts
		// ACTION_VIEW with the raw link. The clicks track AdLandingClickThruLink, and the 2508
		// error reaches analytics after onStop.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game")).addCategory(Intent.CATEGORY_BROWSABLE);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, store);
		view(activity, "vc__landing_link").performClick();
		BridaNo.getInstance().onStop();
		drain();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=game", started.getDataString());
		assertTrue(tracked("AdLandingClickThruLink"));
		assertNotNull(server.find("POST /analytics", "2508 : URL not supported"));
	}

	@Test
	public void theWebViewLoadsTheLinkAndItsMenuActsAndTracks() throws Exception {
		MovieActivity landing = landing(TestServer.campaign("rewarded").put("shareUrl", "http://share"));
		view(landing, "vc__thumbnail").performClick();
		// The thumbnail click opens WebViewActivity, which loads the filled offer link in its only
		// content view.
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(TestServer.URL + "offer?c=C1&p=rewarded", shadowOf(webView).getLastLoadedUrl());

		shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier("action_overflow", "id", activity.getPackageName()));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The overflow menu holds three items, in the order store, share, browser.
		assertEquals(3, popup.getMenu().size());
		MenuItem store = popup.getMenu().getItem(0);
		MenuItem share = popup.getMenu().getItem(1);
		MenuItem browser = popup.getMenu().getItem(2);
		assertEquals("Store", store.getTitle());
		// Share starts a chooser, and browser views the same offer link.
		assertTrue(activity.onMenuItemClickV(share));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.onMenuItemClickV(browser));
		assertEquals(TestServer.URL + "offer?c=C1&p=rewarded", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.onMenuItemClickV(store));
		// The store item and a simulated load error post the 2508 and 2506 errors, and every click
		// is tracked.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no host", "http://down");
		BridaNo.getInstance().onStop();
		drain();

		for (String event : new String[]{"AdLandingClickThruThumbnail", "AdWebViewClickThruActionButton", "AdWebViewClickThruShareButton",
				"AdWebViewClickThruBrowserButton", "AdWebViewClickThruCustomActivity"})
			assertTrue(event, tracked(event));
		assertNotNull(server.find("POST /analytics", "2508 : URL not supported", "2506 : WebView load failed"));
	}

	@Test
	public void theWebViewClosesWithoutItsCampaignAndLoadsNothing() {
		// Without a campaign extra, create alone finishes the activity and adds no view, so the
		// URL is never loaded.
		Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.KEY_URL, TestServer.URL + "offer");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).create().get();

		assertTrue(activity.isFinishing());
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
