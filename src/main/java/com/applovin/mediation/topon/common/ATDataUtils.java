/*
 * Turns ad lifecycle events into flat analytics records and publishes each one as JSON in an
 * in-process local broadcast. The public track methods build a private LogRecord and fill its
 * numbered msg slots. They then pass it to sendLogBroadcast, which serializes it on the current
 * thread and sends the Intent from AdxLoadManager's executor. Detection needs a DetectionProvider
 * from AdxLoadManager, and checkToStartDetectMaxAd limits it per ad unit through detectRecords,
 * guarded by lock. Most work runs on the shared cached thread pool rather than the caller's
 * thread.
 */
package com.applovin.mediation.topon.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.applovin.mediation.MaxAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ATDataUtils {
    static final boolean DEBUG = false;
    static final String TAG = ATDataUtils.class.getSimpleName();
    /**
     * These reason codes go into msg7 of load-result records; trackMaxAdLoadFailByDetect always
     * passes the detect-failure code.
     */
    public static final String LOAD_FAIL_REASON_DETECT_FAIL = "1";
    public static final String LOAD_FAIL_REASON_LOAD_FAIL = "2";
    public static final String LOAD_FAIL_REASON_PRICE_NOT_MATCH = "3";
    private static final String KEY_LOG_AGENT_DATA = "anythink_log_agent_data";
    private static final String ACTION_LOG_AGENT = "anythink_log_agent";
    /**
     * Keyed by ad unit id; holds when detection last ran for that unit and how many times it has
     * run. It is read and replaced only inside the lock block.
     */
    private static Map<String, DetectRecord> detectRecords = new ConcurrentHashMap<>();
    /**
     * A cached pool reuses idle threads or creates new ones, so submitted tasks may run
     * concurrently and in any order relative to each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * These TYPE codes are written to msg1 of event records to mark which lifecycle step produced
     * the record.
     */
    public static final String TYPE_ERROR_WHEN_DETECT = "1";
    public static final String TYPE_CALLBACK_REAL_LOADED_TO_MAX = "2";
    public static final String TYPE_CALLBACK_LOAD_FAILED_TO_MAX_WHEN_ERROR = "8";
    public static final String TYPE_CALLBACK_LOADED_TO_MAX_WHEN_ERROR = "7";
    public static final String TYPE_CALLBACK_IMPRESSION_TO_MAX = "5";
    public static final String TYPE_MAX_CALL_SHOW = "4";
    public static final String TYPE_MAX_CALL_SHOW_BUT_ERROR_PRICE = "9";
    public static final String TYPE_MAX_CALLBACK_LOADED_TO_DEVELOPER = "3";
    public static final String TYPE_MAX_CALLBACK_IMPRESSION_TO_DEVELOPER = "6";
    /**
     * Serializes the whole read-detect-store sequence. The concurrent map alone would not stop two
     * tasks from both seeing an expired record and both running detection for the same unit.
     */
    private static Object lock = new Object();

    /**
     * Runs detection on the executor at most once per ad unit per five-minute window (see
     * DetectRecord.isExpired) and reports it as a type "10" event. The logged count is the number
     * of earlier detections for that unit. For example, the first run logs 0 and stores 1, and a
     * run after expiry logs 1 and stores 2.
     */
    public static void checkToStartDetectMaxAd(final Context context, final String adUnitId, final String pl, final String extraKey,
                                               final Object ad, final Map<String, Object> extras) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    DetectionProvider detectionProvider = AdxLoadManager.getInstance().getDetectionProvider();
                    // Returning here stores no record, so a later call made once a provider exists
                    // still detects.
                    if (detectionProvider == null) {
                        return;
                    }

                    // detect at most once per ad unit until the previous record expires
                    DetectRecord detectRecord = detectRecords.get(adUnitId);
                    if (detectRecord != null && !detectRecord.isExpired()) {
                        return;
                    }
                    int count = 0;
                    WaterfallInfo detectionInfo = detectionProvider.detect(adUnitId, pl, ad, extras);
                    if (detectRecord != null) {
                        count = detectRecord.getCount();
                    }
                    // Uses the synchronous overload because this code already runs on the
                    // executor. With no ad info, msg8 and msg9 stay unset and msg12 becomes "-1".
                    ATDataUtils.trackEvent(context, "10", pl, adUnitId, extraKey, detectionInfo, null, -1, count);

                    // The record is stored after the event is sent, so the five-minute window
                    // starts when this detection finishes.
                    detectRecords.put(adUnitId, new DetectRecord(++count));
                }
            }
        });
    }

    /**
     * Builds and broadcasts on the calling thread and logs the caller's count in msg14.
     */
    public static void trackEvent(Context context, String type, String pl, String adUnitId, String extraKey, WaterfallInfo detectionInfo, ATAdInfo atAdInfo, int currentLayer, int count) {
        sendEvent(context, type, pl, adUnitId, extraKey, detectionInfo, atAdInfo, null, currentLayer, false, count);
    }

    /**
     * A failure with a known price: msg2 becomes "1" and msg3 carries instancePrice.
     */
    public static void trackMaxAdLoadFail(Context context, String format, String adUnitId, String extraKey, String pl, double instancePrice, int currentLayer, double bidFloor, String loadFailReason) {
        ATDataUtils.trackMaxAdLoadResult(context, false, format, adUnitId, extraKey, pl, true, instancePrice, currentLayer, bidFloor, loadFailReason);
    }

    /**
     * A failure decided by detection: no price, so msg3 stays unset, msg6 is "0.0" and msg7 is
     * LOAD_FAIL_REASON_DETECT_FAIL.
     */
    public static void trackMaxAdLoadFailByDetect(Context context, String format, String adUnitId, String extraKey, String pl, int currentLayer) {
        ATDataUtils.trackMaxAdLoadResult(context, false, format, adUnitId, extraKey, pl, false, 0, currentLayer, 0, LOAD_FAIL_REASON_DETECT_FAIL);
    }

    /**
     * Builds a load-result record on the executor. Booleans are encoded as "1" for true and "2"
     * for false, and doubles go through String.valueOf, so a bid floor of 0.5 becomes "0.5".
     */
    public static void trackMaxAdLoadResult(final Context context, final boolean success, final String format, final String adUnitId, final String extraKey, final String pl, final boolean hasPrice, final double price, final int currentLayer, final double bidFloor, final String loadFailReason) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                LogRecord logRecord = new LogRecord();
                logRecord.key = "1004727";
                logRecord.unitId = pl;
                logRecord.msg = adUnitId;
                logRecord.msg1 = extraKey;
                logRecord.msg2 = hasPrice ? "1" : "2";
                if (hasPrice) {
                    logRecord.msg3 = String.valueOf(price);
                }
                logRecord.msg4 = String.valueOf(currentLayer);
                logRecord.msg5 = success ? "1" : "2";
                logRecord.msg6 = String.valueOf(bidFloor);
                logRecord.msg7 = loadFailReason;
                logRecord.msg8 = format;
                // Combines the record's identity hash with the current milliseconds, as
                // "<hash>_<millis>", giving each record its own id.
                logRecord.msg9 = logRecord.hashCode() + "_" + System.currentTimeMillis();
                sendLogBroadcast(context, logRecord);
            }
        };
        executor.submit(task);
    }

    /**
     * Reports only when trackMaxCallback accepts the ad, meaning its network name contains
     * "topon".
     */
    public static void trackMaxCallbackDisplayToDeveloper(Context context, MaxAd maxAd) {
        Log.i(TAG, "trackMaxCallbackDisplayToDeveloper: maxAd=" + maxAd);
        ATDataUtils.trackMaxCallback(context, TYPE_MAX_CALLBACK_IMPRESSION_TO_DEVELOPER, maxAd);
    }

    public static void trackMaxCallbackLoadedToDeveloper(Context context, MaxAd maxAd) {
        Log.i(TAG, "trackMaxCallbackLoadedToDeveloper: maxAd=" + maxAd);

        ATDataUtils.trackMaxCallback(context, TYPE_MAX_CALLBACK_LOADED_TO_DEVELOPER, maxAd);
    }

    /**
     * Shared builder for event records. It sets the type in msg1, extraKey in msg2, detection
     * fields through fillDetectInfo, and the ad's eCPM and show id in msg8/msg9 when adInfo is
     * given. It adds the layer in msg12, the send time in msg13 and the count in msg14.
     */
    private static void sendEvent(final Context context, final String type, final String pl, final String adUnitId, final String extraKey, final WaterfallInfo detectionInfo,
                                  final ATAdInfo adInfo, final MaxAd maxAd, final int currentLayer, boolean async, final int count) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                LogRecord logRecord = new LogRecord();
                logRecord.key = "1004726";
                logRecord.unitId = pl;
                logRecord.msg = adUnitId;
                logRecord.msg1 = type;
                logRecord.msg2 = extraKey;
                fillDetectInfo(logRecord, detectionInfo, maxAd);
                if (adInfo != null) {
                    logRecord.msg8 = String.valueOf(adInfo.getEcpm());
                    logRecord.msg9 = adInfo.getShowId();
                }
                logRecord.msg12 = String.valueOf(currentLayer);
                logRecord.msg13 = String.valueOf(System.currentTimeMillis());
                logRecord.msg14 = String.valueOf(count);
                sendLogBroadcast(context, logRecord);
            }
        };
        // Only the eight-argument trackEvent passes async true. The other callers run
        // synchronously, either on the executor already or on the caller's thread.
        if (async) {
            executor.submit(task);
        } else {
            task.run();
        }
    }

    /**
     * Asynchronous overload whose records always carry count 0.
     */
    public static void trackEvent(final Context context, final String type, final String pl, final String adUnitId, final String extraKey, final WaterfallInfo detectionInfo,
                                  final ATAdInfo adInfo, final int currentLayer) {
        sendEvent(context, type, pl, adUnitId, extraKey, detectionInfo, adInfo, null, currentLayer, true, 0);
    }

    /**
     * Null context, null ad, an empty network name or a network name not containing "topon"
     * (case-insensitive) are all dropped before any thread work.
     */
    private static void trackMaxCallback(final Context context, final String type, final MaxAd maxAd) {
        if (context == null || maxAd == null) {
            return;
        }
        String netWorkName = maxAd.getNetworkName();
        if (TextUtils.isEmpty(netWorkName)) {
            return;
        }
        boolean notTopon = !netWorkName.toLowerCase().contains("topon");

        if (notTopon) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                DetectionProvider detectionProvider = AdxLoadManager.getInstance().getDetectionProvider();
                if (detectionProvider == null) {
                    return;
                }
                String networkPlacementId = maxAd.getNetworkPlacement();
                // The placement id is the text before the first underscore, so "abc_123" gives
                // "abc". A name without an underscore is used whole. The full string is still
                // logged as extraKey.
                String pl = networkPlacementId.split("_")[0];
                // Unlike checkToStartDetectMaxAd, this detects on every accepted callback with no
                // throttle. Passing maxAd lets fillDetectInfo also record revenue.
                WaterfallInfo detectionInfo = detectionProvider.detect(maxAd.getAdUnitId(), pl, maxAd, null);
                sendEvent(context, type, pl, maxAd.getAdUnitId(), networkPlacementId, detectionInfo, null, maxAd, -1, false, 0);
            }
        });
    }

    /**
     * Copies the detection result into msg3–msg7 and msg10, with level and price only when a
     * current layer exists. A null result gets a fixed msg10 so the record explains its blank
     * fields.
     */
    private static void fillDetectInfo(LogRecord logRecord, WaterfallInfo detectionInfo, MaxAd maxAd) {
        if (detectionInfo != null) {
            LayerInfo layer = detectionInfo.getCurrentLayer();
            if (layer != null) {
                logRecord.msg3 = String.valueOf(layer.level);
                logRecord.msg7 = String.valueOf(layer.getPrice());
            }
            logRecord.msg4 = detectionInfo.getRequestId();
            logRecord.msg5 = detectionInfo.getExtraInfo();
            logRecord.msg6 = detectionInfo.getExtraTag();
            logRecord.msg10 = detectionInfo.getMessage();
        } else {
            logRecord.msg10 = "detection info = null";
        }

        if (maxAd != null) {
            double revenue = maxAd.getRevenue();
            // Revenue is scaled by 1000, so 0.5 is logged as "500.0".
            logRecord.msg11 = String.valueOf(revenue * 1000);
        }
    }

    /**
     * The JSON text is built before the hand-off, so the sent data is fixed at this point.
     * Receivers match ACTION_LOG_AGENT and read the JSON from KEY_LOG_AGENT_DATA.
     */
    private static void sendLogBroadcast(final Context context, LogRecord logRecord) {
        final String json = logRecord.toJson().toString();
        AdxLoadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(ACTION_LOG_AGENT);
                intent.putExtra(KEY_LOG_AGENT_DATA, json);
                // This standard Android flag asks the system to log how the intent is resolved.
                intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
                LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /**
     * A generic record whose msg slot meanings depend on key ("1004726" for events, "1004727" for
     * load results).
     */
    private static class LogRecord {
        public String key;
        public String unitId;
        public String msg;
        public String msg1;
        public String msg2;
        public String msg3;
        public String msg4;
        public String msg5;
        public String msg6;
        public String msg7;
        public String msg8;
        public String msg9;
        public String msg10;
        public String msg11;
        public String msg12;
        public String msg13;
        public String msg14;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no mapping, so unset slots are left out of
            // the JSON. Any exception keeps the fields written so far.
            try {
                json.put("key", key);
                json.put("unitid", unitId);
                json.put("msg", msg);
                json.put("msg1", msg1);
                json.put("msg2", msg2);
                json.put("msg3", msg3);
                json.put("msg4", msg4);
                json.put("msg5", msg5);
                json.put("msg6", msg6);
                json.put("msg7", msg7);
                json.put("msg8", msg8);
                json.put("msg9", msg9);
                json.put("msg10", msg10);
                json.put("msg11", msg11);
                json.put("msg12", msg12);
                json.put("msg13", msg13);
                json.put("msg14", msg14);
            } catch (Throwable t) {
            }
            return json;
        }
    }

}
