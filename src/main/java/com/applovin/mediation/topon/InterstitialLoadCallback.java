/*
 * Takes the result of a bid for an interstitial and, if the bid succeeded, configures and loads
 * the adapter's shared interstitialAd. A failed bid is reported at once as NO_FILL. On success,
 * onResult resets the adapter, attaches an InterstitialAdListener tied to this bid, applies
 * tracking extras and a copy of the local extras, and loads with the activity and bid floor. The
 * listener reports load outcomes to the listener captured here. Show-time events go to
 * adapter.interstitialListener, which is a separate field read each time an event fires.
 */
package com.applovin.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.topon.common.BidInfo;
import com.applovin.mediation.topon.common.ResultListener;

import java.util.HashMap;
import java.util.Map;

class InterstitialLoadCallback implements ResultListener {

    final TopOnAdxAdapter adapter;
    final MaxInterstitialAdapterListener listener;
    final MaxAdapterResponseParameters parameters;
    final Activity activity;

    InterstitialLoadCallback(TopOnAdxAdapter adapter,
                             MaxInterstitialAdapterListener listener,
                             MaxAdapterResponseParameters parameters,
                             Activity activity) {
        this.adapter = adapter;
        this.listener = listener;
        this.parameters = parameters;
        this.activity = activity;
    }

    @Override
    public void onResult(BidInfo bidInfo) {
        // Stored before the success check, so adapter.bidInfo reflects this result even if the
        // load stops here.
        adapter.bidInfo = bidInfo;

        if (!adapter.bidInfo.isSuccess()) {
            adapter.notifyLoadFailed(listener, MaxAdapterError.NO_FILL, "inter", 1, adapter.bidInfo.getErrorMessage());
            return;
        }

        // Here reset runs only after the success check, whereas the native and rewarded callbacks
        // call it before checking.
        adapter.reset();

        // The listener captures this bid, so the load outcome is paired with the bid that started
        // it even if adapter.bidInfo is replaced later.
        adapter.interstitialAd.setAdListener(new InterstitialAdListener(this, bidInfo));

        ATAdxBidFloorInfo adxBidFloorInfo = bidInfo.getBidFloorInfo();
        Map<String, Object> tkExtra = bidInfo.getTkExtra();

        if (tkExtra != null) {
            adapter.interstitialAd.setTKExtra(tkExtra);
        }
        // The local extras are copied into a new HashMap before being handed over. When there are
        // none, no local extra is set.
        Map<String, Object> localExtra = parameters.getLocalExtraParameters();
        if (localExtra != null) {
            Map<String, Object> newLocalExtra = new HashMap<>(localExtra);
            adapter.interstitialAd.setLocalExtra(newLocalExtra);
        }
        // Loading needs both the activity and the bid floor from the bid, and the floor is passed
        // as is.
        adapter.interstitialAd.load(activity, adxBidFloorInfo);
    }

    /**
     * Bridges interstitial SDK events to MAX. Load success and failure use the callback's load
     * listener, while click, show, close and video errors use the adapter's interstitialListener.
     */
    static class InterstitialAdListener implements ATInterstitialListener {
        final InterstitialLoadCallback interstitialLoadCallback;
        final BidInfo bidInfo;

        InterstitialAdListener(InterstitialLoadCallback callback, BidInfo info) {
            interstitialLoadCallback = callback;
            bidInfo = info;
        }

        @Override
        public void onInterstitialAdLoaded() {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onInterstitialAdLoaded, placementId: "
                    + interstitialLoadCallback.adapter.thirdPartyAdPlacementId + ", loaded -- check price");
            interstitialLoadCallback.adapter.handleLoadResultWithBid(bidInfo, "inter", interstitialLoadCallback.listener);
        }

        @Override
        public void onInterstitialAdLoadFail(AdError adError) {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onInterstitialAdLoadFail, placementId: "
                    + interstitialLoadCallback.adapter.thirdPartyAdPlacementId + ", " + adError.getFullErrorInfo());
            interstitialLoadCallback.adapter.notifyLoadFailed(interstitialLoadCallback.listener, MaxAdapterError.NO_FILL, "inter",
                    Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
        }

        @Override
        public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
            // Display events read adapter.interstitialListener at the moment they fire, so they
            // are dropped while that field is null.
            if (interstitialLoadCallback.adapter.interstitialListener != null) {
                interstitialLoadCallback.adapter.interstitialListener.onInterstitialAdClicked();
            }
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo atAdInfo) {
            if (interstitialLoadCallback.adapter.interstitialListener != null) {
                interstitialLoadCallback.adapter.interstitialListener.onInterstitialAdDisplayed();
            }
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo atAdInfo) {
            if (interstitialLoadCallback.adapter.interstitialListener != null) {
                interstitialLoadCallback.adapter.interstitialListener.onInterstitialAdHidden();
            }
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
            // Max no need
        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
            // Max no need
        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {
            // A video playback error is reported as a display failure with AD_DISPLAY_FAILED,
            // using the SDK's code parsed to an int.
            if (interstitialLoadCallback.adapter.interstitialListener != null) {
                interstitialLoadCallback.adapter.interstitialListener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED,
                        Integer.parseInt(adError.getCode()), adError.getFullErrorInfo()));
            }
        }
    }
}
