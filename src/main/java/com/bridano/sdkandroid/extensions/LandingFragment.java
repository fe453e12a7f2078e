/*
 * Shows the landing screen for a campaign. It reads the placement, campaign and settings from its
 * arguments, resolves its layout and views by resource name at run time, and fills them from
 * campaign and settings data. The stored thumbnail is scaled to the screen width and shown as a
 * blurred background, and also as a tappable image when the campaign has a thumbnail link. Taps on
 * the thumbnail, call-to-action or landing link build a URL from placeholder data, send the
 * matching tracker and open the URL in WebViewActivity or an external app. The close tap and the
 * back key are held off until a delayed runnable shows the close button.
 */
package com.bridano.sdkandroid.extensions;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.PlacementWithZone;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

import java.util.HashMap;

public class LandingFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {
    private static final String TAG = "LandingFragment";
    private ImageView mImageView, closeButton, landingBackground;
    private RelativeLayout mDetailButton, closeContainer, landingLink;
    private TextView callToActionText, landingLinkText;
    TextView topDetailText;

    /**
     * Stores the three values under the keys onCreate reads back; each must be Serializable for
     * putSerializable.
     */
    public static LandingFragment newInstance(PlacementWithZone placementWithZone, Campaign campaign, SettingsApp setting) {
        LandingFragment fragment = new LandingFragment();
        Bundle args = new Bundle();
        args.putSerializable("placementWithZone", placementWithZone);
        args.putSerializable("campaign", campaign);
        args.putSerializable("settings", setting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.placementWithZone = (PlacementWithZone) getArguments().getSerializable("placementWithZone");
            this.mCampaign = (Campaign) getArguments().getSerializable("campaign");
            this.mSetting = (SettingsApp) getArguments().getSerializable("settings");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are resolved by name against the host activity's package;
        // getIdentifier returns 0 for an unknown name, which inflate rejects.
        View view = inflater.inflate(getResources().getIdentifier("vc__fragment_landing", "layout", getActivity().getPackageName()), container, false);
        initialiseViewComponents(view);
        initialiseComponent();

        // The view takes focus so that key events, including back, reach onKey.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
        return view;
    }

    private void initialiseComponent() {
        // Everything inside the null check below depends on the stored thumbnail; with no file,
        // the background and thumbnail views keep the state the layout gave them.
        Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(), mCampaign, ManageFile.DirectoryName.vc_thumbnails.toString());

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // Scales to the display width and keeps the aspect ratio: a 400x300 bitmap on a
            // 1080-wide display gives a ratio of 2.7 and a height of 810.
            float ratioBitmap = (float) newWidth / width;
            int newHeight = (int) (height * ratioBitmap);
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

            if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Bitmap destination = null;
                try {
                    // blurBitmap recycles the RGB_565 copy it is given, so the scaled bitmap stays
                    // usable for the thumbnail step below.
                    destination = blurBitmap(bitmap.copy(Bitmap.Config.RGB_565, true));
                    if (destination != null) {
                        BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(destination));
                        landingBackground.setImageDrawable(bmpDrawable);
                        destination.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError only leaves the background unset; the thumbnail step
                    // still runs afterwards.
                    if (destination != null && !destination.isRecycled()) {
                        destination.recycle();
                    }
                }
            }

