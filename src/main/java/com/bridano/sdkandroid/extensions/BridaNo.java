package com.bridano.sdkandroid.extensions;

import android.content.Context;

import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * Process-wide entry point; every call is delegated to BridaNoManager, which exists only after
 * init.
 */
public class BridaNo extends BridaNoBase {
	//Singleton instance of the class
	private static volatile BridaNo instance = null;

	//BridaNoManager is an object used to request ad for a placement and to play ads.
	private BridaNoManager mBridaNoManager;

	/**
	 * <p>getInstance.</p>
	 * Used to get the unique instance of the bridano plugin. Avoid multiple instances of the plugin
	 *
	 * @return the singleton of BridaNo
	 */
	public static synchronized BridaNo getInstance() {
		// The instance is created lazily on the first call and then reused.
		if (instance == null) {
			// this section is needed for the double-check idiom
			synchronized (BridaNo.class) {
				// only now, once locked, is it safe check again
				if (instance == null) {
					instance = new BridaNo();
				}
			}
		}
		return instance;
	}

	/**
	 * <p>init.</p>
	 * Initializes SDK settings i.e. appId. Needs to be called once during the application's run life-time
	 *
	 * @param context {@link Context}
	 * @param appId   is the identification of the application
	 */
	@Override
	public void init(Context context, String appId) {
		// Defaults: no user consent, GDPR applicable.
		this.init(context, appId, false, true);
	}

	/**
	 * <p>init.</p>
	 * Initializes SDK settings i.e. appId. Needs to be called once during the application's run life-time
	 *
	 * @param context {@link Context}
	 * @param appId   is the identification of the application
	 * @param userConsent   to use personalized data or not
	 * @param isGDRPApplicable   need GDRP or not
	 */
	@Override
	public void init(Context context, String appId, boolean userConsent, boolean isGDRPApplicable) {
		if (context == null)
			throw new IllegalArgumentException("[BridaNo] You must pass a valid context to init() function");

		if (appId == null || appId.isEmpty())
			throw new IllegalArgumentException("[BridaNo] You must pass a valid appId to init() function");

		// Written to the shared Parameters on every call, so a later init replaces the appId.
		Parameters.getInstance().setAppId(appId);

		// The manager is created only once; later init calls reuse it and keep the context from
		// the first call.
		if (mBridaNoManager == null)
			mBridaNoManager = new BridaNoManager(context, Parameters.getInstance());

		// Both flags are set before mBridaNoManager.init() runs.
		mBridaNoManager.setGDRPApplicable(isGDRPApplicable);
		mBridaNoManager.setUserConsent(userConsent);

		//Launch the sdk initialization.
		mBridaNoManager.init();
	}

	/**
	 * <p>setBridaNoCallBack.</p>
	 * You need to set the callback passing an Object that is implementing BridaNoCallBack in order to get the different statues of the sdk
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param bridaNoCallBack is the Object that will get the feedback from the SDK
	 * @see BridaNoCallBack
	 */
	@Override
	public void setBridaNoCallBack(String placementCode, BridaNoCallBack bridaNoCallBack) {
		this.setBridaNoCallBack(placementCode, null, bridaNoCallBack);
	}

	/**
	 * <p>setBridaNoCallBack.</p>
	 * You need to set the callback passing an Object that is implementing BridaNoCallBack in order to get the different statues of the sdk
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param zoneId is the zone id used to specify a specific adUnit in the application
	 * @param bridaNoCallBack is the Object that will get the feedback from the SDK
	 * @see BridaNoCallBack
	 */
	@Override
	public void setBridaNoCallBack(String placementCode, String zoneId, BridaNoCallBack bridaNoCallBack) {
		// Before init the callback is dropped without any error.
		if (mBridaNoManager != null)
			mBridaNoManager.setBridaNoCallBack(placementCode, zoneId, bridaNoCallBack);
	}

	/**
	 * <p>setUserConsent.</p>
	 * set if the user take personalized value
	 *
	 * @param userConsent is the user can use personalized data
	 */
	@Override
	public void setUserConsent(boolean userConsent) {
		// Unlike setBridaNoCallBack, this throws if init has not been called.
		if (mBridaNoManager == null)
			throw new NullPointerException("[BridaNo] You must call init before update user consent.");

		mBridaNoManager.setUserConsent(userConsent);
	}

	/**
	 * <p>hasUserConsent.</p>
	 * If the user can use personalized data
	 *
	 * @return true if the user gave consent
	 */
	@Override
	public boolean hasUserConsent() {
		// Returns false before init, whatever consent was given.
		return mBridaNoManager != null && mBridaNoManager.hasUserConsent();
	}

	/**
	 * <p>setGDPRApplicable.</p>
	 * set the GDRP or not
	 *
	 * @param GDRPApplicable true or not
	 */
	@Override
	public void setGDPRApplicable(boolean GDRPApplicable) {
		// Throws if init has not been called.
		if (mBridaNoManager == null)
			throw new NullPointerException("[BridaNo] You must call init before update GDPR Applicable");

		mBridaNoManager.setGDRPApplicable(GDRPApplicable);
	}

