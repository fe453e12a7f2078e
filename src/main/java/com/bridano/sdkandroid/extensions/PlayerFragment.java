/*
 * Plays a campaign video ad inside a fragment whose playback runs in a PlayerWorkerFragment, which
 * reports back through the CallBacks methods (progress, play state, completion, touch and error).
 * Progress callbacks drive a countdown and progress bar over the guaranteed part of the video,
 * then swap to a second bar for the remainder and reveal the continue control. Trackers fire at
 * quartiles and at each new whole percentage, both for the full and the guaranteed duration. A
 * Handler-posted runnable fades the overlay controls after a delay, and touches toggle them.
 * Playback ends either by replacing this fragment with LandingFragment or by finishing the
 * activity, and in each path the outcome is reported to BridaNoManagerBase.
 */
package com.bridano.sdkandroid.extensions;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ExceptionReporter;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.PlacementWithZone;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.VolumeReceiver;

import java.io.File;
import java.text.DecimalFormat;

/**
 * A {@link com.bridano.sdkandroid.core.BaseFragment} subclass playing the campaign video.
 * Use the {@link PlayerFragment#newInstance} factory method to create an instance.
 */
public class PlayerFragment extends BaseFragment implements View.OnClickListener, PlayerWorkerFragment.CallBacks, View.OnKeyListener {

    private static final String TAG = "PlayerFragment";
    private static final String FRAGMENT_TAG = "player_worker_fragment";
    public static final String TAG_BUNDLE_SAVED = "playfragment_state";
    /**
     * Bundle key under which onSaveInstanceState stores isEnded; onCreateView reads it back after
     * recreation.
     */
    private static final String TAG_PLAYER_ENDED = "player_ended";

    private static final String ANIM_FOLDER = "anim";

    /**
     * Main-thread handler that owns the delayed auto-hide of the controls; it stays null until
     * initialiseComponent runs, so callers check it before posting or removing.
     */
    private Handler mHandlerHideControlLoop;

    /**
     * Fades every overlay control out; it is posted with getPlayerAutoHideControlsDelay and
     * removed whenever the controls must stay visible.
     */
    private Runnable mRunnableHideControl;
    /**
     * True while the overlay is faded out; toggleVideoViewControls uses it to choose between the
     * show path and the hide path.
     */
    private boolean mControlsAreHidden;
    /**
     * Becomes true once playback passes the guaranteed duration; from then on the continue control
     * replaces the timer and close button.
     */
    private boolean mGuaranteedDurationReaches;

    /**
     * Last state passed to onStateChange, and 2 once playback completes; -1 means no state has
     * been reported yet. Value 1 shows the pause image and arms auto-hide, while 0 stops
     * toggleVideoViewControls from re-arming it.
     */
    private int mState = -1;
    /**
     * Lets the first start of playback pass without an AdVideoPlay tracker, so only later resumes
     * send one.
     */
    private boolean mFirstStart = true;

    /**
     * Set by onCompleteListener; it blocks progress handling and touch toggling and makes onResume
     * retry the landing transition.
     */
    private boolean isEnded = false;
    /**
     * Outcome reported to BridaNoManagerBase; OK unless doBack sets CANCEL or onErrorListener sets
     * ERROR.
     */
    private Campaign.State mPlayState = Campaign.State.OK;

    private RelativeLayout continueContainer;


    /**
     * Highest percentage already sent as AdVideoProgressXX, so each percentage step is reported
     * once and never goes backwards.
     */
    private int mLastPercentSent = 0;
    private int mLastPercentSentGuaranteed = 0;
    /**
     * Last formatted percentage seen by checkDuration, used to skip repeated progress callbacks
     * that round to the same value.
     */
    private String mPreviousPercentPlayed = "";
    private String mPreviousGuaranteedPercentPlayed = "";
    /**
     * Orientation captured in onCreateView, so onConfigurationChanged notifies the worker only
     * when the orientation actually changes.
     */
    private int orientation;


    //******************
    // Components
    //*****************
    private ProgressBar mProgressBar;
    private ImageButton mPlayPauseButton;
    private TextView mTimerTextView;
    private TextView mContinueTextView;
    private ImageButton closeButton;
    private TextView detailText;
    /**
     * Three gradient overlay frames that are always faded and shown together with the other
     * controls.
     */
    private FrameLayout[] gradientLayoutChildArray;
    /**
     * Headless worker fragment that owns the media player; it is added to the activity's
     * FragmentManager under FRAGMENT_TAG and found again by that tag.
     */
    private PlayerWorkerFragment mPlayerWorkerFragment;

    /**
     * One fadeOut instance is shared by all controls, so its single end listener hides every
     * control at once when any fade-out ends.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Resource ids resolved by name against the host app's package at runtime; getIdentifier
     * returns 0 when no resource of that name exists.
     */
    private int fadeOut;
    private int fadeIn;
    private int playDrawableId;
    private int pauseDrawableId;

    private Drawable playDrawable;
    private Drawable pauseDrawable;

    private static final String SEPARATOR = " - ";

