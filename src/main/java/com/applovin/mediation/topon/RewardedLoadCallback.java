/*
 * Takes the result of a bid for a rewarded video and, if the bid succeeded, configures and loads
 * the adapter's shared rewardVideoAd. onResult stores the bid and resets the adapter, then reports
 * a failed bid as NO_FILL. Otherwise it attaches a RewardedAdListener bound to this bid, applies
 * tracking extras and a copy of the local extras, and loads with the activity and bid floor. Load
 * outcomes reach the listener captured here. Playback, click, close and reward events go to
 * adapter.rewardedListener, which is read each time an event fires.
 */
package com.applovin.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.topon.common.BidInfo;
import com.applovin.mediation.topon.common.ResultListener;

import java.util.HashMap;
import java.util.Map;

class RewardedLoadCallback implements ResultListener {

    final TopOnAdxAdapter adapter;
    final MaxRewardedAdapterListener listener;
    final MaxAdapterResponseParameters parameters;
    final Activity activity;

    RewardedLoadCallback(TopOnAdxAdapter adapter,
                         MaxRewardedAdapterListener listener,
                         MaxAdapterResponseParameters parameters,
                         Activity activity) {
        this.adapter = adapter;
        this.listener = listener;
        this.parameters = parameters;
        this.activity = activity;
    }

    @Override
    public void onResult(BidInfo bidInfo) {
        adapter.bidInfo = bidInfo;
        // reset runs before the success check, so it also happens when the bid failed.
        adapter.reset();
        if (!adapter.bidInfo.isSuccess()) {
            // A failed bid is reported with the fixed code 1 and the bid's message, and no load is
            // started.
            adapter.notifyLoadFailed(listener, MaxAdapterError.NO_FILL, "rv", 1, adapter.bidInfo.getErrorMessage());
            return;
        }
        // The listener captures this bid so the later price check uses the bid that started this
        // load.
        adapter.rewardVideoAd.setAdListener(new RewardedAdListener(this, bidInfo));

        ATAdxBidFloorInfo adxBidFloorInfo = bidInfo.getBidFloorInfo();
        Map<String, Object> tkExtra = bidInfo.getTkExtra();

        if (tkExtra != null) {
            adapter.rewardVideoAd.setTKExtra(tkExtra);
        }
        Map<String, Object> localExtra = parameters.getLocalExtraParameters();
        if (localExtra != null) {
            // The SDK receives a copy of the local extras, and nothing is set when they are null.
            Map<String, Object> newLocalExtra = new HashMap<>(localExtra);
            adapter.rewardVideoAd.setLocalExtra(newLocalExtra);
        }
        // Loading needs the activity and the bid floor taken from the bid.
        adapter.rewardVideoAd.load(activity, adxBidFloorInfo);
    }

    /**
     * Bridges rewarded video SDK events to MAX. Load results use the callback's load listener, and
     * all show-time events use adapter.rewardedListener, skipping it when it is null.
     */
    static class RewardedAdListener implements ATRewardVideoListener {
        final RewardedLoadCallback rewardedLoadCallback;
        final BidInfo bidInfo;

        RewardedAdListener(RewardedLoadCallback callback, BidInfo info) {
            rewardedLoadCallback = callback;
            bidInfo = info;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onRewardedVideoAdLoaded, placementId: "
                    + rewardedLoadCallback.adapter.thirdPartyAdPlacementId + ", loaded -- check price");
            // Success is not reported directly; the adapter checks the bid's price first.
            rewardedLoadCallback.adapter.handleLoadResultWithBid(bidInfo, "rv", rewardedLoadCallback.listener);
        }

        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onRewardedVideoAdFailed, placementId: "
                    + rewardedLoadCallback.adapter.thirdPartyAdPlacementId + ", " + adError.getFullErrorInfo());
            rewardedLoadCallback.adapter.notifyLoadFailed(rewardedLoadCallback.listener, MaxAdapterError.NO_FILL, "rv",
                    Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                // Playback start is reported as two events in this order: displayed, then video
                // started.
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdDisplayed();
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdVideoStarted();
            }
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                // This only marks the video as complete; the reward is granted separately in
                // onReward.
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdVideoCompleted();
            }
        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                // A playback failure becomes a display failure with AD_DISPLAY_FAILED and the
                // SDK's code parsed to an int.
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED,
                        Integer.parseInt(adError.getCode()), adError.getFullErrorInfo()));
            }
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdClicked();
            }
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                rewardedLoadCallback.adapter.rewardedListener.onRewardedAdHidden();
            }
        }

        @Override
        public void onReward(ATAdInfo atAdInfo) {
            if (rewardedLoadCallback.adapter.rewardedListener != null) {
                // The reward comes from adapter.getReward() at the time of the event, not from the
                // ATAdInfo passed in.
                rewardedLoadCallback.adapter.rewardedListener.onUserRewarded(rewardedLoadCallback.adapter.getReward());
            }
        }
    }
}