	/**
	 * <p>isGDPRApplicable.</p>
	 * If the user can use GDRP or not
	 *
	 * @return true if GDPR is applicable
	 */
	@Override
	public boolean isGDPRApplicable() {
		// Returns false before init.
		return mBridaNoManager != null && mBridaNoManager.isGDRPApplicable();
	}

	/**
	 * <p>requestAdForPlacement.</p>
	 * Requests for an ad for a placement. You must define a BridaNoCallBack in order to retrieve the ad status.
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param callBack is the callback used to retrieve a response from the SDK.
	 * @see BridaNoCallBack
	 */
	@Override
	public void requestAdForPlacement(String placementCode, BridaNoCallBack callBack) {
		// A null zoneId requests for the placement without a zone.
		this.requestAdForPlacement(placementCode, null, callBack);
	}

	/**
	 * <p>requestAdForPlacement.</p>
	 * Requests for an ad for a placement. You must define a BridaNoCallBack in order to retrieve the ad status.
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param zoneId is the zone id used to specify a specific adUnit in the application
	 * @param callBack is the callback used to retrieve a response from the SDK.
	 * @see BridaNoCallBack
	 */
	@Override
	public void requestAdForPlacement(String placementCode,String zoneId, BridaNoCallBack callBack) {
		// Throws if init has not been called.
		if (mBridaNoManager == null)
			throw new NullPointerException("[BridaNo] You must call init before requestAdForPlacement");

		mBridaNoManager.requestAdForPlacement(placementCode, zoneId, callBack);
	}

	/**
	 * <p>videoIsAvailableForPlacement.</p>
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @return true if a video is available for the Placement, false otherwise.
	 */
	@Override
	public boolean videoIsAvailableForPlacement(String placementCode) {
		// A null zoneId checks the placement without a zone.
		return videoIsAvailableForPlacement(placementCode, null);
	}

	/**
	 * <p>videoIsAvailableForPlacement.</p>
	 *
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param zoneId is the zone id used to specify a specific adUnit in the application
	 * @return true if a video is available for the Placement, false otherwise.
	 */
	@Override
	public boolean videoIsAvailableForPlacement(String placementCode, String zoneId) {
		//Check if the placement code is correct
		if (placementCode != null
				&& !placementCode.isEmpty()){
			// A null or empty placement code returns false and logs an error; before init the answer is false.
			return mBridaNoManager != null && mBridaNoManager.videoIsAvailableForPlacement(placementCode, zoneId);
		} else {
			Logger.errorLog("[BridaNo] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
			return false;
		}
	}

	/**
	 * <p>playAdForPlacement.</p>
	 *
	 * @param context the activity context
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param animationRes is the animation used to open the player
	 */
	@Override
	public void playAdForPlacement(Context context, String placementCode, int animationRes)
	{
		// A null zoneId plays for the placement without a zone.
		this.playAdForPlacement(context, placementCode, null, animationRes);
	}

	/**
	 * <p>playAdForPlacement.</p>
	 *
	 * @param context the activity context
	 * @param placementCode is the placement id used to specify a type of adUnit to BRIDANO (banner, interstitial . . .)
	 * @param zoneId is the zone id used to specify a specific adUnit in the application
	 * @param animationRes is the animation used to open the player
	 */
	@Override
	public void playAdForPlacement(Context context, String placementCode, String zoneId, int animationRes) {
		//Check if the context is correct
		//Check if the placement code is correct
		if (context == null)
			Logger.errorLog("[BridaNo] Bad context in playAdForPlacement(), context = null");
		else if (mBridaNoManager == null)
			Logger.errorLog("[BridaNo] Bad call to playAdForPlacement(), BridaNo has not been initialized");
		else
			if (placementCode != null
					&& !placementCode.isEmpty())
				mBridaNoManager.playAdForPlacement(context, placementCode, zoneId, animationRes);
			else
				Logger.errorLog("[BridaNo] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
	}

	/**
	 * <p>onStop.</p>
	 * This call must be done in the main activity
	 */
	public void onStop() {
		//Check if the BridaNoManager has been created
		if (mBridaNoManager != null)
			mBridaNoManager.onStop();
		else
			Logger.errorLog("[BridaNo] Bad call to onStop(), BridaNo has not been initialized");
	}

	/**
	 * <p>onStart.</p>
	 * This call must be done in the main activity
	 */
	public void onStart() {
		//Check if the BridaNoManager has been created
		if (mBridaNoManager != null)
			mBridaNoManager.onStart();
		else
			Logger.errorLog("[BridaNo] Bad call to onStart(), please call init() before");
	}

	@Override
	public void setVerboseTag(boolean verboseTag) {
		// Before init the tag is stored on Parameters; after init the manager takes it.
		if (mBridaNoManager != null)
			mBridaNoManager.setVerboseTag(verboseTag);
		else
			Parameters.getInstance().setVerboseTag(verboseTag);
	}
}
