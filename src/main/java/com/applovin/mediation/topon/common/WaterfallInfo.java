/*
 * Holds one detection result: an ad unit's waterfall, the layer now being served and diagnostic
 * strings. The full constructor derives availableLayers, the topon layers in waterfall order, each
 * tagged with its index among them. The message constructor builds an error-only result. validate
 * returns true on a problem and stores the first failed check in message, which ATDataUtils logs
 * as msg10.
 */
package com.applovin.mediation.topon.common;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WaterfallInfo {
    private String adUnitId;
    private String requestId;
    private LayerFormat adFormat;
    private List<LayerInfo> waterfall;
    private LayerInfo currentLayer;
    private String message;
    private String extraInfo;
    private String extraTag;
    private List<LayerInfo> availableLayers;//有上面waterfall中筛选
    public List<LayerInfo> getWaterfall() {
        return waterfall;
    }

    public LayerInfo getCurrentLayer() {
        return currentLayer;
    }

    public String getMessage() {
        return message;
    }

    public LayerFormat getAdFormat() {
        return adFormat;
    }

    public String getExtraTag() {
        return extraTag;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getRequestId() {
        return requestId;
    }

    public List<LayerInfo> getAvailableLayers() {
        return availableLayers;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Returns true when the info is unusable, and the checks run in order with the first failure
     * winning. An existing message stops the checks, so error-only instances are always invalid
     * and repeated calls give the same result. For example, a request id with a current layer
     * priced 0 yields "error cur layer".
     */
    public boolean validate() {
        String tag = "TopOn";
        if (!TextUtils.isEmpty(message)) {
            return true;
        }

        if (TextUtils.isEmpty(requestId)) {
            Log.e(tag, "error request id");
            message = "error request id";
            return true;
        }

        if (currentLayer == null || currentLayer.getPrice() <= 0) {
            Log.e(tag, "error cur layer: " + currentLayer);
            message = "error cur layer";
            return true;
        }

        if (waterfall == null || waterfall.size() == 0) {
            Log.e(tag, "error wf info: " + waterfall);
            message = "error wf info";
            return true;

        }
        if (availableLayers == null || availableLayers.size() == 0) {
            Log.e(tag, "error topon wf info: " + availableLayers);
            message = "error topon wf info";
            return true;

        }

        if (adFormat == null) {
            Log.e(tag, "error format");
            message = "error format";
            return true;
        }

        return false;
    }

    /**
     * Needs a non-null current layer; a false result from validate guarantees one.
     */
    public boolean isCurrentLayerValid() {
        return currentLayer.isValid();
    }

    /**
     * A waterfall [A topon, B, C topon] gives [A, C], with topon indexes 0 and 1 set on the
     * LayerInfo objects themselves.
     */
    void buildAvailableLayers() {
        List<LayerInfo> newList = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < waterfall.size(); i++) {
            LayerInfo layerInfo = waterfall.get(i);
            if (layerInfo.isTopon) {
                index++;
                layerInfo.setToponIndex(index);
                newList.add(layerInfo);
            }
        }
        availableLayers = newList;
    }

    public WaterfallInfo(String adUnitId, String requestId, WaterfallInfo.LayerFormat adFormat, List<LayerInfo> waterfall, LayerInfo curLayer, String extraInfo, String extraTag) {
        this.adUnitId = adUnitId;
        this.requestId = requestId;
        this.adFormat = adFormat;
        this.waterfall = waterfall;
        this.currentLayer = curLayer;
        this.extraInfo = extraInfo;
        this.extraTag = extraTag;
        // A null waterfall leaves availableLayers null, which validate then reports.
        if (waterfall != null) {
            buildAvailableLayers();
        }
    }

    /**
     * All other fields stay null, so validate always returns true for this instance.
     */
    public WaterfallInfo(String message) {
        this.message = message;
    }

    public enum LayerFormat {
        NATIVE,
        REWARD_VIDEO,
        BANNER,
        INTERSTITIAL,
        SPLASH
    }

}
