package com.anythink.core.basead.adx.api;

import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNativeMaterial;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for TopOn's ADX ad server behind the TopOn (AnyThink) SDK stand-in; not the real SDK or server.
 * A test or the example puts up, per placement id, the ad it fills (eCPM, native material) and the adapter config it
 * answers with; it records what reaches it, and plays the user on the full-screen ad that is on screen.
 */
public final class AdxServer {
    public static volatile String appId;
    public static volatile String appKey;
    public static volatile int gdprLevel = -1;
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    public static final List<Map<String, Object>> configRequests = new CopyOnWriteArrayList<>();
    public static final List<Loss> losses = new CopyOnWriteArrayList<>();
    static final Set<String> adxPlacements = ConcurrentHashMap.newKeySet();
    private static final Map<String, Double> ecpms = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> materials = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private static final Set<String> mutedConfigs = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger showIds = new AtomicInteger();
    private static volatile FullScreenAd onScreen;

    /** The ad the server fills for the placement; a native ad also gets its material (ATNativeMaterial's keys). */
    public static void fill(String placementId, double ecpm, JSONObject nativeMaterial) {
        ecpms.put(placementId, ecpm);
        if (nativeMaterial != null) {
            materials.put(placementId, nativeMaterial);
        }
    }

    /** The adapter config the server answers with; with none put up it answers a failure. */
    public static void answerConfig(String placementId, JSONObject config) {
        configs.put(placementId, config);
    }

    /** The server never answers the adapter config request of this placement. */
    public static void muteConfig(String placementId) {
        mutedConfigs.add(placementId);
    }

    /** Forgets the fills, configs and records; the SDK's init stays. */
    public static void clear() {
        ecpms.clear();
        materials.clear();
        configs.clear();
        mutedConfigs.clear();
        requests.clear();
        configRequests.clear();
        losses.clear();
        onScreen = null;
    }

    /** The user clicks the full-screen ad on screen. */
    public static void click() {
        FullScreenAd ad = onScreen;
        if (ad != null) {
            ad.click();
        }
    }

    /** The user closes the full-screen ad on screen. */
    public static void close() {
        FullScreenAd ad = onScreen;
        onScreen = null;
        if (ad != null) {
            ad.close();
        }
    }

    public static void show(FullScreenAd ad) {
        onScreen = ad;
    }

    static void requestConfig(String placementId, Map<String, Object> params, ATAdxAdapterConfigListener listener) {
        configRequests.add(params);
        if (mutedConfigs.contains(placementId)) {
            return;
        }
        JSONObject config = configs.get(placementId);
        if (config != null) {
            listener.onLoadSuccess(ATAdxAdapterConfig.parse(config));
        } else {
            listener.onLoadFailed("no adapter config for " + placementId);
        }
    }

    public static void load(final String placementId, ATAdxBidFloorInfo bidFloorInfo, Map<String, Object> tkExtra,
                            Map<String, Object> localExtra, final LoadCallback callback) {
        requests.add(new Request(placementId, bidFloorInfo, tkExtra, localExtra));
        final Double ecpm = ecpms.get(placementId);
        final JSONObject material = materials.get(placementId);
        final AdError error;
        if (appId == null) {
            error = new AdError("1001", "sdk not initialized");
        } else if (!adxPlacements.contains(placementId)) {
            error = new AdError("1002", "adx network mode not opened: " + placementId);
        } else if (ecpm == null) {
            error = new AdError("4001", "no fill: " + placementId);
        } else {
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailed(error);
                    return;
                }
                IATAdxHandler handler = (reason, price, extra) -> losses.add(new Loss(placementId, reason, price));
                callback.onLoaded(new ATAdInfo(ecpm, placementId + "_" + showIds.incrementAndGet(), handler),
                        material != null ? new ATNativeMaterial(material) : null);
            }
        });
    }

    public interface LoadCallback {
        void onLoaded(ATAdInfo adInfo, ATNativeMaterial material);

        void onFailed(AdError error);
    }

    public interface FullScreenAd {
        void click();

        void close();
    }

    public static final class Request {
        public final String placementId;
        public final ATAdxBidFloorInfo bidFloorInfo;
        public final Map<String, Object> tkExtra;
        public final Map<String, Object> localExtra;

        Request(String placementId, ATAdxBidFloorInfo bidFloorInfo, Map<String, Object> tkExtra, Map<String, Object> localExtra) {
            this.placementId = placementId;
            this.bidFloorInfo = bidFloorInfo;
            this.tkExtra = tkExtra;
            this.localExtra = localExtra;
        }
    }

    public static final class Loss {
        public final String placementId;
        public final IATAdxHandler.LOSS_REASON reason;
        public final double price;

        Loss(String placementId, IATAdxHandler.LOSS_REASON reason, double price) {
            this.placementId = placementId;
            this.reason = reason;
            this.price = price;
        }
    }
}
