/*
 * Caches adapter configs per ad format, in memory and in LocalStore, and merges concurrent fetches
 * for the same format. checkToRequest answers from memory when an unexpired config exists.
 * Otherwise the first caller starts requestAdapterConfig, and later callers queue in
 * waitingCallbacks until notifyWaitingCallbacks releases them. Each fetch races a five-second
 * timeout on the handler thread against the API listener. A shared one-element flag lets only the
 * first of success, failure or timeout deliver, and failure or timeout hands out the default
 * config parsed from null.
 */
package com.applovin.mediation.topon.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.anythink.core.basead.adx.api.ATAdxAPI;
import com.anythink.core.basead.adx.api.ATAdxAdapterConfig;
import com.anythink.core.basead.adx.api.ATAdxAdapterConfigListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdxConfigCache {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AdxConfigCache instance;
    /**
     * Package-visible because FallbackTask writes the timeout default here. It can hold default
     * configs, which getConfigInMemory serves until they expire.
     */
    Map<String, ATAdxAdapterConfig> configs = new ConcurrentHashMap<>();
    private HandlerThread handlerThread;
    private Handler handler;
    private final int timeoutMs = 1000 * 5;
    private Map<String, JSONArray> jsonArrays = new ConcurrentHashMap<>();
    /**
     * Formats with a fetch in flight. This list is also the monitor for every pending/waiting
     * update.
     */
    private List<String> pendingRequests = Collections.synchronizedList(new ArrayList<String>());
    private Map<String, List<AdapterConfigCallback>> waitingCallbacks = new ConcurrentHashMap<>();

    /**
     * The handler thread only runs timeout tasks. Stored configs are read from LocalStore on the
     * caller's thread during the first getInstance.
     */
    private AdxConfigCache(Context context) {
        handlerThread = new HandlerThread("adx_adapter_config");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        loadFromLocal(context);
    }

    public JSONArray getJsonArray(String key) {
        JSONArray jsonArray = jsonArrays.get(key);
        return jsonArray;
    }

    /**
     * Restores only entries that parse and are neither expired nor default. A bad entry is skipped
     * without affecting the others.
     */
    void loadFromLocal(Context context) {
        try {
            Map<String, ?> format2ConfigMaps = LocalStore.getAll(context, CacheKeys.ADX_ADAPTER_CONFIG_KEY);
            if (format2ConfigMaps != null) {
                for (Map.Entry<String, ?> entry : format2ConfigMaps.entrySet()) {
                    String format = entry.getKey();
                    Object configStr = entry.getValue();
                    if (configStr instanceof String) {
                        AdxLog.debug("read adapter config, format: " + format + ", " + configStr);

                        try {
                            JSONObject configObj = new JSONObject((String) configStr);
                            ATAdxAdapterConfig atAdxAdapterConfig = ATAdxAdapterConfig.parse(configObj);
                            if (atAdxAdapterConfig != null && !atAdxAdapterConfig.isExpired() && !atAdxAdapterConfig.isDefault()) {
                                AdxLog.debug("parse adapter config to record in memory, format: " + format + ", " + atAdxAdapterConfig);
                                configs.put(format, atAdxAdapterConfig);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only the first call's context is used; later calls ignore their argument.
     */
    public static AdxConfigCache getInstance(final Context context) {
        if (instance == null) {
            synchronized (AdxConfigCache.class) {
                if (instance == null) {
                    instance = new AdxConfigCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Expired entries are ignored but not removed; the next fetch for the format overwrites them.
     */
    ATAdxAdapterConfig getConfigInMemory(String format) {
        ATAdxAdapterConfig adapterConfig = configs.get(format);
        AdxLog.info(format, "getAdapterConfig, adapterConfig in memory: " + adapterConfig);
        boolean noConfig = adapterConfig == null;
        if (noConfig) {
            AdxLog.warn(format, "getAdapterConfig, adapterConfig = null");
            return null;
        } else {
            boolean isExpire = adapterConfig.isExpired();
            if (!isExpire) {
                return adapterConfig;
            } else {
                AdxLog.warn(format, "getAdapterConfig, adapterConfig  isExpired = true");
            }
        }
        return null;
    }

    /**
     * A memory hit calls back at once with isRealRequest false. Queuing and draining both happen
     * under pendingRequests, so a callback cannot be added to a list that its request has already
     * drained.
     */
    void checkToRequest(Context context, String logTag, String placementId, String format, AdapterConfigCallback adapterConfigCallback) {
        ATAdxAdapterConfig atAdxAdapterConfig = getConfigInMemory(format);
        boolean hasConfig = atAdxAdapterConfig != null;
        if (hasConfig) {
            AdxLog.info(logTag, "checkToRequestAdapterConfig, use adapter config in memory");
            adapterConfigCallback.onConfigResult(false, atAdxAdapterConfig);
        } else {
            boolean isRequesting = false;
            synchronized (pendingRequests) {
                isRequesting = pendingRequests.contains(format);
                if (isRequesting) {
                    AdxLog.info(logTag, "checkToRequestAdapterConfig, waiting request adapter config");
                    List<AdapterConfigCallback> waitingList = waitingCallbacks.get(format);
                    if (waitingList == null) {
                        waitingList = Collections.synchronizedList(new ArrayList<AdapterConfigCallback>());
                    }
                    if (adapterConfigCallback != null) {
                        waitingList.add(adapterConfigCallback);
                    }
                    waitingCallbacks.put(format, waitingList);
                } else {
                    AdxLog.info(logTag, "checkToRequestAdapterConfig, start request adapter config");
                    pendingRequests.add(format);
                    // Started while holding the lock. If the listener fires on this same thread,
                    // notifyWaitingCallbacks re-enters it, since Java monitors are reentrant.
                    requestAdapterConfig(context, logTag, placementId, format, adapterConfigCallback);
                }
            }
        }
    }

    /**
     * Unlike getConfigInMemory, this returns the entry even when it has expired.
     */
    public ATAdxAdapterConfig getCachedConfig(String format) {
        return configs.get(format);
    }

    void requestAdapterConfig(final Context context, final String logTag, final String placementId, final String format, final AdapterConfigCallback adapterConfigCallback) {
        Map<String, Object> requestParams = new HashMap<>();
        WfInfoFactory wfInfoFactory = WfInfoFactory.create(format, logTag);
        WaterfallInfo wfInfo = wfInfoFactory.buildWfInfo();
        // The request carries a freshly built WaterfallInfo for this format under "key_a_wf_info".
        requestParams.put("key_a_wf_info", wfInfo);

        // shared by the timeout task and the listener so that only the first result is delivered
        final boolean[] hasResponded = new boolean[]{false};

        Runnable timeoutTask = new TimeoutTask(this, hasResponded, logTag, format, adapterConfigCallback);

        handler.postDelayed(timeoutTask, timeoutMs);

        ATAdxAPI.getAdxAdapterConfig(context, placementId, requestParams, new ATAdxAdapterConfigListener() {
            @Override
            public void onLoadSuccess(ATAdxAdapterConfig config) {
                // A success always saves the config to LocalStore and memory, even if the timeout
                // already delivered the default. Later lookups then get the real config, while
                // callbacks fire only when this result came first.
                boolean prevResponded = hasResponded[0];
                hasResponded[0] = true;
                handler.removeCallbacks(timeoutTask);
                JSONObject configObj = config.getOriginJSONObject();
                AdxLog.info(logTag, "requestAdapterConfig forma: " + format + ", onLoadSuccess: " + configObj);
                String configStr = configObj.toString();
                AdxLog.info(logTag, "requestAdapterConfig, save to local: " + configStr);
                LocalStore.putString(context, CacheKeys.ADX_ADAPTER_CONFIG_KEY, format, configStr);
                configs.put(format, config);
                if (!prevResponded) {
                    if (adapterConfigCallback != null) {
                        adapterConfigCallback.onConfigResult(true, config);
                    }
                    notifyWaitingCallbacks(format, config);
                }
            }

            @Override
            public void onLoadFailed(String s) {
                // A failure after any earlier result is ignored, and nothing is stored.
                if (hasResponded[0]) {
                    return;
                }
                //回调默认的适配策略
                hasResponded[0] = true;
                handler.removeCallbacks(timeoutTask);
                ATAdxAdapterConfig atAdxAdapterConfig = ATAdxAdapterConfig.parse((JSONObject) null);
                AdxLog.warn(logTag, "requestAdapterConfig, onLoadFailed: " + s + ", use default config: " + atAdxAdapterConfig);
                // The default is kept only in memory; loadFromLocal rejects defaults anyway, so
                // nothing would survive a restart.
                configs.put(format, atAdxAdapterConfig);
                if (adapterConfigCallback != null) {
                    adapterConfigCallback.onConfigResult(true, atAdxAdapterConfig);
                }
                notifyWaitingCallbacks(format, atAdxAdapterConfig);
            }
        });
    }

    /**
     * Removing the format first lets the next checkToRequest start a fresh fetch. Each waiter gets
     * isRealRequest true and is removed from the list as it is called, all while holding the
     * pendingRequests lock.
     */
    final void notifyWaitingCallbacks(String format, ATAdxAdapterConfig config) {
        synchronized (pendingRequests) {
            pendingRequests.remove(format);
            List<AdapterConfigCallback> waitingList = waitingCallbacks.get(format);
            if (waitingList != null && waitingList.size() > 0) {
                for (Iterator<AdapterConfigCallback> iterator = waitingList.iterator(); iterator.hasNext(); ) {
                    AdapterConfigCallback next = iterator.next();
                    if (next != null) {
                        next.onConfigResult(true, config);
                    }
                    iterator.remove();
                }
            }
        }
    }


    /**
     * isRealRequest is false only for memory hits in checkToRequest. Fetched, failure-default and
     * timeout-default results all pass true.
     */
    interface AdapterConfigCallback {
        void onConfigResult(boolean isRealRequest, ATAdxAdapterConfig config);
    }
}
