/*
 * Implements DetectionProvider by rebuilding a mediation waterfall from an ad object. It reflects
 * over the object's fields to collect JSONObject values. The first one carrying an "event_id"
 * supplies the request id, and its "ads" array becomes a sorted list of LayerInfo. Among the
 * remaining objects it then finds the revenue entry for the bid placement and matches that revenue
 * to a layer by eCPM. The result, with the ad format read from the caller's map, is returned as a
 * WaterfallInfo. When no JSON objects are found, or no ad has a positive eCPM, a WaterfallInfo
 * built from a message string is returned instead. logEnabled, set through setEnabled, gates all
 * logging here.
 */
package com.applovin.mediation.topon.adapt;

import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.topon.WaterfallHelper;
import com.applovin.mediation.topon.common.DetectionProvider;
import com.applovin.mediation.topon.common.LayerInfo;
import com.applovin.mediation.topon.common.WaterfallInfo;
import com.applovin.sdk.AppLovinSdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxMediationHandler implements DetectionProvider  {

    final String TAG = "TopOn_MaxMediationHandler";

    /**
     * Null means the version has not been read yet. After the first getTag call it holds the
     * version, or "" if reading failed, and later calls return that cached value.
     */
    String sdkVersion = null;

    boolean logEnabled = false;

    @Override
    public boolean isSupported(String networkName) {

        // A case-insensitive substring test: "TopOn" and "TOPON_bidding" match, and null does not.
        // detect also uses it to decide whether a layer is a bidding layer.
        return null != networkName &&networkName.toLowerCase().contains("topon");
    }

    @Override
    public String getTag() {
        if (null == sdkVersion) {

            try {
                // The static VERSION field is read by reflection. Any failure leaves "", which is
                // cached as well, so the lookup is not retried.
                Field field = AppLovinSdk.class.getDeclaredField("VERSION");
                field.setAccessible(true);
                sdkVersion = (String) field.get(null);
            } catch (Throwable e) {
                sdkVersion = "";
            }
        }
        return sdkVersion;
    }

    @Override
    public void setEnabled(boolean enable) {
        logEnabled = enable;
    }

    @Override
    public WaterfallInfo detect(String adUnitId, String bidPlacementId, Object adEntity, Map<String, Object> map) {

        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        // A depth of 3 means the search reaches the ad object plus up to three levels of nested
        // objects.
        collectJsonObjectsFrom(adEntity, jsonObjects, 3);
        if (jsonObjects.size() == 0) {
            if (logEnabled) {
                Log.e(TAG, "getDetectionInfo: find nothing");
            }
            return new WaterfallInfo("json obj not found");
        }
        String requestId = null;
        List<LayerInfo> allLayerInfoList = null;
        JSONObject adsJO = null;
        // Only the first object with a non-empty event_id is processed. The loop breaks after it,
        // or returns early if none of its ads has a positive eCPM.
        for (JSONObject jsonObject : jsonObjects) {
            String requestIdTemp = jsonObject.optString("event_id");
            if (TextUtils.isEmpty(requestIdTemp)) {
                continue;
            }

            requestId = requestIdTemp;
            if (logEnabled) {
                Log.e(TAG, "getDetectionInfo: find requestId -> " + requestId);
            }
            adsJO = jsonObject;
            JSONArray adsJOArray = adsJO.optJSONArray("ads");
            allLayerInfoList = new ArrayList<>();
            for(int i = 0; i < adsJOArray.length() ; i ++){
                try {
                    JSONObject jo = adsJOArray.optJSONObject(i);
                    if(jo != null){
                        String networkName = jo.optString("network_name", "");
                        String adUnit = jo.optString("third_party_ad_placement_id");
                        JSONObject revenueJO = jo.optJSONObject("revenue_parameters");
                        boolean isLoadedOffer = false;
                        double revenue = 0;
                        if(revenueJO != null){
                            // Revenue defaults to 0 when it is absent, and such entries are then
                            // dropped by the ecpm > 0 check below.
                            revenue = revenueJO.optDouble("revenue", 0);
                            String percision = revenueJO.optString("precision", "");
                            // A precision of "exact" marks the offer as loaded, which passes 1 to
                            // LayerInfo. Any other precision passes 2.
                            isLoadedOffer = TextUtils.equals(percision, "exact");
                        }

                        // Converts per-impression revenue to a per-thousand value; for example,
                        // 0.0025 becomes 2.5.
                        double ecpm = revenue * 1000;

                        if(ecpm > 0){
                            boolean isBidding = isSupported(networkName);
                            if(isBidding){
                                networkName = "TopOn";
                                // For bidding layers the network name becomes "TopOn" regardless
                                // of its original casing, and the ad unit keeps only the text
                                // before the first underscore: "12345_abc" becomes "12345".
                                adUnit = adUnit.split("_")[0];

                            }
                            LayerInfo tempLayerInfo = new LayerInfo(isBidding, networkName, adUnit, ecpm,isLoadedOffer ? 1 : 2);
                            allLayerInfoList.add(tempLayerInfo);
                        }
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
            if(allLayerInfoList.size() == 0){
                if (logEnabled) {
                    Log.e(TAG, "getDetectionInfo: allLayerInfoList is empty");
                }
                return new WaterfallInfo("allLayerInfoList is empty");
            }
            // The list is sorted by LayerInfo's own natural ordering.
            Collections.sort(allLayerInfoList);
            break;
        }

        if (null != adsJO) {
            // The ads object is removed so the revenue scan below looks only at the other JSON
            // objects.
            jsonObjects.remove(adsJO);
        }
        double revenue = -1;
        JSONObject curLayerJO = null;
        LayerInfo curLayerInfo = null;
        for (JSONObject jsonObject : jsonObjects) {
            if (requestId != null && revenue != -1) {
                break;
            }
            if (revenue != -1) {
                continue;
            }

            JSONObject adValues = jsonObject.optJSONObject("ad_values");
            if (adValues == null) {
                continue;
            }
            String networkPlacement = adValues.optString("network_placement");
            if (TextUtils.isEmpty(networkPlacement) || !networkPlacement.contains(bidPlacementId)) {
                continue;
            }

            JSONObject revenueParameters = jsonObject.optJSONObject("revenue_parameters");
            if (revenueParameters == null) {
                continue;
            }
            double revenueTemp = revenueParameters.optDouble("revenue", -1);
            // The first object whose network_placement contains bidPlacementId and has a revenue
            // ends the search. That revenue times 1000 is compared exactly against each layer's
            // eCPM: revenue 0.0025 matches a layer with eCPM 2.5. If no layer is equal,
            // curLayerInfo stays null, but revenue is still set, so no later object is used.
            if (revenueTemp != -1) {
                if (logEnabled) {
                    Log.e(TAG, "getDetectionInfo: find revenue -> " + revenueTemp);
                }
                if(allLayerInfoList != null){
                    for(int i = 0; i < allLayerInfoList.size() ; i++){
                        LayerInfo layerInfo = allLayerInfoList.get(i);
                        if(revenueTemp * 1000 == layerInfo.getEcpm()){
                            curLayerInfo = layerInfo;
                            curLayerJO = jsonObject;
                            break;
                        }
                    }
                }
                revenue = revenueTemp;
            }
        }

        WaterfallInfo.LayerFormat adFormat = null;
        // adFormat stays null when the map is null, when "key_format" is missing or not a String,
        // or when the code is not one of the four known values.
        if(map != null){
            Object obj = map.get("key_format");
            if(obj instanceof String){
                String format = obj.toString();
                switch (format) {
                    case WaterfallHelper.FORMAT_REWARD_VIDEO:
                        adFormat = WaterfallInfo.LayerFormat.REWARD_VIDEO;
                        break;
                    case WaterfallHelper.FORMAT_BANNER:
                        adFormat = WaterfallInfo.LayerFormat.BANNER;
                        break;
                    case WaterfallHelper.FORMAT_INTERSTITIAL:
                        adFormat = WaterfallInfo.LayerFormat.INTERSTITIAL;
                        break;
                    case WaterfallHelper.FORMAT_NATIVE:
                        adFormat = WaterfallInfo.LayerFormat.NATIVE;
                        break;
                }
            }
        }
        if(logEnabled){
            Log.e(TAG, "getDetectionInfo: requestId " + requestId);
            Log.e(TAG, "getDetectionInfo: adFormat " + adFormat);
            Log.e(TAG, "getDetectionInfo: allLayerInfoList " + allLayerInfoList);
            Log.e(TAG, "getDetectionInfo: curLayerInfo " + curLayerInfo);
        }
        // If no event_id object was found, requestId and the layer list are null and the ads JSON
        // string is empty. The last string is empty when no layer matched the placement's revenue.
        return new WaterfallInfo(adUnitId, requestId, adFormat, allLayerInfoList, curLayerInfo, adsJO != null ? adsJO.toString() : "", curLayerJO != null ? curLayerJO.toString() : "");
    }

    /**
     * Collects the declared fields of the class and of each superclass, up to but not including
     * Object, with subclass fields first. Errors end the walk silently.
     */
    private void collectFieldsInHierarchy(Class targetClass, List<Field> fields) {
        try {
            if (null == targetClass) {
                return;
            }
            if (targetClass.getName().equals(Object.class.getName())) {
                return;
            }
            Field[] declaredFields = targetClass.getDeclaredFields();
            if (null != declaredFields && declaredFields.length > 0) {
                fields.addAll(Arrays.asList(declaredFields));
            }
            collectFieldsInHierarchy(targetClass.getSuperclass(), fields);
        } catch (Throwable th) {
        }
    }

    /**
     * Walks the object's fields, collecting each distinct JSONObject value and descending into
     * nested objects as the count allows. Any throwable is caught, and its stack trace is printed
     * only when logEnabled is on.
     */
    private void collectJsonObjectsFrom(Object object, List<JSONObject> jsonObjectList, int loopCount) {
        try {
            if (object == null || object.getClass().getName().equals(Object.class.getName())) {
                return;
            }
            List<Field> fields = new ArrayList<>();
            collectFieldsInHierarchy(object.getClass(), fields);
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object result = field.get(object);
                    if (result instanceof JSONObject && !jsonObjectList.contains(result)) {
                        if (logEnabled) {
                            Log.e(TAG, "findJSONObject: " + result);
                        }
                        jsonObjectList.add((JSONObject) result);
                    } else if (result != null && loopCount >= 1) {
                        //只继续深入 com.applovin 包下的对象，最多 loopCount 层
                        if (result.getClass().getName().startsWith("com.applovin")) {
                            // Each level of nesting lowers the count by one. From 3, nested
                            // objects are visited with 2, 1 and 0, and at 0 no further descent
                            // happens.
                            collectJsonObjectsFrom(result, jsonObjectList, loopCount - 1);
                        }
                    }
                } catch (Throwable th) {
                    if (logEnabled) {
                        th.printStackTrace();
                    }
                }
            }
        } catch (Throwable th) {
            if (logEnabled) {
                th.printStackTrace();
            }
        }
    }
}
