/*
 * Loads through the in-process AdxServer rather than TopOn's servers, and wraps the filled ad with
 * its JSON material in a NativeAd that getNativeAd hands out once.
 */
package com.anythink.nativead.api;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.core.basead.adx.api.AdxServer;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATNative {
    private final String placementId;
    private ATNativeNetworkListener listener;
    private Map<String, Object> tkExtra;
    private Map<String, Object> localExtra;
    private NativeAd readyAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setAdListener(ATNativeNetworkListener listener) {
        this.listener = listener;
    }

    public void setTKExtra(Map<String, Object> tkExtra) {
        this.tkExtra = tkExtra;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void makeAdRequest(ATAdxBidFloorInfo bidFloorInfo) {
        AdxServer.load(placementId, bidFloorInfo, tkExtra, localExtra, new AdxServer.LoadCallback() {
            @Override
            public void onLoaded(ATAdInfo adInfo, ATNativeMaterial material) {
                readyAd = new NativeAd(adInfo, material);
                if (listener != null) {
                    listener.onNativeAdLoaded();
                }
            }

            @Override
            public void onFailed(AdError error) {
                if (listener != null) {
                    listener.onNativeAdLoadFail(error);
                }
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(readyAd != null ? readyAd.adInfo : null);
    }

    /** Hands the filled ad once. */
    public NativeAd getNativeAd() {
        NativeAd ad = readyAd;
        readyAd = null;
        return ad;
    }
}
