/*
 * Shows a campaign's landing page full-screen in a WebView, started with a URL, a serialized
 * Campaign and a SettingsApp in its intent extras. onCreate hides the system bars, configures the
 * WebView and wires a WebViewClient and a WebChromeClient that share the webViewTitle field: the
 * chrome client fills it as titles arrive, and both show it in the action bar, with loading
 * progress shown in between. The overflow action builds a popup of the campaign's custom links
 * plus optional share and browser entries, and onMenuItemClickV routes a tap by matching its title
 * and fires the matching campaign tracker. A player bundle passed in is returned as the activity
 * result on back press, and WebView state is saved and restored across recreation.
 */
package com.bridano.sdkandroid.extensions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.CustomLink;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

/**
 * This activity uses a webView where the user will be
 * redirected and will be able to act with the html content.
 * It has to be declared in the AndroidManifest file.
 */

public class WebViewActivity extends FragmentActivity {

	/**
	 * Extra keys a caller uses to pass the page URL, the campaign and the app settings to this
	 * activity.
	 */
	public static final String KEY_URL = "urlWebview";
	public static final String KEY_CAMPAIGN = "campaign";
	public static final String KEY_SETTINGS_APP = "settingsApp";
	private static final String TAG = "WebViewActivity";
	/**
	 * Value for the MAX progress
	 */
	private static final int MAX_PROGRESS = 100;

	/**
	 * Joins the fields of the analytics error detail strings built below.
	 */
	private static final String SEPARATOR = " - ";
	private static final String TYPE_SEND = "text/plain";

	/**
	 * Title shown in the action bar once loading completes; written by onReceivedTitle and
	 * onPageFinished, read by onProgressChanged.
	 */
	private CharSequence webViewTitle;
	private SettingsApp mSettingsApp;
	private Campaign mCampaign;
	private WebView mWebView;
	/**
	 * Bundle passed in under PlayerFragment.TAG_BUNDLE_SAVED; when present it is handed back with
	 * RESULT_OK on back press.
	 */
	private Bundle playerBundle = null;

