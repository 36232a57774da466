/*
 * Delivers the default adapter config after a request times out. It stores the default in the
 * cache's memory, calls the original callback with isRealRequest true, then releases the queued
 * callbacks. It runs on a new thread started by TimeoutTask.
 */
package com.applovin.mediation.topon.common;

import com.anythink.core.basead.adx.api.ATAdxAdapterConfig;

import org.json.JSONObject;

class FallbackTask implements Runnable {

    final TimeoutTask timeoutTask;

    FallbackTask(TimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void run() {
        ATAdxAdapterConfig atAdxAdapterConfig = ATAdxAdapterConfig.parse((JSONObject) null);
        AdxLog.warn(timeoutTask.logTag, "requestAdapterConfig forma: " + timeoutTask.configKey + ",request timeout, use default config: " + atAdxAdapterConfig);
        timeoutTask.cache.configs.put(timeoutTask.configKey, atAdxAdapterConfig);
        if (timeoutTask.callback != null) {
            timeoutTask.callback.onConfigResult(true, atAdxAdapterConfig);
        }
        timeoutTask.cache.notifyWaitingCallbacks(timeoutTask.configKey, atAdxAdapterConfig);
    }

}