            // The image is shown only when the campaign has a non-empty thumbnail link; the image
            // then becomes clickable and the call-to-action button is hidden.
            if (mCampaign != null && mCampaign.getThumbnailLink() != null && !mCampaign.getThumbnailLink().isEmpty() && bitmap != null) {
                Bitmap mutableBitmap = null;
                try {
                    mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(mutableBitmap));
                    mImageView.setImageDrawable(bmpDrawable);
                    mutableBitmap.recycle();
                    mImageView.setOnClickListener(this);
                    bitmap.recycle();
                    mDetailButton.setVisibility(View.GONE);
                } catch (OutOfMemoryError e) {
                    if (mutableBitmap != null && !mutableBitmap.isRecycled()) {
                        mutableBitmap.recycle();
                    }
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } else {
                // Without a thumbnail link, both the image and the landing link are hidden; the
                // lead checks below never make the link visible again.
                mImageView.setVisibility(View.GONE);
                landingLink.setVisibility(View.GONE);
            }
        }


        // Without settings or a non-empty lead URL, the detail button and landing link are hidden;
        // otherwise both texts come from the campaign's lead text or a dictionary label.
        if (mSetting != null && mCampaign != null && mCampaign.getLeadUrl() != null && !mCampaign.getLeadUrl().isEmpty()) {
            if (mCampaign.getLeadText() != null && !mCampaign.getLeadText().isEmpty()) {
                // Both the two-character sequence backslash-n and real line breaks become spaces,
                // so a lead text of Visit, backslash-n, site shows as Visit site.
                callToActionText.setText(mCampaign.getLeadText().replace("\\n", " ").replace("\n", " "));
                landingLinkText.setText(mCampaign.getLeadText().replace("\\n", " ").replace("\n", " "));
            } else {
                callToActionText.setText(mSetting.getDictionnaryForKey("android_landing_lead_text"));
                landingLinkText.setText(mSetting.getDictionnaryForKey("android_landing_lead_text"));
            }
            mDetailButton.setOnClickListener(this);
        } else {
            mDetailButton.setVisibility(View.GONE);
            landingLink.setVisibility(View.GONE);
        }

        // A hideLandingLink value other than 0 hides the link; 0 only attaches the listener and
        // does not restore a link hidden earlier.
        if (mCampaign != null && mCampaign.getHideLandingLink() == 0) {
            landingLink.setOnClickListener(this);
        } else {
            landingLink.setVisibility(View.GONE);
        }

        closeContainer.setOnClickListener(this);

        Handler handler = new Handler();
        // The campaign delay is multiplied by 1000 because postDelayed takes milliseconds: a delay
        // of 5 shows the close button after 5000 ms. With no campaign, the delay is 0.
        handler.postDelayed(showCloseButtonRunnable, mCampaign != null ? mCampaign.getLandingCloseDelay() * 1000 : 0);

        // A campaign header text takes priority over the dictionary labels; the reward
        // placeholders named by the settings are replaced with the campaign's reward name and
        // amount.
        if (mCampaign != null && mCampaign.getLandingHeaderText() != null) {
            String text = mCampaign.getLandingHeaderText();

            if (mSetting != null && mSetting.getRewardNamePlaceholder() != null && mCampaign.getRewardName() != null) {
                // For example, with a placeholder of {amount} and a reward amount of 50, the
                // header Get {amount} coins becomes Get 50 coins.
                text = text.replace(mSetting.getRewardNamePlaceholder(), mCampaign.getRewardName());
            }

            if (mSetting != null && mSetting.getRewardAmountPlaceholder() != null && mCampaign.getRewardAmount() != null) {
                text = text.replace(mSetting.getRewardAmountPlaceholder(), mCampaign.getRewardAmount());
            }

            topDetailText.setText(text);
        } else {
            // Without a campaign header, the label depends on the placement type. ITEM joins the
            // item label with the amount and name, ACCESS uses the access label, and anything else
            // uses the unknown label, or a fixed English text when there are no settings. These
            // returns end the method, since this is its last step.
            if (mSetting != null && mCampaign != null && mCampaign.getPlacementType() != null && mCampaign.getPlacementType().compareTo("ITEM") == 0) {
                topDetailText.setText(String.format("%s %s %s", mSetting.getDictionnaryForKey("android_landing_label_header_item"), mCampaign.getRewardAmount(), mCampaign.getRewardName()));
                return;
            }

            if (mSetting != null && mCampaign != null && mCampaign.getPlacementType() != null && mCampaign.getPlacementType().compareTo("ACCESS") == 0) {
                topDetailText.setText(mSetting.getDictionnaryForKey("android_landing_label_header_access"));
                return;
            }

            if (mSetting != null) {
                topDetailText.setText(mSetting.getDictionnaryForKey("android_landing_label_header_unknown"));
            } else {
                topDetailText.setText("Thank you for watching!");
            }
        }
    }

    /**
     * This runnable only ever makes the close button visible; onClick and onKey check that
     * visibility to decide whether closing is allowed yet.
     */
    private Runnable showCloseButtonRunnable = new Runnable() {
        public void run() {
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    private void initialiseViewComponents(View view) {
        mImageView = view.findViewById(getResources().getIdentifier("vc__thumbnail", "id", getActivity().getPackageName()));
        mDetailButton = view.findViewById(getResources().getIdentifier("vc__call_to_action", "id", getActivity().getPackageName()));
        closeContainer = view.findViewById(getResources().getIdentifier("vc__landing_top", "id", getActivity().getPackageName()));
        closeButton = view.findViewById(getResources().getIdentifier("vc__landing_top_imageview", "id", getActivity().getPackageName()));
        landingBackground = view.findViewById(getResources().getIdentifier("vc__blurred_background", "id", getActivity().getPackageName()));
        callToActionText = view.findViewById(getResources().getIdentifier("vc__call_to_action_text", "id", getActivity().getPackageName()));
        landingLink = view.findViewById(getResources().getIdentifier("vc__landing_link", "id", getActivity().getPackageName()));
        landingLinkText = view.findViewById(getResources().getIdentifier("vc__landing_link_textview", "id", getActivity().getPackageName()));
        topDetailText = view.findViewById(getResources().getIdentifier("vc__landing_top_textview", "id", getActivity().getPackageName()));

        AutoFitHelper.create(topDetailText);
        AutoFitHelper.create(landingLinkText);
    }

    @Override
    public void onClick(View view) {
        // link and trackersType stay null unless the tapped view has a usable URL, and a null link
        // ends the click with no tracker sent.
        String link = null;
        Campaign.TrackersType trackersType = null;

        // Closing, once the close button shows, sends AdUserBackToGame and reports state OK before
        // finishing. doBack does the same and must stay in step.
        if (view.getId() == closeContainer.getId() && closeButton.getVisibility() == View.VISIBLE) {
            Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdUserBackToGame, null, mSetting, TAG);
            BridaNoManagerBase.getInstance().viewDidDisappear(placementWithZone, Campaign.State.OK.toString());
            getActivity().finish();
        } else if (mCampaign != null && view.getId() == landingLink.getId()) {
            if (mCampaign.getLeadUrl() != null && !mCampaign.getLeadUrl().isEmpty()) {
                link = generateLeadUrl(mCampaign.getLeadUrl());
                trackersType = Campaign.TrackersType.AdLandingClickThruLink;
            }
        } else if (mCampaign != null && view.getId() == mImageView.getId()) {
            if (mCampaign.getCompanionClickThrough() != null && !mCampaign.getCompanionClickThrough().isEmpty()) {
                link = generateLeadUrl(mCampaign.getCompanionClickThrough());
                trackersType = Campaign.TrackersType.AdLandingClickThruThumbnail;
            } else if (mCampaign.getLeadUrl() != null && !mCampaign.getLeadUrl().isEmpty()) {
                link = generateLeadUrl(mCampaign.getLeadUrl());
                trackersType = Campaign.TrackersType.AdLandingClickThruThumbnail;
            }
        } else if (mCampaign != null && view.getId() == mDetailButton.getId() && mCampaign.getLeadUrl() != null && !mCampaign.getLeadUrl().isEmpty()) {
            link = generateLeadUrl(mCampaign.getLeadUrl());
            trackersType = Campaign.TrackersType.AdLandingClickThruMainRedirect;
        }

        // The tracker is sent before the link opens, once per tap. mCampaign is non-null here
        // because every branch that sets link checks it first.
        if (link != null && !link.isEmpty()) {
            Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, trackersType, null, mSetting, TAG);

            Bundle webviewBundle = new Bundle();
            webviewBundle.putString(WebViewActivity.KEY_URL, link);
            webviewBundle.putSerializable(WebViewActivity.KEY_SETTINGS_APP, mSetting);
            webviewBundle.putSerializable(WebViewActivity.KEY_CAMPAIGN, mCampaign);
            launchLink(link, mCampaign.isWebviewDisabled(), webviewBundle);
        }
    }

    /**
     * Returns rawUrl unchanged when it is empty or the campaign or settings are missing. Otherwise
     * it fills a map of bracketed tokens with orientation, placement, campaign, page and
     * transaction data, and returns what mSetting.generateUrlWithData builds from that map plus
     * the SDK level and device model.
     */
    private String generateLeadUrl(String rawUrl) {
        if (rawUrl != null && !rawUrl.isEmpty() && mCampaign != null && mSetting != null) {
            HashMap<String, Object> opts = new HashMap<>();
            String orientation;

            // Any orientation other than landscape, including an undefined one, is reported as
            // Portrait.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "Landscape";
            } else {
                orientation = "Portrait";
            }

            opts.put("[CURRENTORIENTATION]", orientation);
            opts.put("[PLACEMENTCODE]", mCampaign.getPlacementCode());
            opts.put("[CAMPAIGNCODE]", mCampaign.getCampaignCode());
            opts.put("[CURRENTPAGE]", "Landing");
            opts.put("[TRANSACTIONID]", mCampaign.getTransactionId());
            rawUrl = mSetting.generateUrlWithData(rawUrl, opts, BridaNoManagerBase.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
        }
        return rawUrl;
    }

    private void launchLink(String link, boolean webviewDisabled, Bundle bundle) {
        if (link != null) {
            // The text before the first colon is treated as the scheme: a link beginning https:
            // gives https, and a link with no colon gives the whole link.
            String[] linkParts = link.split(":");

            // The in-app WebViewActivity is used only when the campaign allows a webview and the
            // settings support the scheme; otherwise the link is offered to any installed app that
            // can view it.
            if (!webviewDisabled && linkParts.length > 0 && mSetting != null && mSetting.checkIfProtocolIsSupported(linkParts[0])) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(link));

                // If no installed app can handle the intent, nothing opens, and an error event is
                // recorded only when settings, campaign and app name are present.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    if (mSetting != null && mSetting.getAnalyticsErrorLogCode() != null && mCampaign != null && BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getUserInfos() != null && BridaNoManagerBase.getInstance().getUserInfos().getAppName() != null) {
                        Analytics.addAnalytics(Analytics.EventType.ERROR, Analytics.EventCategory.Error, mSetting.getAnalyticsErrorLogCode(), "2508 : URL not supported", "LandingFragment - " + link + " - " + mCampaign.toString(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                    }
                }
            }
        }
    }

    @Override
    public void doBack() {
        // Repeats the close steps from onClick, but without checking whether the close button is
        // visible.
        Tracker.sendTrackersInCampaignForTrackingEvents(Parameters.getInstance(), mCampaign, Campaign.TrackersType.AdUserBackToGame, null, mSetting, TAG);
        BridaNoManagerBase.getInstance().viewDidDisappear(placementWithZone, Campaign.State.OK.toString());
        getActivity().finish();
    }

    /**
     * Takes ownership of bitmap: it is recycled on success and on failure alike. Returns a blurred
     * ARGB_8888 copy, or null if an error is caught.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap blurBitmap(Bitmap bitmap) {
        Bitmap outputBitmap = null;

        if (bitmap != null) {
            try {
                RenderScript rs = RenderScript.create(getActivity());
                // The U8_4 blur element works on four bytes per pixel, so the input is first
                // copied to ARGB_8888; the blur result is written back into this copy.
                outputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Allocation inAllocation;

                // Full mipmaps with shared usage are requested only from JELLY_BEAN_MR2 on; older
                // levels use the default allocation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    inAllocation = Allocation.createFromBitmap(rs, outputBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
                } else {
                    inAllocation = Allocation.createFromBitmap(rs, outputBitmap);
                }
                Allocation outAllocation = Allocation.createTyped(rs, inAllocation.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setInput(inAllocation);
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                script.setRadius(25f);
                script.forEach(outAllocation);
                outAllocation.copyTo(outputBitmap);
                script.destroy();
                inAllocation.destroy();
                outAllocation.destroy();
                rs.destroy();

                bitmap.recycle();
            } catch (OutOfMemoryError e) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                Logger.log(false, TAG, "Error blurBitmap  OutOfMemoryError - " + e.getMessage(), Logger.LOG_STATE.LOG_DEV);
                outputBitmap = null;
            } catch (Exception e) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                Logger.log(false, TAG, "Error blurBitmap - " + e.getMessage(), Logger.LOG_STATE.LOG_DEV);
                outputBitmap = null;
            }
        }
        return outputBitmap;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so back does nothing while the close button is
        // hidden; once the button shows, and for all other keys, the event passes on.
        return keyCode == KeyEvent.KEYCODE_BACK && closeButton.getVisibility() != View.VISIBLE;
    }
}
