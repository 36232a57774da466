/*
 * Runs each ad load on one background thread. It asks the registered detection provider for the
 * waterfall around the TopOn layer and stores the result per format. It stops early with a message
 * when detection throws or validation flags the waterfall. Otherwise it waits for the placement's
 * ADX adapter config and turns waterfall and config into one BidInfo for the listener. The
 * singleton holds the provider, the executor and the per-format last waterfall; until register is
 * called, each load gets a WaterfallInfo that carries only a message.
 */
package com.applovin.mediation.topon.common;

import android.content.Context;

import com.anythink.core.basead.adx.api.ATAdxAdapterConfig;
import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;
import com.applovin.mediation.topon.TopOnLog;
import com.applovin.mediation.topon.WaterfallHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdxLoadManager {
    private static final String TAG = "AdxLoadManager";
    /**
     * Double-checked locking: volatile lets threads that skip the synchronized block see a fully
     * built instance.
     */
    private static volatile AdxLoadManager instance;
    /**
     * One worker thread, so the detection steps of successive loadAd calls run one after another
     * in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because register can run on a different thread from the executor that reads it.
     */
    private volatile DetectionProvider detectionProvider;
    // format -> the waterfall info that its last load detected
    final Map<String, WaterfallInfo> lastWfInfos = new ConcurrentHashMap<>();

    public static AdxLoadManager getInstance() {
        if (instance == null) {
            synchronized (AdxLoadManager.class) {
                if (instance == null) {
                    instance = new AdxLoadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The provider's enabled flag takes the value TopOnLog.debug has at registration; a later call
     * replaces the provider for all later loads.
     */
    public void register(Context context, DetectionProvider provider) {
        provider.setEnabled(TopOnLog.debug);
        detectionProvider = provider;
    }

    public DetectionProvider getDetectionProvider() {
        return detectionProvider;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Detects MAX's waterfall from the trigger's objects and bids on the current TopOn layer: one onResult a call. */
    public void loadAd(final Context context, final String adUnitId, final String thirdPartyAdPlacementId, final String placementId,
                       final Map<String, Object> extras, final ResultListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                final String format = (String) extras.get(WaterfallHelper.KEY_FORMAT);
                final WaterfallInfo wfInfo;
                try {
                    // Reads the volatile field once, so the null check and the detect call use the
                    // same provider.
                    DetectionProvider provider = detectionProvider;
                    wfInfo = provider != null ? provider.detect(adUnitId, placementId, listener, extras)
                            : new WaterfallInfo("detection provider not registered");
                } catch (Throwable t) {
                    AdxLog.warn(TAG, "loadAd, detect failed: " + t);
                    listener.onResult(new BidInfo("detect failed: " + t));
                    return;
                }
                // Stored before validation, so a rejected waterfall still replaces the previous
                // one for this format.
                lastWfInfos.put(format, wfInfo);
                // When validate() returns true the load ends here with the waterfall's message,
                // and no config is requested.
                if (wfInfo.validate()) {
                    AdxLog.warn(TAG, "loadAd, " + thirdPartyAdPlacementId + ", invalid waterfall: " + wfInfo.getMessage());
                    listener.onResult(new BidInfo(wfInfo.getMessage()));
                    return;
                }
                // The callback receives only the config; the bid is built from the wfInfo captured
                // above.
                AdxConfigCache.getInstance(context).checkToRequest(context, TAG, placementId, format, new AdxConfigCache.AdapterConfigCallback() {
                    @Override
                    public void onConfigResult(boolean isRealRequest, ATAdxAdapterConfig config) {
                        listener.onResult(buildBidInfo(adUnitId, wfInfo, config));
                    }
                });
            }
        });
    }

    /**
     * The floor is the current layer's eCPM. The array is built from every layer in waterfall
     * order, and PlacementInfo keeps those the fp-way flag selects. The placement JSON is
     * flattened into the tracking extras, and toponIndex travels with the result.
     */
    static BidInfo buildBidInfo(String adUnitId, WaterfallInfo wfInfo, ATAdxAdapterConfig config) {
        LayerInfo currentLayer = wfInfo.getCurrentLayer();
        PlacementInfo.BidFloorItem bid = toBidFloorItem(currentLayer);
        List<PlacementInfo.BidFloorItem> items = new ArrayList<>();
        for (LayerInfo layer : wfInfo.getWaterfall()) {
            items.add(toBidFloorItem(layer));
        }
        // fp way 1: the TopOn layers only; otherwise the whole waterfall
        JSONArray bidFloorArray = PlacementInfo.buildBidFloorArray(FpWayConfig.getFpWay(config, 1) == 1, items);
        ATAdxBidFloorInfo bidFloorInfo = new ATAdxBidFloorInfo(bid.getBidFloor(), bidFloorArray);

        // Maps one enum to the other by constant name; a name that PlacementInfo.AdFormat lacks
        // makes valueOf throw IllegalArgumentException inside the config callback.
        PlacementInfo.AdFormat adFormat = PlacementInfo.AdFormat.valueOf(wfInfo.getAdFormat().name());
        JSONObject placement = new PlacementInfo(PlacementInfo.Platform.MAX, adUnitId, adFormat).toJson();
        Map<String, Object> tkExtra = new HashMap<>();
        // Only top-level keys are copied; nested values are stored as the objects that opt
        // returns.
        for (Iterator<String> keys = placement.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tkExtra.put(key, placement.opt(key));
        }
        AdxLog.info(TAG, "buildBidInfo, bid floor: " + bid.getBidFloor() + ", " + bidFloorArray + ", tk extra: " + tkExtra);
        return new BidInfo(bid, bidFloorInfo, tkExtra, currentLayer.toponIndex);
    }

    /**
     * Used both for the bid floor and for each entry of the floor array.
     */
    private static PlacementInfo.BidFloorItem toBidFloorItem(LayerInfo layer) {
        return new PlacementInfo.BidFloorItem(layer.networkName, layer.adUnit, layer.level, layer.getEcpm());
    }
}
