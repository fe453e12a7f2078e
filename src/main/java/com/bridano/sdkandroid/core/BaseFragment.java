package com.bridano.sdkandroid.core;

import android.app.Fragment;

/**
 * A screen of the movie activity, with the placement, campaign and settings that it shows.
 */
public abstract class BaseFragment extends Fragment {
	protected PlacementWithZone placementWithZone;
	protected Campaign mCampaign;
	protected SettingsApp mSetting;

	/**
	 * Called when the user presses back while this screen is on top.
	 */
	public abstract void doBack();
}
