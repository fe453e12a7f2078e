/*
 * Full-screen host for the ad player: it reads the placement, campaign, animation id and settings
 * from the launching intent's extras and, on first creation only, adds a PlayerFragment under the
 * player tag with an entry animation. Back presses let the top fragment run doBack before its
 * entry is popped. When the window loses focus a playing video is paused and hadToPause records
 * it. When focus returns the video is restarted only if that pause happened, and the immersive
 * fullscreen flags are applied again.
 */
package com.bridano.sdkandroid.extensions;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;

import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.PlacementWithZone;
import com.bridano.sdkandroid.core.SettingsApp;

public class MovieActivity extends Activity {

	/**
	 * These tags also serve as back-stack entry names, so the back and focus handlers read the top
	 * entry's name and use it to look the fragment up by tag.
	 */
	public final static String FRAGMENT_PLAYER_TAG = "playerFragment";
	public final static String FRAGMENT_LANDING_TAG = "landingFragment";

	/**
	 * True only while a video is paused because focus was lost; a video the user paused stays
	 * paused when focus returns.
	 */
	private boolean hadToPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is found by name at runtime through getIdentifier, so the host app's
		// resources must define vc__activity_movie.
		setContentView(this.getResources().getIdentifier("vc__activity_movie", "layout", this.getPackageName()));

		Bundle extras = getIntent().getExtras();
		BaseFragment fragment = null;
		PlacementWithZone placementWithZone = null;
		Campaign campaign = null;
		SettingsApp settingsApp = null;
		// -1 means no animation was supplied; getInt returns it when the extra is absent.
		int animationRes = -1;

		if (extras != null)
		{
			placementWithZone = (PlacementWithZone) extras.getSerializable("placementWithZone");
			campaign = (Campaign) extras.getSerializable("campaign");
			animationRes = extras.getInt("animation", -1);
			settingsApp = (SettingsApp) extras.getSerializable("settings");
		}

		// Create the fragment
		if (savedInstanceState == null)
		{
			// This only runs when savedInstanceState is null, because after a recreation the
			// FragmentManager restores the fragment itself and adding another would stack a second
			// player.
			fragment = PlayerFragment.newInstance(placementWithZone, campaign, settingsApp);
			String fragmentTag = FRAGMENT_PLAYER_TAG;

			//Get the animation
			//Checking that the animation was set with a good Id otherwise we use the default one
			try
			{
				// Falls back to vc__fade_in when no id was given, when resources are unavailable,
				// or when the id does not resolve; an unknown id throws NotFoundException, which
				// the catch handles the same way.
				if (animationRes == -1 || getApplicationContext() == null || getApplicationContext().getResources() == null || getApplicationContext().getResources().getAnimation(animationRes) == null)
					animationRes = this.getResources().getIdentifier("vc__fade_in", "animator", this.getPackageName());
			} catch (Resources.NotFoundException e)
			{
				animationRes = this.getResources().getIdentifier("vc__fade_in", "animator", this.getPackageName());
			}

			// Start the fragment
			this.getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(
							// Opening new fragment
							animationRes, this.getResources().getIdentifier("vc__slide_out_left", "animator", this.getPackageName()))
					.add(this.getResources().getIdentifier("vc__container", "id", this.getPackageName()),
							fragment,
							fragmentTag).addToBackStack(fragmentTag)
					.commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		// With an empty back stack the press does nothing, so back alone does not finish this
		// activity.
		if (this.getFragmentManager().getBackStackEntryCount() != 0)
		{
			String fragmentTag = this.getFragmentManager().getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 1).getName();
			BaseFragment baseFragment = (BaseFragment) this.getFragmentManager().findFragmentByTag(fragmentTag);
			// doBack runs before super pops the entry, so the fragment is still on top when it
			// reacts.
			baseFragment.doBack();

			super.onBackPressed();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			if (this.getFragmentManager().getBackStackEntryCount() > 0)
			{
				String fragmentTag = this.getFragmentManager().getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 1).getName();
				// hadToPause is cleared only when the player is on top; if another fragment is on
				// top it stays set for a later focus return.
				if (hadToPause)
				{
					if (fragmentTag.equals(FRAGMENT_PLAYER_TAG))
					{
						PlayerFragment currentFragment = (PlayerFragment) this.getFragmentManager().findFragmentByTag(fragmentTag);
						currentFragment.startVideo();

						hadToPause = false;
					}
				}
			}

			// Flags are combined by addition, which equals a bitwise OR here because each constant
			// is a distinct bit added at most once. For example, on KitKat without a menu key the
			// result is HIDE_NAVIGATION, LAYOUT_FULLSCREEN, LAYOUT_STABLE, FULLSCREEN,
			// LAYOUT_HIDE_NAVIGATION and IMMERSIVE_STICKY.
			int flag = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(this).hasPermanentMenuKey())
				flag += View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				flag += View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						+ View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						+ View.SYSTEM_UI_FLAG_FULLSCREEN;

				if (!ViewConfiguration.get(this).hasPermanentMenuKey())
				{
					flag += View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				flag += View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			// On releases where no branch applies, flag stays 0 and the default visibility is left
			// as it is.
			if (flag > 0)
			{
				getWindow().getDecorView().getRootView().setSystemUiVisibility(flag);
			}
		} else
		{
			if (this.getFragmentManager().getBackStackEntryCount() > 0)
			{
				String fragmentTag = this.getFragmentManager().getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 1).getName();
				BaseFragment baseFragment = (BaseFragment) this.getFragmentManager().findFragmentByTag(fragmentTag);
				if (fragmentTag.equals(FRAGMENT_PLAYER_TAG))
				{
					// pauseVideo returns true only if the video was actually playing, which
					// decides whether regaining focus restarts it.
					hadToPause = ((PlayerFragment) baseFragment).pauseVideo();
				}
			}
		}
	}
}
