/*
 * The stub's show fires play start, play end and reward at once, before any click or close,
 * whereas the real TopOn SDK reports these while the video plays; load goes through AdxServer and
 * ignores its context.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.core.basead.adx.api.AdxServer;
import com.anythink.nativead.api.ATNativeMaterial;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private Map<String, Object> tkExtra;
    private Map<String, Object> localExtra;
    private ATAdInfo readyAd;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setTKExtra(Map<String, Object> tkExtra) {
        this.tkExtra = tkExtra;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void load(Context context, ATAdxBidFloorInfo bidFloorInfo) {
        AdxServer.load(placementId, bidFloorInfo, tkExtra, localExtra, new AdxServer.LoadCallback() {
            @Override
            public void onLoaded(ATAdInfo adInfo, ATNativeMaterial material) {
                readyAd = adInfo;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onFailed(AdError error) {
                if (listener != null) {
                    listener.onRewardedVideoAdFailed(error);
                }
            }
        });
    }

    public boolean isAdReady() {
        return readyAd != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(readyAd);
    }

    public void show(Activity activity) {
        final ATAdInfo adInfo = readyAd;
        if (adInfo == null) {
            if (listener != null) {
                listener.onRewardedVideoAdPlayFailed(new AdError("4002", "ad not ready"), null);
            }
            return;
        }
        readyAd = null;
        if (listener != null) {
            listener.onRewardedVideoAdPlayStart(adInfo);
            listener.onRewardedVideoAdPlayEnd(adInfo);
            listener.onReward(adInfo);
        }
        AdxServer.show(new AdxServer.FullScreenAd() {
            @Override
            public void click() {
                if (listener != null) {
                    listener.onRewardedVideoAdPlayClicked(adInfo);
                }
            }

            @Override
            public void close() {
                if (listener != null) {
                    listener.onRewardedVideoAdClosed(adInfo);
                }
            }
        });
    }
}
