/*
 * Takes the result of a bid for a native ad and, if the bid succeeded, configures and starts a
 * request on the adapter's shared nativeLoader. onResult stores the bid and resets the adapter
 * first, then reports a failed bid as NO_FILL. Otherwise it attaches a NativeAdListener bound to
 * this bid, applies tracking extras and a copy of the local extras, and calls makeAdRequest with
 * the bid floor. The listener sends a successful load to adapter.handleLoadResultWithBid and
 * reports a failed load as NO_FILL with the SDK's code.
 */
package com.applovin.mediation.topon;

import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.topon.common.BidInfo;
import com.applovin.mediation.topon.common.ResultListener;

import java.util.HashMap;
import java.util.Map;

class NativeLoadCallback implements ResultListener {
    final TopOnAdxAdapter adapter;
    final MaxNativeAdAdapterListener listener;
    final MaxAdapterResponseParameters parameters;

    NativeLoadCallback(TopOnAdxAdapter adapter,
                       MaxNativeAdAdapterListener listener,
                       MaxAdapterResponseParameters parameters) {
        this.adapter = adapter;
        this.listener = listener;
        this.parameters = parameters;
    }

    @Override
    public void onResult(BidInfo bidInfo) {
        adapter.bidInfo = bidInfo;
        // reset runs before the success check, so it also happens for a failed bid.
        adapter.reset();
        if (!adapter.bidInfo.isSuccess()) {
            // A failed bid uses the fixed code 1 with the bid's message, and no request is made.
            adapter.notifyLoadFailed(listener, MaxAdapterError.NO_FILL, "native", 1, adapter.bidInfo.getErrorMessage());
            return;
        }
        // The listener is set before the request starts and captures this bid for the later price
        // check.
        adapter.nativeLoader.setAdListener(new NativeAdListener(this, bidInfo));

        ATAdxBidFloorInfo adxBidFloorInfo = bidInfo.getBidFloorInfo();
        Map<String, Object> tkExtra = bidInfo.getTkExtra();

        if (tkExtra != null) {
            adapter.nativeLoader.setTKExtra(tkExtra);
        }
        Map<String, Object> localExtra = parameters.getLocalExtraParameters();
        if (localExtra != null) {
            // A copy of the local extras is passed, and nothing is set when the map is null.
            Map<String, Object> newLocalExtra = new HashMap<>(localExtra);
            adapter.nativeLoader.setLocalExtra(newLocalExtra);
        }
        adapter.nativeLoader.makeAdRequest(adxBidFloorInfo);
    }

    /**
     * Receives only load success and failure from the native SDK and forwards both to the adapter
     * with the "native" label.
     */
    static class NativeAdListener implements ATNativeNetworkListener {
        final NativeLoadCallback nativeLoadCallback;
        final BidInfo bidInfo;

        NativeAdListener(NativeLoadCallback callback, BidInfo info) {
            nativeLoadCallback = callback;
            bidInfo = info;
        }

        @Override
        public void onNativeAdLoaded() {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onNativeAdLoaded, placementId: "
                    + nativeLoadCallback.adapter.thirdPartyAdPlacementId + ", loaded -- check price");
            // The bid goes through the adapter's price check before the MAX listener hears of the
            // load.
            nativeLoadCallback.adapter.handleLoadResultWithBid(bidInfo, "native", nativeLoadCallback.listener);
        }

        @Override
        public void onNativeAdLoadFail(AdError adError) {
            TopOnLog.logInfo(TopOnAdxAdapter.getLogTag() + " onNativeAdLoadFail, placementId: "
                    + nativeLoadCallback.adapter.thirdPartyAdPlacementId + ", " + adError.getFullErrorInfo());
            nativeLoadCallback.adapter.notifyLoadFailed(nativeLoadCallback.listener, MaxAdapterError.NO_FILL, "native",
                    Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
        }
    }
}
