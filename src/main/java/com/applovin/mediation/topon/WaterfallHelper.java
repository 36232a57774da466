/*
 * Keeps a static record of which load requests have produced a result, for each ad format and
 * placement, and pulls a request id and revenue out of an ad object by reflection. The record is
 * one map shared by all callers, keyed by format + "_" + placement id. markLoadResult adds ids to
 * it, hasLoadResult checks them, and clearLoadResult drops a whole key at once. findWaterfallInfo
 * reads the ad object's fields, and those of nested objects up to three levels down, to collect
 * JSONObject values. It then scans them for an "event_id" and for a "revenue" whose
 * "network_placement" matches the bid placement. dpToPx is a separate density conversion.
 */
package com.applovin.mediation.topon;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WaterfallHelper {

    private static final String TAG = "TopOn_WaterfallHelper";

    /**
     * This flag is independent of TopOnLog.debug and gates only this class's logging.
     */
    public static boolean debug = false;

    /**
     * Short format codes. MaxMediationHandler maps them to WaterfallInfo.LayerFormat when they are
     * passed in its map under "key_format".
     */
    public static final String FORMAT_REWARD_VIDEO = "rv";
    public static final String FORMAT_INTERSTITIAL = "inter";
    public static final String FORMAT_BANNER = "banner";
    public static final String FORMAT_NATIVE = "native";

    public static final String KEY_FORMAT = "key_format";

    /**
     * Example key: format "rv" with placement "p1" gives "rv_p1". Each value is a synchronized
     * set, so adds from several threads go through that set's lock.
     */
    private static final ConcurrentHashMap<String, Set<String>> loadResultMap = new ConcurrentHashMap<>(3);

    /**
     * A null or empty request id always reports false, even if such an id was marked. Otherwise
     * the result is true only when the set for format_placement already holds the id.
     */
    static boolean hasLoadResult(String format, String placementId, String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return false;
        }
        boolean succeed = false;
        Set<String> loadResultList = loadResultMap.get(format + "_" + placementId);
        if (loadResultList != null && loadResultList.contains(requestId)) {
            succeed = true;
        }
        if (debug) {
            // Serializes the whole map on every call, but only when debug is on.
            Log.e(TAG, "hasLoadResult: (key --> " + format + "_" + placementId + ", requestId: " + requestId + ") " + succeed + "\n" + new JSONObject(loadResultMap).toString());
        }
        return succeed;
    }

    static void markLoadResult(String format, String placementId, String requestId) {
        Set<String> loadResultList = loadResultMap.get(format + "_" + placementId);
        if (loadResultList == null) {
            if (debug) {
                Log.e(TAG, "markLoadResult: create loadResultList, (key -> " + format + "_" + placementId + ", requestId: " + requestId + ")");
            }
            // Uses create-then-putIfAbsent. If another thread installed a set for the same key
            // between the get and here, that set is used and this one is discarded, so the id is
            // never added to a set that loses the race.
            loadResultList = Collections.synchronizedSet(new HashSet<String>(2));
            Set<String> existingList = loadResultMap.putIfAbsent(format + "_" + placementId, loadResultList);
            if (existingList != null) {
                loadResultList = existingList;
            }
        } else {
            if (debug) {
                Log.e(TAG, "markLoadResult: loadResultList != null, (key -> " + format + "_" + placementId + ", requestId: " + requestId + ")");
            }
        }
        // Marking the same id again has no effect, because the set keeps one copy.
        loadResultList.add(requestId);
    }

    static void clearLoadResult(String format, String placementId) {
        if (debug) {
            Log.e(TAG, "clearLoadResult: (key -> " + format + "_" + placementId + ")\n" + new JSONObject(loadResultMap).toString());
        }
        // Removes every request id for this format and placement together. A later hasLoadResult
        // for any of them returns false until that id is marked again.
        loadResultMap.remove(format + "_" + placementId);
        if (debug) {
            Log.e(TAG, "clearLoadResult: (key -> " + format + "_" + placementId + "), after clear: " + new JSONObject(loadResultMap).toString());
        }
    }

    /**
     * Returns null unless both an event id and a revenue are found. Revenue -1 serves as the
     * not-found marker, both during the search and for missing "revenue" values.
     */
    static EcpmFloorInfo findWaterfallInfo(String bidPlacementId, Object adEntity) {
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        // A depth of 3 lets the search reach the ad object plus up to three levels of nested
        // objects.
        collectJsonObjects(adEntity, jsonObjects, 3);
        if (jsonObjects.size() == 0) {
            if (debug) {
                Log.e(TAG, "getWaterfallLayerInfo: find nothing");
            }
            return null;
        }
        String requestId = null;
        double revenue = -1;
        for (JSONObject jsonObject : jsonObjects) {
            if (requestId != null && revenue != -1) {
                break;
            }
            // The first object carrying a non-empty event_id supplies the request id. The continue
            // then skips that same object, so its own revenue is never examined.
            if (requestId == null) {
                String requestIdTemp = jsonObject.optString("event_id");
                if (!TextUtils.isEmpty(requestIdTemp)) {
                    requestId = requestIdTemp;
                    if (debug) {
                        Log.e(TAG, "getWaterfallLayerInfo: find requestId -> " + requestId);
                    }
                    continue;
                }
            }
            if (revenue != -1) {
                continue;
            }

            JSONObject adValues = jsonObject.optJSONObject("ad_values");
            if (adValues == null) {
                continue;
            }
            String networkPlacement = adValues.optString("network_placement");
            // This is a substring test: bid placement "123" matches network_placement "123_456".
            if (TextUtils.isEmpty(networkPlacement) || !networkPlacement.contains(bidPlacementId)) {
                continue;
            }

            JSONObject revenueParameters = jsonObject.optJSONObject("revenue_parameters");
            if (revenueParameters == null) {
                continue;
            }
            // A missing or non-numeric revenue yields -1, and the scan moves on to the next
            // object.
            double revenueTemp = revenueParameters.optDouble("revenue", -1);
            if (revenueTemp != -1) {
                revenue = revenueTemp;
                if (debug) {
                    Log.e(TAG, "getWaterfallLayerInfo: find price -> " + revenue);
                }
            }
        }
        if (requestId != null && revenue != -1) {
            return new EcpmFloorInfo(requestId, revenue);
        } else {
            return null;
        }
    }

    private static void collectJsonObjects(Object object, List<JSONObject> jsonObjectList, int loopCount) {
        try {
            // An instance of plain Object has no fields to read, so recursion stops there as well
            // as on null.
            if (object == null || object.getClass().getName().equals(Object.class.getName())) {
                return;
            }
            List<Field> fields = new ArrayList<>();
            collectDeclaredFields(object.getClass(), fields);
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object result = field.get(object);
                    // The contains check means a JSONObject reachable through two fields is
                    // collected only once.
                    if (result instanceof JSONObject && !jsonObjectList.contains(result)) {
                        if (debug) {
                            Log.e(TAG, "findJSONObject: " + result);
                        }
                        jsonObjectList.add((JSONObject) result);
                    } else if (result != null && loopCount >= 1) {
                        //只继续深入 com.applovin 包下的对象，最多 loopCount 层
                        if (result.getClass().getName().startsWith("com.applovin")) {
                            // Each level of nesting lowers the count by one. Starting at 3, nested
                            // objects are visited with 2, 1 and 0, and at 0 no further descent
                            // happens.
                            collectJsonObjects(result, jsonObjectList, loopCount - 1);
                        }
                    }
                } catch (Throwable th) {
                    // A field that cannot be read is skipped, and the loop goes on to the
                    // remaining fields.
                    if (debug) {
                        th.printStackTrace();
                    }
                }
            }
        } catch (Throwable th) {
            if (debug) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Collects the declared fields of the class and of each superclass, up to but not including
     * Object. Subclass fields come first, so collectJsonObjects reads them before inherited ones.
     */
    private static void collectDeclaredFields(Class targetClass, List<Field> fields) {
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
            collectDeclaredFields(targetClass.getSuperclass(), fields);
        } catch (Throwable th) {
        }
    }

    static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which truncates to 28.
        return (int) (dp * density + 0.5f);
    }
}