	/**
	 * Opens the system chooser for a plain-text send; the body falls back to url only when text is
	 * null, so text null and url "x" sends "x".
	 */
	public static void startShare(Context context, String subject, String text, String label, String url) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(TYPE_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, (text != null ? text : url));
		context.startActivity(Intent.createChooser(sendIntent,label));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Hide the system bars
		View decorView = getWindow().getDecorView();
		// Flags accumulate by API level; the navigation-hiding flags are added only on devices
		// without a hardware menu key, and below API 14 every condition fails, so uiOptions stays
		// 0 and nothing is applied.
		int uiOptions = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions += View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
				uiOptions += View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			uiOptions += View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Immersive sticky mode keeps the bars hidden, letting them show only briefly after an
			// edge swipe.
			uiOptions += View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		if (uiOptions > 0) {
			decorView.setSystemUiVisibility(uiOptions);
		}

		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setTitle("");
			getActionBar().setDisplayShowHomeEnabled(false);
		}
		if (getIntent().getExtras() == null) {
			finish();
		}
		//Get the params from the intent
		String url = getIntent().getStringExtra(KEY_URL);
		// Both the campaign and the settings are required; without either the activity finishes
		// before any WebView is built.
		mSettingsApp = (SettingsApp) getIntent().getSerializableExtra(KEY_SETTINGS_APP);
		mCampaign = (Campaign) getIntent().getSerializableExtra(KEY_CAMPAIGN);
		playerBundle = getIntent().getBundleExtra(PlayerFragment.TAG_BUNDLE_SAVED);
		if (mCampaign == null || mSettingsApp == null) {
			finish();
			return;
		}

		mWebView = new WebView(this);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript is enabled for the landing page; the matching lint warning is suppressed on
		// onCreate.
		webSettings.setJavaScriptEnabled(true);
		// Fit the page to the screen width
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// The URL is loaded only on a fresh start; after recreation the page comes back through
		// restoreState in onRestoreInstanceState.
		if (savedInstanceState == null) {
			mWebView.loadUrl(url);
		}

		//On set custom webview client
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public  boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, including links inside the page, is loaded in this same
				// WebView; returning true tells the WebView the host handled it.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (getActionBar() != null) {
					if (webViewTitle != null && webViewTitle.length() != 0) {
						getActionBar().setTitle(webViewTitle);
					} else {
						// When no title is known yet, the campaign's configured webview title
						// wins, otherwise the page's own title is used.
						webViewTitle = (mCampaign.getWebviewTitle() == null ? view.getTitle() : mCampaign.getWebviewTitle());
						getActionBar().setTitle(webViewTitle);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Reported only when every value in this chain is present; the detail joins TAG,
				// failing URL, error code, description, campaign code and placement code with
				// SEPARATOR.
				if (mSettingsApp != null && mSettingsApp.getAnalyticsErrorLogCode() != null && mCampaign != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getUserInfos() != null && BridaNoManagerBase.getInstance().getUserInfos().getAppName() != null) {
					Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSettingsApp.getAnalyticsErrorLogCode(), "2506 : WebView load failed", TAG + SEPARATOR + failingUrl + SEPARATOR + errorCode + SEPARATOR + description + SEPARATOR + mCampaign.getCampaignCode() + SEPARATOR + mCampaign.getPlacementCode(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
				}
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (getActionBar() != null) {
					// Shows the localized loading text with the percentage, for example the
					// loading label followed by " (42%) ".
					getActionBar().setTitle(mSettingsApp.getDictionnaryForKey("android_webview_loading") + " (" +progress + "%) ");
				}
				// At 100 the progress text is replaced by the stored title, or cleared when none
				// has been received yet.
				if (progress == MAX_PROGRESS) {
					if (getActionBar() != null) {
						if (webViewTitle != null && webViewTitle.length() != 0) {
							getActionBar().setTitle(webViewTitle);
						} else {
							getActionBar().setTitle("");
						}
					}
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				webViewTitle = (mCampaign.getWebviewTitle() == null ? view.getTitle() : mCampaign.getWebviewTitle());
			}
		});

		setContentView(mWebView);
	}

	@Override
	public void onBackPressed() {
		// Hands the player's saved bundle back to the caller as the result before the normal back
		// handling runs.
		if (playerBundle != null) {
			Intent intent = new Intent();
			intent.putExtras(playerBundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The overflow menu is inflated only when the campaign enables it, with the resource
		// looked up by name in the host app package; returning true still shows the options menu.
		if (mCampaign.isDisplayActionOverflowEnabled()) {
			getMenuInflater().inflate(getResources().getIdentifier("vc__menu_web_view", "menu", getPackageName()), menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids are resolved by name at runtime; the overflow item opens the popup anchored on its
		// own view, and home closes the activity.
		if (id == getResources().getIdentifier("action_overflow", "id", getPackageName())) {
			View v = findViewById(getResources().getIdentifier("action_overflow", "id", getPackageName()));
			showPopup(v);
		} else if(id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopup(View v) {
		// The click-through tracker fires each time the popup opens, before any entry is chosen.
		Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdWebViewClickThruActionButton, null, mSettingsApp, WebViewActivity.class.getSimpleName());
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return onMenuItemClickV(menuItem);
			}
		});

		// Ids start at 1 and the order is id*100, so custom links come first in array order, then
		// share, then browser; two links with both options give ids 1 to 4 and orders 100 to 400.
		int id = 1;
		if (mCampaign.getCustomActivities() != null && mCampaign.getCustomActivities().length > 0) {
			for (CustomLink link : mCampaign.getCustomActivities()) {
				popup.getMenu().add(0, id, id*100, link.getTitle());
				id++;
			}
		}
		if (mCampaign.isPresentShareOptionEnabled()) {
			popup.getMenu().add(0, id, id*100, mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share"));
			id++;
		}
		if (mCampaign.isPresentBrowserOptionEnabled()) {
			popup.getMenu().add(0, id, id*100, mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_browser"));
		}
		popup.show();
	}

	/**
	 * Items are matched by title: first the localized share label, then the browser label, then
	 * each custom link title; the first match returns true and no match returns false.
	 */
	public boolean onMenuItemClickV(MenuItem menuItem) {
		boolean res = false;
		if (mCampaign == null || mSettingsApp == null) { return false; }
		String menuTitle = menuItem.getTitle().toString();
		if (menuTitle.equals(mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share"))) {
			// Subject is the campaign share string and the body is the campaign share URL, or the
			// current page URL when none is set.
			startShare(WebViewActivity.this, mCampaign.getShareString(), mCampaign.getShareUrl() != null ? mCampaign.getShareUrl() : mWebView.getUrl(), mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share"), "");
			Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdWebViewClickThruShareButton, null, mSettingsApp, WebViewActivity.class.getSimpleName());
			res = true;
		} else if (menuTitle.equals(mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_browser"))) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The browser opens the campaign's browser URL when set, otherwise the page currently
			// shown.
			if (mCampaign.getBrowserUrl() == null) {
				i.setData(Uri.parse(mWebView.getUrl()));
			} else {
				i.setData(Uri.parse(mCampaign.getBrowserUrl()));
			}
			startActivity(i);
			Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdWebViewClickThruBrowserButton, null, mSettingsApp, WebViewActivity.class.getSimpleName());
			res = true;
		} else {
			for (CustomLink link : mCampaign.getCustomActivities()) {
				if (menuTitle.equals(link.getTitle())) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(link.getUrl()));
					// The link is started only when some installed activity can handle it,
					// otherwise a 2508 error is logged if analytics is available; the tracker
					// fires in both cases.
					if (i.resolveActivity(getPackageManager()) != null) {
						startActivity(i);
					} else if (mSettingsApp.getAnalyticsErrorLogCode() != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getUserInfos() != null && BridaNoManagerBase.getInstance().getUserInfos().getAppName() != null) {
						Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSettingsApp.getAnalyticsErrorLogCode(), "2508 : URL not supported", TAG + SEPARATOR + link.getUrl() + SEPARATOR + mCampaign.toString(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
					}
					Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdWebViewClickThruCustomActivity, null, mSettingsApp, WebViewActivity.class.getSimpleName());
					res = true;
					break;
				}
			}
		}
		return res;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the same flags as onCreate whenever the window regains focus, for example
		// after the popup menu closes.
		if (hasFocus) {
			//Hide the system bars again
			View decorView = getWindow().getDecorView();
			int uiOptions = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				uiOptions += View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
					uiOptions += View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
				uiOptions += View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiOptions += View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			if (uiOptions > 0) {
				decorView.setSystemUiVisibility(uiOptions);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the activity bundle; paired with restoreState below and
		// the savedInstanceState check in onCreate.
		mWebView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
	}
}
