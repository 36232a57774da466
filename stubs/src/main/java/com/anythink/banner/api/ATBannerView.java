/*
 * Sends each load to the in-process AdxServer, whose answer is posted back on the main looper, and
 * fires onBannerShow only on attachment after timeUpRefreshView; the real SDK requests its ads
 * from TopOn's servers.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.core.basead.adx.api.AdxServer;
import com.anythink.nativead.api.ATNativeMaterial;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;
    private Map<String, Object> tkExtra;
    private Map<String, Object> localExtra;
    private ATAdxBidFloorInfo bidFloorInfo;
    private ATAdInfo loadedAd;
    private ATAdInfo shownAd;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void setTKExtra(Map<String, Object> tkExtra) {
        this.tkExtra = tkExtra;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void setAdxBidFloorInfo(ATAdxBidFloorInfo bidFloorInfo) {
        this.bidFloorInfo = bidFloorInfo;
    }

    public void loadAd() {
        AdxServer.load(placementId, bidFloorInfo, tkExtra, localExtra, new AdxServer.LoadCallback() {
            @Override
            public void onLoaded(ATAdInfo adInfo, ATNativeMaterial material) {
                loadedAd = adInfo;
                if (listener != null) {
                    listener.onBannerLoaded();
                }
            }

            @Override
            public void onFailed(AdError error) {
                if (listener != null) {
                    listener.onBannerFailed(error);
                }
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loadedAd);
    }

    /** Puts the loaded ad into the view: shown once attached, a tap on it is a click. */
    public void timeUpRefreshView() {
        shownAd = loadedAd;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && shownAd != null) {
                    listener.onBannerClicked(shownAd);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && shownAd != null) {
            listener.onBannerShow(shownAd);
        }
    }

    public void destroy() {
        listener = null;
        shownAd = null;
        loadedAd = null;
    }
}
