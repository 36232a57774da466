package com.anythink.core.basead.adx.api;

import org.json.JSONObject;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdxAdapterConfig {
    private final JSONObject origin;
    private final long expireAt;

    private ATAdxAdapterConfig(JSONObject origin) {
        this.origin = origin;
        // the server's config says until when it holds ("expire_at", epoch ms); the default one is not kept
        this.expireAt = origin == null ? 0 : origin.optLong("expire_at", Long.MAX_VALUE);
    }

    public static ATAdxAdapterConfig parse(JSONObject json) {
        return new ATAdxAdapterConfig(json);
    }

    public boolean isDefault() {
        return origin == null;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireAt;
    }

    public JSONObject getOriginJSONObject() {
        return origin;
    }

    @Override
    public String toString() {
        return "ATAdxAdapterConfig" + (origin == null ? "(default)" : origin.toString());
    }
}
