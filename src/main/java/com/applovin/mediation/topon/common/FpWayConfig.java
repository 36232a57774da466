/*
 * Reads get_fp_way from the raw JSON of a live, non-default adapter config. It returns
 * defaultFpWay when the config is null, default or expired, has no JSON, or the key is missing or
 * not an int.
 */
package com.applovin.mediation.topon.common;

import com.anythink.core.basead.adx.api.ATAdxAdapterConfig;

import org.json.JSONObject;

public class FpWayConfig {
    public static int getFpWay(ATAdxAdapterConfig config, int defaultFpWay) {
        if (config != null && !config.isDefault() && !config.isExpired()) {
            JSONObject originJSONObject = config.getOriginJSONObject();
            if (originJSONObject != null) {
                return originJSONObject.optInt("get_fp_way", defaultFpWay);
            }
        }
        return defaultFpWay;
    }
}
