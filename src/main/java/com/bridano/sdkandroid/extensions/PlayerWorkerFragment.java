/*
 * Owns the MediaPlayer for one video path, draws it on the host activity's vc__surfaceview and
 * reports events through CallBacks. onCreate retains the instance and sends AdVideoStart trackers
 * when a campaign was given. onStart builds the player and prepares it asynchronously. onPrepared
 * fits the surface, then starts playback or seeks to a saved position, and starts a Handler loop
 * that reports progress. A real stop saves the position and tears everything down; the next
 * onStart rebuilds the player and seeks back to it. After end(), the lifecycle hooks that check
 * mActive do nothing.
 */
package com.bridano.sdkandroid.extensions;

import android.Manifest;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ExceptionReporter;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.Utils;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

public class PlayerWorkerFragment extends Fragment implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		View.OnTouchListener,
		MediaPlayer.OnSeekCompleteListener {
	private static final String TAG = "PlayerWorkerFragment";
	private static final String VC_VIDEO_PATH_KEY = "VIDEO_PATH_KEY";
	private static final String VC_AD_VIDEO_START_CAMPAIGN = "AD_VIDEO_START_CAMPAIGN";

	// UI elements of the fragment
	private SurfaceView mSurfaceView;
	/**
	 * Touches on this overlay are forwarded to onTouchListener with the current playback position.
	 */
	private LinearLayout shadowLayoutMain;

	// Class members
	private String mVideoPath;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder.Callback mSurfaceCallback;

	/**
	 * Gates the progress loop: the runnable re-posts itself only while this is true.
	 */
	private boolean mContinue = true;
	private Handler mHandlerLoop;
	private Runnable mRunnable;

	/**
	 * Position saved on a real stop; -1 means start from the beginning, so onPrepared starts
	 * playback instead of seeking.
	 */
	private int mCurrentPosition = -1;
	/**
	 * The user's play/pause choice; it outlives player rebuilds, so a paused video stays paused
	 * after the seek-back on restart.
	 */
	private boolean mPlaying = true;
	private int mVideoDuration;
	/**
	 * Cleared by end(); after that, onCreate, onActivityCreated, onStart and onStop return early.
	 */
	private boolean mActive= true;

	private CallBacks callBacks;
	private Campaign mCampaign;


	/**
	 * The calls below pass state 1 for playing and 0 for paused to onStateChange.
	 */
	public interface CallBacks {
		void onStateChange(int playPause);

		void onProgressListener(int currentPosition);

		void onTouchListener(int currentPosition);

		void onPrepareListener(boolean prepared);

		void onCompleteListener();

		void onErrorListener();
	}

	/**
	 * The campaign is optional; without it the key is absent and no start trackers are sent.
	 */
	public static PlayerWorkerFragment newInstance(String videoPath, Campaign campaign) {
		PlayerWorkerFragment fragment = new PlayerWorkerFragment();
		Bundle args = new Bundle();
		args.putString(VC_VIDEO_PATH_KEY, videoPath);
		if(campaign != null)
			args.putSerializable(VC_AD_VIDEO_START_CAMPAIGN, campaign);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mActive)
			return;

		// Retention keeps the player alive across configuration changes, which onStop relies on
		// when it skips teardown.
		setRetainInstance(true);

		if (getArguments() != null) {
			mVideoPath = getArguments().getString(VC_VIDEO_PATH_KEY);
			if(getArguments().containsKey(VC_AD_VIDEO_START_CAMPAIGN)) {
				mCampaign = (Campaign) getArguments().getSerializable(VC_AD_VIDEO_START_CAMPAIGN);
				// Trackers are sent only when the manager and its settings exist. Since the
				// instance is retained, onCreate does not run again on rotation.
				if(BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getSetting() != null)
					Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdVideoStart, null, BridaNoManagerBase.getInstance().getSetting(), TAG);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!mActive)
			return;

		// A retained worker joining a recreated activity still has the callback on the previous
		// activity's surface view; it moves to the new one below.
		if (mSurfaceView != null && mSurfaceCallback != null) {
			mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
			mSurfaceCallback = null;
		}

		// Views are looked up in the activity's hierarchy, so the activity layout must contain
		// these ids.
		mSurfaceView = getActivity().findViewById(
				getResources().getIdentifier("vc__surfaceview", "id", getActivity().getPackageName()));

		this.shadowLayoutMain = getActivity().findViewById(
				getResources().getIdentifier("vc__gradient_overlay", "id", getActivity().getPackageName()));

		// A missing overlay throws here; the error is logged and playback works without touch
		// forwarding.
		try {
			this.shadowLayoutMain.setOnTouchListener(this);
		} catch (Exception e) {
			Logger.log(false, TAG, "ShadowLayoutMain is null. Can't add a Touch listener. Exception : \n" + Log.getStackTraceString(e), Logger.LOG_STATE.LOG_DEV);
		}

		// Registers only when no callback is held, so the holder never gets the same worker twice.
		if (mSurfaceView != null && mSurfaceView.getHolder() != null && mSurfaceCallback == null) {
			mSurfaceCallback = createSurfaceCallback();
			mSurfaceView.getHolder().addCallback(mSurfaceCallback);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!mActive)
			return;

		mContinue = true;

		// A player retained through a configuration change keeps playing; a new one is built only
		// on first start or after onStop destroyed it.
		if (mMediaPlayer == null) {
			createMediaPlayer();

			// destroyMediaPlayer also drops the surface callback, so it is registered again here
			// after a stop.
			if (mSurfaceView != null && mSurfaceView.getHolder() != null && mSurfaceCallback == null) {
				mSurfaceCallback = createSurfaceCallback();
				mSurfaceView.getHolder().addCallback(mSurfaceCallback);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (!mActive || getActivity().isChangingConfigurations())
			return;

		if (mMediaPlayer != null) {
			// The position is read before teardown so onPrepared can seek back to it.
			mCurrentPosition = mMediaPlayer.getCurrentPosition();
			mContinue = false;
		} else {
			mCurrentPosition = -1;
		}

		destroyMediaPlayer();
	}

	/**
	 * Fits the video inside the screen while keeping its aspect ratio. A 1920x1080 video (1.78) on
	 * a 1080x2280 screen (0.47) gets the full width and a height of 1080/1.78, about 607. A
	 * 720x1280 video (0.5625) on a 2280x1080 screen gets a width of about 607 and the full height.
	 * Exceptions are reported and routed to onErrorListener, or finish the activity when no
	 * callbacks are set.
	 */
	private void setSurfaceSize() {
		float videoProportion;
		try {
			int videoWidth = mMediaPlayer.getVideoWidth();
			int videoHeight = mMediaPlayer.getVideoHeight();
			videoProportion = (float) videoWidth / videoHeight;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
			float screenProportion = (float) screenWidth / screenHeight;

			ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();

			if (videoProportion > screenProportion) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (screenWidth / videoProportion);
			} else {
				lp.width = (int) (videoProportion * screenHeight);
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}

			mSurfaceView.setLayoutParams(lp);
		} catch (Exception e) {
			ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);

			if (callBacks != null)
				callBacks.onErrorListener();
			else
				getActivity().finish();
		}
	}

	/**
	 * prepareAsync returns at once and the work continues in onPrepared; a setup failure is
	 * reported, then onErrorListener is called or the activity finishes.
	 */
	private void createMediaPlayer() {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getActivity(), Uri.parse(mVideoPath));
			mMediaPlayer.setOnPreparedListener(this);
			// A partial wake lock is requested only when the app holds WAKE_LOCK, which
			// setWakeMode needs.
			if (Utils.checkIfPermissionIsEnabled(Manifest.permission.WAKE_LOCK, getActivity()))
				mMediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Logger.log(false, TAG, e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
			ExceptionReporter.getInstance(getActivity()).writeException(e, Thread.currentThread().getStackTrace(), mCampaign);

			if (callBacks != null)
				callBacks.onErrorListener();
			else
				getActivity().finish();
		}
	}

	/**
	 * The player is stopped, reset and released in that order, then nulled, because a released
	 * instance cannot be reused.
	 */
	private void destroyMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurfaceView != null && mSurfaceView.getHolder() != null && mSurfaceCallback != null) {
			mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
		}
		// Nulled even when removal was skipped, so the next onStart or onActivityCreated registers
		// a fresh callback.
		mSurfaceCallback = null;

		mContinue = false;
		// A queued run would otherwise see mContinue true again after a restart and loop twice.
		if (mHandlerLoop != null)
			mHandlerLoop.removeCallbacks(mRunnable);
	}

	/**
	 * The display is attached only to a valid surface; a missing player or an invalid surface is
	 * reported through onErrorListener.
	 */
	private SurfaceHolder.Callback createSurfaceCallback() {
		return new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (mMediaPlayer != null && holder != null) {
					Surface surface = holder.getSurface();
					if (surface != null && surface.isValid()) {
						mMediaPlayer.setDisplay(holder);
						setSurfaceSize();
					} else {
						if (callBacks != null)
							callBacks.onErrorListener();
					}
				} else {
					if (callBacks != null)
						callBacks.onErrorListener();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
			                           int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Only the display is detached and the player is kept; surfaceCreated attaches it
				// again.
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(null);
				}
			}
		};
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == null) {
			if (callBacks != null) {
				callBacks.onErrorListener();
			}
		} else {
			// onTouch uses this duration to ignore touches once the position reaches the end.
			mVideoDuration = mp.getDuration();

			if (mSurfaceView != null)
				setSurfaceSize();

			// After a restart the player seeks back and onSeekComplete resumes it; on a fresh
			// start it begins only if mPlaying is set.
			if (mCurrentPosition != -1) {
				mp.seekTo(mCurrentPosition);
			} else if (mPlaying) {
				mp.start();
				if (callBacks != null) {
					callBacks.onStateChange(1);
				}
			}

			mContinue = true;

			//Create a handler in order to check the position of the video
			mHandlerLoop = new Handler();
			mRunnable = new Runnable() {
				@Override
				public void run() {
					if (mContinue) {
						if (callBacks != null && mMediaPlayer != null)
							callBacks.onProgressListener(mMediaPlayer.getCurrentPosition());

						if (Utils.isOfflineMode(Parameters.getInstance())) {
							// post the runnable
							mHandlerLoop.postDelayed(mRunnable, 1000);
						} else {
							// post the runnable
							mHandlerLoop.postDelayed(mRunnable, 33);
						}
					}
				}
			};
			mHandlerLoop.post(mRunnable);
			if (callBacks != null) {
				callBacks.onPrepareListener(true);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (callBacks != null) {
			callBacks.onCompleteListener();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (callBacks != null) {
			callBacks.onErrorListener();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Resumes after the seek-back only if the user's last choice was to play.
		if (mPlaying) {
			mp.start();
			if (callBacks != null) {
				callBacks.onStateChange(1);
			}
		}
	}


	/**
	 * Toggles playback and records the choice in mPlaying so it survives a player rebuild.
	 */
	public void playPauseButtonEvent() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mPlaying = false;
				mMediaPlayer.pause();
				if (callBacks != null) {
					callBacks.onStateChange(0);
				}
			} else {
				mPlaying = true;
				mMediaPlayer.start();
				if (callBacks != null) {
					callBacks.onStateChange(1);
				}
			}
		}
	}

	public void end() {
		// mActive is cleared first so that later lifecycle callbacks cannot rebuild the player.
		mActive = false;
		destroyMediaPlayer();
	}

	public void addCallBack(CallBacks callback) {
		callBacks = callback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the overlay still receives the event after the position is forwarded.
		v.performClick();

		if (shadowLayoutMain != null
				&& v.getId() == shadowLayoutMain.getId()) {
			if (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() < mVideoDuration) {
				if (callBacks != null)
					callBacks.onTouchListener(mMediaPlayer.getCurrentPosition());
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		// The surface is hidden between onPause and onResume and shown again here.
		if (mSurfaceView != null)
			mSurfaceView.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSurfaceView != null)
			mSurfaceView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike playPauseButtonEvent, this leaves mPlaying unchanged, so the pause counts as
	 * temporary; the return value tells the caller whether to resume.
	 */
	public boolean pauseVideo() {
		boolean hasPaused = false;

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			hasPaused = true;
			mMediaPlayer.pause();
		}

		return hasPaused;
	}

	public void startVideo() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Refits the surface to the new screen proportions; nothing happens without a player.
	 */
	public void orientationChanged() {
		if (mMediaPlayer != null) {
			setSurfaceSize();
		}
	}
}
