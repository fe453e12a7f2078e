package com.bridano.sdkandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridano.sdkandroid.core.ab0kmeckpo;
import com.bridano.sdkandroid.core.cxamylg8qx;
import com.bridano.sdkandroid.core.e3u0nzc;
import com.bridano.sdkandroid.core.gljpokus29;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.core.mprbui8ukz;
import com.bridano.sdkandroid.core.qs3x6k3ju;
import com.bridano.sdkandroid.core.spxi7saum1;
import com.bridano.sdkandroid.core.ueaych2w;
import com.bridano.sdkandroid.core.yvxaood43a;

/**
 * Starts a ready campaign for a placement and key, or logs and reports why it cannot.
 */
public class VideoPlayer extends ab0kmeckpo {
	VideoPlayer(Context c, cxamylg8qx bridaNoManagerBase) {
		super(c, bridaNoManagerBase);
	}

	private void playVideo(Context context, String placementCode, String key, int animationType){
		gljpokus29 mCampaign = cm0mhurczt(placementCode,key);
		if(mCampaign != null){
    		qs3x6k3ju.uwohhkk2qo(rjp73olxe7 != null && rjp73olxe7.l0w6b9vd7(), "com.bridano.sdkandroid", "[BridaNo]\u00a0Playing a video for the placement " + placementCode, qs3x6k3ju.t8pvxcsvn8.LOG_INFO);

			// Without a context or wd8h8neu8u nothing is launched and t6re12cors stays false, so a
			// later showVideo call can still play.
			if(context != null && wd8h8neu8u != null){
				// Set before anything is launched; while it is true, showVideo refuses every
				// further request. Nothing in this class clears it.
				t6re12cors = true;
                final BridaNoCallBack callback = u0ngcs65nm.cm0mhurczt.get(new e3u0nzc(placementCode, key));
                if(callback != null){
                	callback.bridaNoViewWillAppear();
                }

                if(mCampaign.l0w6b9vd7() != null && !uwohhkk2qo(mCampaign, spxi7saum1.t8pvxcsvn8.vc_thumbnails)){
                    new ueaych2w(yxlnygm8t.getApplicationContext(), mCampaign.l0w6b9vd7(), ueaych2w.t8pvxcsvn8.THUMBNAIL, mCampaign);
                    mCampaign.uwohhkk2qo(gljpokus29.nnycvgzzg.TSAVE);
                }  
				if(wd8h8neu8u.meiu6ehkb8() != null && eilf47ay1 != null && eilf47ay1.rjp73olxe7() != null){
					mprbui8ukz.uwohhkk2qo(mprbui8ukz.mprbui8ukz_2.VIEW, null, wd8h8neu8u.meiu6ehkb8(), null, null, eilf47ay1.rjp73olxe7());
				}
				new yvxaood43a(this, wd8h8neu8u.gu0mvs4jmf(), mCampaign, this, 0, 0);

				Intent intent = new Intent(context, MovieActivity.class);
				Bundle bundle = new Bundle();
				// These keys match the ones LandingFragment.newInstance puts into its arguments.
				bundle.putSerializable("placementWithZone", new e3u0nzc(placementCode, key));
				bundle.putSerializable("campaign", mCampaign);
				bundle.putSerializable("settings", wd8h8neu8u);
				// -1 means no "animation" extra is added.
				if(animationType != -1){
					bundle.putInt("animation",animationType);
				}
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //required when the given context is not an activity
				context.startActivity(intent);
			}else{
				qs3x6k3ju.uwohhkk2qo(rjp73olxe7 != null && rjp73olxe7.l0w6b9vd7(), "com.bridano.sdkandroid", "[BridaNo] You must pass a valid context", qs3x6k3ju.t8pvxcsvn8.LOG_ERROR);
			}
		}else{
			qs3x6k3ju.uwohhkk2qo(rjp73olxe7 != null && rjp73olxe7.l0w6b9vd7(), "com.bridano.sdkandroid", "[BridaNo] No video is ready to play for the placement code given : " + placementCode, qs3x6k3ju.t8pvxcsvn8.LOG_ERROR);

			// The 1501 error is reported only when every value it uses is non-null; otherwise it
			// is only logged.
			if(wd8h8neu8u != null && wd8h8neu8u.eilf47ay1() != null && eilf47ay1 != null && eilf47ay1.rjp73olxe7() != null && rjp73olxe7 != null) {
				mprbui8ukz.uwohhkk2qo(mprbui8ukz.mprbui8ukz_2.ERROR, mprbui8ukz.nnycvgzzg.Error, wd8h8neu8u.eilf47ay1(), "1501 : Video not available", "BridaNoManager - " + rjp73olxe7() + " - " + placementCode, eilf47ay1.rjp73olxe7());
			}
		}
	}

	public void showVideo(Context context, String placementCode, String placementZone, int animationType){
        // The same "disabled by our server" message is also logged when t6re12cors is already
        // true.
        if(meiu6ehkb8 && !t6re12cors){
			playVideo(context, placementCode, placementZone, animationType);
        }else{
			qs3x6k3ju.uwohhkk2qo(rjp73olxe7 != null && rjp73olxe7.l0w6b9vd7(), "com.bridano.sdkandroid", "[BridaNo] BridaNo was disabled by our server, canceling video.", qs3x6k3ju.t8pvxcsvn8.LOG_INFO);
        }
	}
}