    /**
     * True between onSaveInstanceState and the next onResume, a window in which a fragment
     * transaction commit would throw; onCompleteListener skips its auto-transition then.
     */
    private boolean mStateSaved;

    /**
     * Created only when the campaign has both mute and unmute trackers; it is registered in
     * onResume and unregistered in onPause.
     */
    private VolumeReceiver mVolumeReceiver = null;

    /**
     * Creates a new instance of PlayerFragment
     *
     * @param placementWithZone PlacementWithZone
     * @param campaign          Campaign
     * @param settings          Settings
     * @return instance of PlayerFragment
     */
    public static PlayerFragment newInstance(PlacementWithZone placementWithZone, Campaign campaign, SettingsApp settings) {
        // Arguments are stored as Serializable extras under fixed keys, and onCreate reads them
        // back by the same keys.
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();

        args.putSerializable("placementWithZone", placementWithZone);
        args.putSerializable("campaign", campaign);
        args.putSerializable("settings", settings);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resolves resources, restores the arguments, and clamps the campaign durations to what the
     * file on disk can play before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mStateSaved = false;

        fadeOut = getResources().getIdentifier("vc__fade_out", ANIM_FOLDER, getActivity().getPackageName());
        fadeIn = getResources().getIdentifier("vc__fade_in", ANIM_FOLDER, getActivity().getPackageName());

        playDrawableId = getResources().getIdentifier("vc_play_image", "drawable", getActivity().getPackageName());
        pauseDrawableId = getResources().getIdentifier("vc_pause_image", "drawable", getActivity().getPackageName());

        //noinspection deprecation
        playDrawable = getResources().getDrawable(playDrawableId);
        //noinspection deprecation
        pauseDrawable = getResources().getDrawable(pauseDrawableId);

        if (getArguments() != null) {
            placementWithZone = (PlacementWithZone) getArguments().getSerializable("placementWithZone");
            mCampaign = (Campaign) getArguments().getSerializable("campaign");
            mSetting = (SettingsApp) getArguments().getSerializable("settings");
            // A null savedInstanceState means first creation, so the impression tracker is sent
            // once and not again after a rotation or other recreation.
            if (savedInstanceState == null)
                Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdImpression, null, mSetting, TAG);

            // Both the unmute and mute trackers must exist, because the receiver only serves to
            // report volume changes against them.
            if (mCampaign != null && mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeUnmute) != null
                    && mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeMute) != null)
                mVolumeReceiver = new VolumeReceiver(mCampaign, mSetting);
        }


        // Shorten the campaign duration when the video file is shorter than announced
        try
        {
            // The movie is looked up in the app's private vc_videos directory under the campaign's
            // movie name; any failure here only logs and keeps the announced duration.
            File dir = getActivity().getDir(ManageFile.DirectoryName.vc_videos.toString(), 0);
            File file = new File(dir, mCampaign.getMovieName());

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());

            // METADATA_KEY_DURATION is a millisecond count as a string; a null result makes
            // parseInt throw, which the catch below absorbs.
            String stringDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            int duration = Integer.parseInt(stringDuration);
            if (duration < mCampaign.getDuration() * 1000)
            {
                // The file duration is in milliseconds and the campaign duration in seconds, rounded
                // up. For example, a 12 500 ms file with a 15 s campaign sets the duration to 13.
                mCampaign.setDuration((int) Math.ceil(duration / 1000.0));
            }
        }
        catch (Exception e)
        {
            Logger.log(false, TAG, "Retrieving video duration error : " + e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }


        // The guaranteed duration is never allowed above the full duration, and with no-skip it
        // equals it, so the continue control only appears at the very end. Example: duration 13
        // and guaranteed 15 sets guaranteed to 13.
        if (mCampaign != null && (mCampaign.isNoSkipEnabled() || mCampaign.getDuration() < mCampaign.getGuaranteedDuration())) {
            mCampaign.setGuaranteedDuration(mCampaign.getDuration());
        }

        if (isEnded) {
            try {
                displayLandingFragmentNow();
            } catch (Exception e) {
                if(getActivity() != null)
                    ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
                stopPlayerOnTransitionError(Campaign.State.OK);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated by its resource name from the host app's package.
        View rootView = inflater.inflate(getResources().getIdentifier("vc__fragment_player", "layout", getActivity().getPackageName()), container, false);

        if (savedInstanceState != null) {
            // isEnded is restored here rather than in onCreate, so onResume can still finish the
            // landing transition after recreation.
            this.isEnded = savedInstanceState.getBoolean(TAG_PLAYER_ENDED);
        }

        initialiseViewComponents(rootView);
        File dir = getActivity().getDir(ManageFile.DirectoryName.vc_videos.name(), 0);
        File[] files = dir.listFiles();

        if (mCampaign != null) {
            initialiseComponent();

            // Every downloaded file is compared with the movie name after both have their
            // resolution suffix removed, so a file in another resolution still matches.
            for (File file : files) {
                // The pattern strips trailing digits followed by p and mp4. Example:
                // promo_480p.mp4 and promo_720p.mp4 both become promo_, so either file is accepted
                // for the campaign.
                String filename = file.getName().replaceAll("[0-9]{1,}p.mp4$", "");
                String movieName = mCampaign.getMovieName().replaceAll("[0-9]{1,}p.mp4$", "");

                if (filename.equals(movieName)) {

                    FragmentManager fm = getActivity().getFragmentManager();
                    // The worker is looked up by tag first, so an existing one is reused across
                    // recreation instead of starting a second player.
                    mPlayerWorkerFragment = (PlayerWorkerFragment) fm.findFragmentByTag(FRAGMENT_TAG);

                    if (mPlayerWorkerFragment == null) {
                        mPlayerWorkerFragment = PlayerWorkerFragment.newInstance(file.getAbsolutePath(), mCampaign);
                        fm.beginTransaction().add(mPlayerWorkerFragment, FRAGMENT_TAG).commit();
                    }

                    // Each new PlayerFragment instance must re-register itself, otherwise the
                    // reused worker would keep calling back into a detached fragment.
                    mPlayerWorkerFragment.addCallBack(this);
                }
            }

            // The root view takes focus so onKey receives the back key.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(this);
            orientation = getResources().getConfiguration().orientation;
        } else {
            // Without a campaign there is nothing to play: the error path reports ERROR and
            // finishes the activity, and no view is returned.
            onErrorListener();
            rootView = null;
        }

        return rootView;
    }

    /**
     * Check the percentage of the video viewed
     *
     * @param currentPosition int
     */
    private void checkDuration(int currentPosition) {
        // Sends the full-duration trackers: quartile events when the rounded percentage first
        // equals 25, 50 or 75, and AdVideoProgressXX for any other percentage above the last one
        // sent.
        try {
            if (mCampaign != null) {
                // decimalFormat rounds to a whole-number string. Example: position 7 500 ms on a
                // 30 s campaign gives 7500 / 30000 * 100 = 25, so the string is 25 and the
                // first-quartile tracker fires.
                String percentOfVideoViewed = decimalFormat.format(((double) currentPosition / (mCampaign.getDuration() * 1000)) * 100);

                // Many callbacks round to the same percentage; comparing the string with the
                // previous one keeps each value from being handled twice in a row.
                if (!mPreviousPercentPlayed.equals(percentOfVideoViewed)) {
                    mPreviousPercentPlayed = percentOfVideoViewed;
                    if (percentOfVideoViewed.equals("25"))
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoFirstQuartile, null, mSetting, TAG);

                    else if (percentOfVideoViewed.equals("50"))
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoMidpoint, null, mSetting, TAG);

                    else if (percentOfVideoViewed.equals("75"))
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoThirdQuartile, null, mSetting, TAG);
                    else {

                        // mLastPercentSent is not raised at 25, 50 or 75, so the next step after a
                        // quartile, such as 26, is still sent as a progress value.
                        if (mLastPercentSent < Integer.parseInt(percentOfVideoViewed)) {
                            mLastPercentSent = Integer.parseInt(percentOfVideoViewed);
                            Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoProgressXX, percentOfVideoViewed, mSetting, TAG);
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            Logger.log(false, TAG, "checkDuration : NumberFormatException with current Campaign", Logger.LOG_STATE.LOG_DEV);
            ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
        } catch (Exception ex) {
            Logger.log(false, TAG, "checkDuration : Exception with current Campaign", Logger.LOG_STATE.LOG_DEV);
            ExceptionReporter.getInstance(getActivity()).writeException(ex, Thread.currentThread().getStackTrace(), mCampaign);
        }
    }

    /**
     * @return the delay before the controls are hidden, in milliseconds
     * The Campaign setting takes priority over the app Settings
     */
    private int getPlayerAutoHideControlsDelay() {
        // A campaign value of -1 means unset and falls back to the app settings, where 0 means
        // unset and falls back to 5 s. Example: a campaign value of 3 gives 3 000 ms.
        if (mCampaign != null && mCampaign.getPlayerAutoHideControlsDelay() != -1)
            return mCampaign.getPlayerAutoHideControlsDelay() * 1000;

        else {
            if (mSetting != null && mSetting.getPlayerAutoHideControlsDelay() != 0)
                return mSetting.getPlayerAutoHideControlsDelay() * 1000;
            else
                return 5 * 1000;
        }
    }

    /**
     * Loads the fade animations, fills the static texts and the progress bar, wires the click
     * listeners and arms the first auto-hide. It must run after initialiseViewComponents, because
     * it uses the views found there.
     */
    private void initialiseComponent() {
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), fadeIn);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), fadeOut);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Visibility is set only when a fade-out ends, so controls stay tappable while fading.
            // The timer becomes GONE after the guaranteed part so it no longer takes layout space,
            // and a hidden-close campaign keeps its close button GONE.
            public void onAnimationEnd(Animation animation) {
                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                    gradientLayoutChild.setVisibility(View.INVISIBLE);
                }

                if (!mGuaranteedDurationReaches && !mCampaign.isHideClose()) {
                    closeButton.setVisibility(View.INVISIBLE);
                }

                mTimerTextView.setVisibility(mGuaranteedDurationReaches ? View.GONE : View.INVISIBLE);
                detailText.setVisibility(View.INVISIBLE);
                mPlayPauseButton.setVisibility(View.INVISIBLE);
                continueContainer.setVisibility(View.INVISIBLE);
            }
        });

        if (mSetting != null && mContinueTextView != null)
            mContinueTextView.setText(mSetting.getDictionnaryForKey("android_player_button_continue"));

        mProgressBar.setProgress(0);
        // Before the guaranteed part ends, the bar spans the guaranteed duration in milliseconds,
        // matching the positions that onProgressListener passes to setProgress.
        mProgressBar.setMax(mCampaign.getGuaranteedDuration() * 1000);
        mTimerTextView.setText(String.valueOf(mCampaign.getGuaranteedDuration()));

        // After recreation the play state may already be 1, so the button shows pause straight
        // away.
        if (mState == 1)
            mPlayPauseButton.setImageDrawable(pauseDrawable);

        if (mSetting != null)
            detailText.setText(mSetting.getDictionnaryForKey("android_player_label_watch"));
        else
            detailText.setText("Watch the video");


        mControlsAreHidden = false;
        mGuaranteedDurationReaches = false;

        mPlayPauseButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        continueContainer.setOnClickListener(this);


        mHandlerHideControlLoop = new Handler();
        // Hides the controls when the delay expires: the close button and timer before the
        // guaranteed point, the continue control after it. It does nothing when the campaign
        // disables auto-hide.
        mRunnableHideControl = new Runnable() {
            public void run() {
                if (mCampaign != null && !mCampaign.isPlayerAutoHideControlsDisabled()) {
                    mHandlerHideControlLoop.removeCallbacks(this);
                    // The runnable can fire after the fragment has left its activity; the check
                    // keeps it from animating views that are gone.
                    if (!isDetached() && getActivity() != null) {
                        if (!mGuaranteedDurationReaches) {
                            if (!mCampaign.isHideClose())
                                closeButton.startAnimation(fadeOutAnimation);

                            mTimerTextView.startAnimation(fadeOutAnimation);
                        } else
                            continueContainer.startAnimation(fadeOutAnimation);

                        detailText.startAnimation(fadeOutAnimation);

                        // The play/pause button may already be hidden or GONE after completion, in
                        // which case it is not faded again.
                        if (mPlayPauseButton.getVisibility() != View.INVISIBLE)
                            mPlayPauseButton.startAnimation(fadeOutAnimation);

                        for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                            gradientLayoutChild.startAnimation(fadeOutAnimation);
                        }

                        mControlsAreHidden = true;
                    }
                }
            }
        };

        mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());

        // A hidden-close campaign never shows the close button; GONE also keeps it from taking
        // layout space.
        if (mCampaign.isHideClose()) closeButton.setVisibility(View.GONE);
    }

    /**
     * components initialised in the interface
     *
     * @param rootView View
     */
    private void initialiseViewComponents(View rootView) {
        // Every view is found by its id name in the host package, so a layout missing one of these
        // ids leaves the matching field null.
        mProgressBar = rootView.findViewById(getResources().getIdentifier("vc__progress_bar", "id", getActivity().getPackageName()));
        mPlayPauseButton = rootView.findViewById(getResources().getIdentifier("vc_play_pause_imageview", "id", getActivity().getPackageName()));
        mTimerTextView = rootView.findViewById(getResources().getIdentifier("vc__time_left_textview", "id", getActivity().getPackageName()));
        mContinueTextView = rootView.findViewById(getResources().getIdentifier("vc__player_continue_textview", "id", getActivity().getPackageName()));
        continueContainer = rootView.findViewById(getResources().getIdentifier("vc__player_continue", "id", getActivity().getPackageName()));
        closeButton = rootView.findViewById(getResources().getIdentifier("vc__player_top_imageview", "id", getActivity().getPackageName()));
        detailText = rootView.findViewById(getResources().getIdentifier("vc__player_top_textview", "id", getActivity().getPackageName()));

        FrameLayout gradientLayoutChild1 = rootView.findViewById(getResources().getIdentifier("vc__gradient_overlay_child1", "id", getActivity().getPackageName()));
        FrameLayout gradientLayoutChild2 = rootView.findViewById(getResources().getIdentifier("vc__gradient_overlay_child2", "id", getActivity().getPackageName()));
        FrameLayout gradientLayoutChild3 = rootView.findViewById(getResources().getIdentifier("vc__gradient_overlay_child3", "id", getActivity().getPackageName()));
        gradientLayoutChildArray = new FrameLayout[]{gradientLayoutChild1, gradientLayoutChild2, gradientLayoutChild3};
        // Makes the detail label's text size fit its bounds.
        AutoFitHelper.create(detailText);
    }

    /**
     * Routes clicks by view id: close cancels, continue opens the landing page, and play/pause
     * either opens the landing page after the end or toggles playback in the worker.
     */
    public void onClick(View v) {

        if (v.getId() == closeButton.getId())
            doBack();
        else if (v.getId() == continueContainer.getId()) {
            try {
                displayLandingFragmentNow();
            } catch (Exception e) {
                if(getActivity() != null)
                    ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
                stopPlayerOnTransitionError(Campaign.State.OK);
            }
        } else if (v.getId() == mPlayPauseButton.getId()) {
            // After completion the play/pause button acts like continue, because there is nothing
            // left to play.
            if (mGuaranteedDurationReaches && isEnded) {
                try {
                    displayLandingFragmentNow();
                } catch (Exception e) {
                    if(getActivity() != null)
                        ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
                    stopPlayerOnTransitionError(Campaign.State.OK);
                }
            } else {
                if (mPlayerWorkerFragment != null)
                    mPlayerWorkerFragment.playPauseButtonEvent();
            }
        }
    }

    /**
     * Opens the landing page: it logs a view-landing analytic, ends the worker, reports
     * mPlayState, swaps this fragment for LandingFragment on the back stack, and then sends the
     * guaranteed-validate tracker. Callers catch any exception and fall back to
     * stopPlayerOnTransitionError with OK.
     */
    private void displayLandingFragmentNow() throws Exception{

        // The analytic is sent only when the log code and every link of the user-info chain are
        // present.
        if (mSetting != null && mSetting.getAnalyticsViewLogCode() != null
                && BridaNoManager.getInstance() != null && BridaNoManager.getInstance().getUserInfos() != null
                && BridaNoManager.getInstance().getUserInfos().getAppName() != null)
            Analytics.addAnalytics(Analytics.EventType.VIEWLANDING, null, mSetting.getAnalyticsViewLogCode(), null, null, BridaNoManager.getInstance().getUserInfos().getAppName());

        // The worker is ended before the fragment swap so playback stops once the landing page
        // takes over.
        if (mPlayerWorkerFragment != null)
            mPlayerWorkerFragment.end();

        BridaNoManagerBase.getInstance().completeVideoPlayer(placementWithZone, mPlayState.toString());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(getResources().getIdentifier("vc__fade_in", "animator", getActivity().getPackageName()),
                getResources().getIdentifier("vc__fade_out", "animator", getActivity().getPackageName()));

        // The fragment is hidden and replaced in vc__container under the landing tag, and the back
        // stack lets the landing page be popped later.
        ft.hide(this).replace(getResources().getIdentifier("vc__container", "id", getActivity().getPackageName()), LandingFragment.newInstance(placementWithZone, mCampaign, mSetting), MovieActivity.FRAGMENT_LANDING_TAG).addToBackStack(MovieActivity.FRAGMENT_LANDING_TAG).commit();
        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedValidate, null, mSetting, TAG);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The receiver listens for the platform volume-change broadcast only while the fragment is
        // resumed; onPause unregisters it.
        if (mVolumeReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            if (getActivity() != null)
                getActivity().registerReceiver(mVolumeReceiver, intentFilter);
        }

        mStateSaved = false;
        // This completes an auto-transition that onCompleteListener skipped because the state was
        // already saved. isEnded is also restored from the bundle.
        if (isEnded && mCampaign != null && mCampaign.isPlayerEnableAutoTransition()) {
            try {
                displayLandingFragmentNow();
            } catch (Exception e) {
                if(getActivity() != null)
                    ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
                stopPlayerOnTransitionError(Campaign.State.OK);
            }
        }
    }

    /**
     * Unregisters the same receiver that onResume registered; both are gated on mVolumeReceiver
     * and the activity being present.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mVolumeReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(mVolumeReceiver);
    }

    /**
     * Check the percentage of the viewed video of the guaranteed view
     *
     * @param currentPosition int
     */
    private void checkGuaranteedDuration(int currentPosition) {
        // Mirrors checkDuration against the guaranteed duration and sends the guaranteed variants
        // of the trackers. Example: position 5 000 ms with a 20 s guaranteed duration gives 25 and
        // the guaranteed first-quartile tracker.
        try {
            if (mCampaign != null) {
                String percentOfVideoViewed = decimalFormat.format(((double) currentPosition / (mCampaign.getGuaranteedDuration() * 1000)) * 100);

                if (!mPreviousGuaranteedPercentPlayed.equals(percentOfVideoViewed)) {
                    mPreviousGuaranteedPercentPlayed = percentOfVideoViewed;
                    if (percentOfVideoViewed.equals("25")) {
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedFirstQuartile, null, mSetting, TAG);
                    } else if (percentOfVideoViewed.equals("50")) {
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedMidpoint, null, mSetting, TAG);
                    } else if (percentOfVideoViewed.equals("75")) {
                        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedThirdQuartile, null, mSetting, TAG);
                    } else {
                        // As in checkDuration, only a percentage above the last guaranteed one
                        // sent is reported as a progress step.
                        if (mLastPercentSentGuaranteed < Integer.parseInt(percentOfVideoViewed)) {
                            mLastPercentSentGuaranteed = Integer.parseInt(percentOfVideoViewed);
                            Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedProgressXX, percentOfVideoViewed, mSetting, TAG);
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            Logger.log(false, TAG, "checkGuaranteedDuration : NumberFormatException with current Campaign", Logger.LOG_STATE.LOG_DEV);
            ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
        } catch (Exception ex) {
            Logger.log(false, TAG, "checkGuaranteedDuration : Exception with current Campaign ", Logger.LOG_STATE.LOG_DEV);
            ExceptionReporter.getInstance(getActivity()).writeException(ex, Thread.currentThread().getStackTrace(), mCampaign);
        }
    }

    /**
     * Shows the controls if they are hidden, otherwise hides them at once, and keeps the auto-hide
     * timer consistent with the result.
     */
    private void toggleVideoViewControls(int currentPosition) {
        if (mCampaign != null) {
            if (mControlsAreHidden) {
                detailText.startAnimation(fadeInAnimation);
                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray)
                    gradientLayoutChild.startAnimation(fadeInAnimation);

                mPlayPauseButton.startAnimation(fadeInAnimation);

                // The close button only comes back once the position has passed the campaign's
                // close delay and while still in the guaranteed part. Example: with a 5 s close
                // delay, a touch at 3 000 ms does not show it.
                if (!mGuaranteedDurationReaches && (mCampaign.getPlayerCloseDelay() * 1000) < currentPosition) {
                    if (!mCampaign.isHideClose()) {
                        closeButton.startAnimation(fadeInAnimation);
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }

                if (!mGuaranteedDurationReaches) {
                    mTimerTextView.startAnimation(fadeInAnimation);
                    mTimerTextView.setVisibility(View.VISIBLE);
                } else {
                    continueContainer.startAnimation(fadeInAnimation);
                    continueContainer.setVisibility(View.VISIBLE);
                }

                mPlayPauseButton.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.VISIBLE);

                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                    gradientLayoutChild.setVisibility(View.VISIBLE);
                }

                // Auto-hide is re-armed only inside the guaranteed part and unless the state is 0.
                if (currentPosition < mCampaign.getGuaranteedDuration() * 1000
                        && mHandlerHideControlLoop != null && mState != 0) {
                    mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());
                }

                mControlsAreHidden = false;
            } else {
                // The pending auto-hide is dropped, because the controls are being hidden by hand
                // now.
                if (mHandlerHideControlLoop != null)
                    mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);

                if (!mGuaranteedDurationReaches) {
                    mTimerTextView.startAnimation(fadeOutAnimation);

                    if (((mCampaign.getPlayerCloseDelay() * 1000) < currentPosition) && !mCampaign.isHideClose()) {
                        closeButton.startAnimation(fadeOutAnimation);
                    }
                }

                detailText.startAnimation(fadeOutAnimation);
                mPlayPauseButton.startAnimation(fadeOutAnimation);

                mControlsAreHidden = true;

                if (mGuaranteedDurationReaches)
                    continueContainer.startAnimation(fadeOutAnimation);

                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                    gradientLayoutChild.startAnimation(fadeOutAnimation);
                }
            }
        }
    }

    /**
     * Handles cancel from the close button: it sends AdUserCancel, reports CANCEL and finishes the
     * activity without opening the landing page.
     */
    public void doBack() {
        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdUserCancel, null, mSetting, TAG);
        mPlayState = Campaign.State.CANCEL;
        BridaNoManagerBase.getInstance().completeVideoPlayer(placementWithZone, mPlayState.toString());
        getActivity().finish();
    }

    @Override
    public void onPrepareListener(boolean prepared) {
    }

    /**
     * Called with the player position in milliseconds; UI work is posted with runOnUiThread. The
     * first branch runs the countdown, the second switches to the remainder bar once, and later
     * calls advance that bar.
     */
    @Override
    public void onProgressListener(final int currentPosition) {
        if (getActivity() != null && mCampaign != null && !isEnded) {
            // The countdown applies up to and including the guaranteed end; any later position
            // belongs to the remainder phase.
            if (currentPosition <= mCampaign.getGuaranteedDuration() * 1000) {
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.setProgress(currentPosition);
                        // Seconds left are counted down from the guaranteed duration and shown as
                        // mm:ss. Example: guaranteed 20 s at 7 400 ms gives 20 − 7 = 13, displayed
                        // as 00:13; 125 s left would show 02:05.
                        int timeLeft = (int) (mCampaign.getGuaranteedDuration() - Math.floor(currentPosition / 1000));
                        int minsLeft = timeLeft / 60;
                        int secsLeft = timeLeft % 60;
                        String formattedTimeLeft = (minsLeft < 10 ? "0" : "") +
                                Integer.toString(minsLeft) + ":" +
                                (secsLeft < 10 ? "0" : "") +
                                Integer.toString(secsLeft);
                        mTimerTextView.setText(formattedTimeLeft);
                        checkGuaranteedDuration(currentPosition);
                    }
                });
            } else {
                // The switch to the remainder phase happens once, guarded by
                // mGuaranteedDurationReaches; later positions only move the second bar.
                if (!mGuaranteedDurationReaches) {
                    this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            guaranteedDurationHasBeenReached(currentPosition);
                            if (((mCampaign.getDuration() * 1000) - currentPosition) > 1000) {       //si il reste au moins 1 seconde ...
                                if (mControlsAreHidden) {
                                    toggleVideoViewControls(currentPosition);
                                }
                                mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vc_custom_second_progress_bar));
                                mProgressBar.setProgress(0);
                                mProgressBar.setMax((mCampaign.getDuration() * 1000) - ((mCampaign.getGuaranteedDuration() + 1) * 1000));
                            }
                        }
                    });
                } else {
                    this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressBar.setProgress(currentPosition - (mCampaign.getGuaranteedDuration() * 1000));
                        }
                    });
                }
            }

            // Once the close delay has passed and the controls are visible before the guaranteed
            // point, the close button is shown unless the campaign hides it.
            if (currentPosition >= (mCampaign.getPlayerCloseDelay() * 1000)) {
                if (!mControlsAreHidden && !mGuaranteedDurationReaches) {
                    if (!mCampaign.isHideClose())
                        closeButton.setVisibility(View.VISIBLE);

                    mControlsAreHidden = false;
                }
            }
        }
        // Full-duration tracking runs for every callback, even after the video has ended or when
        // no activity is present.
        checkDuration(currentPosition);
    }


    /**
     * Handles the end of playback: it forces the guaranteed phase, fires AdVideoComplete, and then
     * either auto-opens the landing page or leaves only the continue control on screen.
     */
    @Override
    public void onCompleteListener() {

        if (!mGuaranteedDurationReaches) {
            // A position one second past the full duration always exceeds the guaranteed duration,
            // because onCreate capped it at the full duration; the guaranteed phase is therefore
            // entered even when the player ends early.
            onProgressListener(mCampaign.getDuration() * 1000 + 1000);  //onCompleteListener may arrive before the guaranteed duration has been reached

            if (getActivity() != null) {
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.setProgress(mProgressBar.getMax());
                    }
                });
            }
        }

        mState = 2;
        isEnded = true;
        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoComplete, null, mSetting, TAG);

        // The auto-transition is skipped while the state is saved, because committing then would
        // fail; onResume retries it using isEnded.
        if (mCampaign != null && mCampaign.isPlayerEnableAutoTransition() && !mStateSaved) {
            try {
                displayLandingFragmentNow();
            } catch (Exception e) {
                if(getActivity() != null)
                    ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);
                stopPlayerOnTransitionError(Campaign.State.OK);
            }
        } else {
            mTimerTextView.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            mPlayPauseButton.setVisibility(View.GONE);

            if (mControlsAreHidden) {

                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                    gradientLayoutChild.setVisibility(View.VISIBLE);
                }

                detailText.setVisibility(View.VISIBLE);

                detailText.startAnimation(fadeInAnimation);
                for (FrameLayout gradientLayoutChild : gradientLayoutChildArray)
                    gradientLayoutChild.startAnimation(fadeInAnimation);
            }

            // Without an auto-transition, the continue control is the only way on; the auto-hide
            // timer is cleared below so it stays visible.
            continueContainer.setVisibility(View.VISIBLE);
            continueContainer.startAnimation(fadeInAnimation);
            mControlsAreHidden = false;
        }

        if (mHandlerHideControlLoop != null)
            mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
    }

    /**
     * Reports ERROR through analytics and the AdError tracker, hands the campaign to
     * ManageFile.removeTruncatedMovie, and then finishes via stopPlayerOnError.
     */
    public void onErrorListener() {

        mPlayState = Campaign.State.ERROR;

        // The analytic message joins TAG, game id, device model, SDK level, campaign code and
        // movie name with SEPARATOR, leaving out parts that are null.
        if (mSetting != null && mSetting.getAnalyticsErrorLogCode() != null && BridaNoManager.getInstance() != null && BridaNoManager.getInstance().getUserInfos() != null && BridaNoManager.getInstance().getUserInfos().getAppName() != null)
            Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSetting.getAnalyticsErrorLogCode(), "1505 : Player error",
                    TAG + SEPARATOR + (BridaNoManager.getInstance().getGameId() != null ? BridaNoManager.getInstance().getGameId() : "") + SEPARATOR + Build.MODEL + SEPARATOR + Build.VERSION.SDK_INT + SEPARATOR + (mCampaign != null ? mCampaign.getCampaignCode() + SEPARATOR + mCampaign.getMovieName() : ""), BridaNoManager.getInstance().getUserInfos().getAppName());

        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdError, null, mSetting, TAG);
        ManageFile.removeTruncatedMovie(BridaNoManagerBase.getInstance().getContext(), mCampaign);
        stopPlayerOnError(mPlayState);
    }


    /**
     * Touches are ignored after completion, when the continue control must stay on screen.
     */
    @Override
    public void onTouchListener(int currentPosition) {
        if (!isEnded)
            toggleVideoViewControls(currentPosition);
    }

    /**
     * Keeps mState and the button image in step with the worker. Playing shows pause and arms
     * auto-hide; any other state shows play, sends AdVideoPause and stops the hide timer so the
     * controls remain visible.
     */
    @Override
    public void onStateChange(int state) {
        mState = state;

        if (state == 1) {
            if (mPlayPauseButton != null)
                mPlayPauseButton.setImageDrawable(pauseDrawable);

            if (mSetting != null && mCampaign != null && !mFirstStart) {
                Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoPlay, null, mSetting, TAG);
            }
            mFirstStart = false;

            if (mHandlerHideControlLoop != null)
                mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());
        } else {
            if (mPlayPauseButton != null)
                mPlayPauseButton.setImageDrawable(playDrawable);


            if (mSetting != null && mCampaign != null)
                Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoPause, null, mSetting, TAG);


            if (mHandlerHideControlLoop != null)
                mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
        }
    }

    /**
     * Switches the overlay to the post-guaranteed layout: it sends the final guaranteed trackers,
     * removes the timer and close button, brings back the overlay and continue control, and
     * restarts auto-hide from that moment.
     */
    private void guaranteedDurationHasBeenReached(int currentPosition) {
        mGuaranteedDurationReaches = true;
        checkGuaranteedDuration(currentPosition);
        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoGuaranteedComplete, null, mSetting, TAG);
        mTimerTextView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        if (mHandlerHideControlLoop != null)
            mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);

        if (mControlsAreHidden) {

            for (FrameLayout gradientLayoutChild : gradientLayoutChildArray) {
                gradientLayoutChild.setVisibility(View.VISIBLE);
            }

            detailText.setVisibility(View.VISIBLE);

            detailText.startAnimation(fadeInAnimation);
            for (FrameLayout gradientLayoutChild : gradientLayoutChildArray)
                gradientLayoutChild.startAnimation(fadeInAnimation);
        }

        continueContainer.setVisibility(View.VISIBLE);
        continueContainer.startAnimation(fadeInAnimation);

        if (mHandlerHideControlLoop != null)
            mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());

        mControlsAreHidden = false;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Set before the superclass call so any completion that arrives from now on skips the
        // fragment transaction.
        this.mStateSaved = true;
        super.onSaveInstanceState(saveInstanceState);
        saveInstanceState.putBoolean(TAG_PLAYER_ENDED, this.isEnded);
    }

    /**
     * Returning true consumes the back key, so back is swallowed once the guaranteed part is
     * reached or when the close button is GONE; otherwise it passes on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && (mGuaranteedDurationReaches || closeButton.getVisibility() == View.GONE));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change is forwarded to the worker; other configuration changes
        // are ignored.
        if (newConfig.orientation != orientation) {
            if (mPlayerWorkerFragment != null) mPlayerWorkerFragment.orientationChanged();
            orientation = newConfig.orientation;
        }
    }

    /**
     * Shows the play image and returns the worker's result; the worker must already exist when
     * this is called.
     */
    public boolean pauseVideo() {
        mPlayPauseButton.setImageDrawable(playDrawable);
        return mPlayerWorkerFragment.pauseVideo();
    }

    /**
     * Without a worker there is nothing to start, so the player reports ERROR and closes.
     */
    public void startVideo() {
        if (mPlayPauseButton != null) mPlayPauseButton.setImageDrawable(pauseDrawable);
        if (mPlayerWorkerFragment != null) mPlayerWorkerFragment.startVideo();
        else stopPlayerOnError(Campaign.State.ERROR);
    }

    /**
     * Reports the given state, or ERROR when it is null, and finishes the activity if one is
     * attached.
     */
    public void stopPlayerOnError(Campaign.State state) {
        if (state != null) {
            BridaNoManagerBase.getInstance().completeVideoPlayer(placementWithZone, state.toString());
        } else {
            BridaNoManagerBase.getInstance().completeVideoPlayer(placementWithZone, Campaign.State.ERROR.toString());
        }

        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Fallback when opening the landing page fails. OK is reported with viewDidDisappear and the
     * activity finishes only if the campaign has a view code, otherwise nothing happens; null and
     * other states go through stopPlayerOnError.
     */
    public void stopPlayerOnTransitionError(Campaign.State state) {
        if (state == null) {
            stopPlayerOnError(Campaign.State.ERROR);
        } else {
            if (state.equals(Campaign.State.OK)) {
                if (mCampaign != null && mCampaign.getViewCode() != null) {
                    BridaNoManagerBase.getInstance().completeVideoPlayer(placementWithZone, state.toString());
                    BridaNoManagerBase.getInstance().viewDidDisappear(placementWithZone, state.toString());
                    if (getActivity() != null) getActivity().finish();
                }
            } else {
                stopPlayerOnError(state);
            }
        }
    }

    /**
     * The # pattern formats a percentage with no decimals using DecimalFormat's default half-even
     * rounding. Example: 24.5 becomes 24, while 25.5 becomes 26.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#");
}
