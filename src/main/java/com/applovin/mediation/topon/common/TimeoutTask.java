/*
 * The timeout side of AdxConfigCache's request race. If the shared responded flag is still false,
 * it sets the flag and runs the default-config fallback on a new thread, keeping callbacks off the
 * handler thread.
 */
package com.applovin.mediation.topon.common;

class TimeoutTask implements Runnable {

    final AdxConfigCache cache;
    final boolean[] responded;
    final String logTag;
    final String configKey;
    final AdxConfigCache.AdapterConfigCallback callback;

    TimeoutTask(AdxConfigCache cache, boolean[] responded, String logTag, String configKey, AdxConfigCache.AdapterConfigCallback callback) {
        this.cache = cache;
        this.responded = responded;
        this.logTag = logTag;
        this.configKey = configKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (responded[0]) {
            return;
        }
        responded[0] = true;
        new Thread(new FallbackTask(this)).start();
    }

}
