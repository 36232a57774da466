/*
 * Takes the result of a bid for an ad view format and, if the bid succeeded, builds and loads a
 * TopOn banner on the UI thread. onResult stores the bid on the shared adapter and reports a
 * failed bid straight to the MAX listener. Otherwise it posts a BannerLoadTask, which creates the
 * ATBannerView, stores it in adapter.bannerView, attaches a BannerAdListener, applies tracking
 * extras, size and bid floor, and then calls loadAd. The listener turns the load outcome and later
 * display events into MAX ad view callbacks. A successful load goes through
 * adapter.handleLoadResultWithBid together with the same bid.
 */
package com.applovin.mediation.topon;

import android.app.Activity;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.topon.common.BidInfo;
import com.applovin.mediation.topon.common.ResultListener;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

class BannerLoadCallback implements ResultListener {

    final TopOnAdxAdapter adapter;
    final MaxAdViewAdapterListener listener;
    final Activity activity;
    final MaxAdFormat format;
    final MaxAdapterResponseParameters parameters;

    BannerLoadCallback(TopOnAdxAdapter adapter,
                       MaxAdViewAdapterListener listener,
                       Activity activity,
                       MaxAdFormat format,
                       MaxAdapterResponseParameters parameters) {
        this.adapter = adapter;
        this.listener = listener;
        this.activity = activity;
        this.format = format;
        this.parameters = parameters;
    }

    @Override
    public void onResult(BidInfo bidInfo) {
        // The bid is stored on the adapter before the success check, so adapter.bidInfo holds the
        // latest result even when loading stops here.
        adapter.bidInfo = bidInfo;
        if (!adapter.bidInfo.isSuccess()) {
            // A failed bid is reported as NO_FILL with a fixed code of 1 and the bid's own
            // message, and no banner view is created.
            adapter.notifyLoadFailed(listener, MaxAdapterError.NO_FILL, "banner", 1, adapter.bidInfo.getErrorMessage());
            return;
        }
        // Creating and loading an Android view has to happen on the main thread, so this work is
        // posted there rather than done in the callback.
        AppLovinSdkUtils.runOnUiThread(new BannerLoadTask(this, bidInfo));
    }

    /**
     * Carries the callback and the successful bid into the UI-thread runnable. The same bid later
     * reaches the price check in onBannerLoaded.
     */
    static class BannerLoadTask implements Runnable {
        final BannerLoadCallback bannerLoadCallback;
        final BidInfo bidInfo;

        BannerLoadTask(BannerLoadCallback callback, BidInfo info) {
            bannerLoadCallback = callback;
            bidInfo = info;
        }

        @Override
        public void run() {
            // Each run replaces adapter.bannerView with a new view, so the adapter keeps only the
            // most recently created banner.
            bannerLoadCallback.adapter.bannerView = new ATBannerView(bannerLoadCallback.activity);
            bannerLoadCallback.adapter.bannerView.setPlacementId(bannerLoadCallback.adapter.placementId);
            bannerLoadCallback.adapter.bannerView.setBannerAdListener(new BannerAdListener(this));

            ATAdxBidFloorInfo adxBidFloorInfo = bidInfo.getBidFloorInfo();
            Map<String, Object> tkExtra = bidInfo.getTkExtra();
            // Tracking extras are applied only when the bid carries them.
            if (tkExtra != null) {
                bannerLoadCallback.adapter.bannerView.setTKExtra(tkExtra);
            }
            // Index 0 of the size feeds key_width and index 1 feeds key_height, both converted
            // from dp to pixels with the application context. For example, 320 and 50 at a density
            // of 2 become 640 and 100.
            int[] tempAdSize = TopOnAdxAdapter.getAdSize(bannerLoadCallback.format);
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("key_width", AppLovinSdkUtils.dpToPx(bannerLoadCallback.adapter.getApplicationContext(), tempAdSize[0]));
            localExtra.put("key_height", AppLovinSdkUtils.dpToPx(bannerLoadCallback.adapter.getApplicationContext(), tempAdSize[1]));
            // The publisher's local extras are merged after the size keys, so a key_width or
            // key_height supplied there overrides the computed size.
            Map<String, Object> localMap = bannerLoadCallback.parameters.getLocalExtraParameters();
            if (localMap != null) {
                localExtra.putAll(localMap);
            }
            bannerLoadCallback.adapter.bannerView.setLocalExtra(localExtra);
            bannerLoadCallback.adapter.bannerView.setAdxBidFloorInfo(adxBidFloorInfo);
            bannerLoadCallback.adapter.bannerView.loadAd();
        }

        /**
         * Maps banner SDK events to the MAX ad view listener captured when the load started. Load
         * outcomes go through the adapter; display events go straight to that listener and are
         * dropped when it is null.
         */
        static class BannerAdListener implements ATBannerListener {

            final BannerLoadTask bannerLoadTask;

            BannerAdListener(BannerLoadTask task) {
                bannerLoadTask = task;
            }

            @Override
            public void onBannerLoaded() {
                TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onBannerLoaded, placementId: "
                        + bannerLoadTask.bannerLoadCallback.adapter.thirdPartyAdPlacementId + ", loaded -- check price");
                // A load is not reported as success directly. The adapter receives the original
                // bid so it can check the price before notifying the listener.
                bannerLoadTask.bannerLoadCallback.adapter.handleLoadResultWithBid(bannerLoadTask.bidInfo, "banner",
                        bannerLoadTask.bannerLoadCallback.listener);
            }

            @Override
            public void onBannerFailed(AdError adError) {
                TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onBannerFailed, placementId: "
                        + bannerLoadTask.bannerLoadCallback.adapter.thirdPartyAdPlacementId + ", " + adError.getFullErrorInfo());
                // The SDK gives its error code as a string, which is parsed to an int for the MAX
                // error.
                bannerLoadTask.bannerLoadCallback.adapter.notifyLoadFailed(bannerLoadTask.bannerLoadCallback.listener,
                        MaxAdapterError.NO_FILL, "banner",
                        Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
            }

            @Override
            public void onBannerClicked(ATAdInfo atAdInfo) {
                if (bannerLoadTask.bannerLoadCallback.listener != null) {
                    bannerLoadTask.bannerLoadCallback.listener.onAdViewAdClicked();
                }
            }

            @Override
            public void onBannerShow(ATAdInfo atAdInfo) {
                if (bannerLoadTask.bannerLoadCallback.listener != null) {
                    bannerLoadTask.bannerLoadCallback.listener.onAdViewAdDisplayed();
                }
            }


            @Override
            public void onBannerClose(ATAdInfo atAdInfo) {
                if (bannerLoadTask.bannerLoadCallback.listener != null) {
                    bannerLoadTask.bannerLoadCallback.listener.onAdViewAdHidden();
                }
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                // An auto refresh is reported as another display, so MAX sees each refreshed
                // creative as shown.
                if (bannerLoadTask.bannerLoadCallback.listener != null) {
                    bannerLoadTask.bannerLoadCallback.listener.onAdViewAdDisplayed();
                }
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                if (bannerLoadTask.bannerLoadCallback.listener != null) {
                    // A refresh failure is reported as a display failure rather than a load
                    // failure, because the banner has already loaded once.
                    bannerLoadTask.bannerLoadCallback.listener.onAdViewAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, Integer.parseInt(adError.getCode()), adError.getFullErrorInfo()));
                }
            }
        }
    }
}
