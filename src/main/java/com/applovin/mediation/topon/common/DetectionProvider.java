/*
 * Contract for the pluggable waterfall detector that ATDataUtils gets from AdxLoadManager and
 * calls through detect.
 */
package com.applovin.mediation.topon.common;

import java.util.Map;

public interface DetectionProvider {
    String getTag();

    boolean isSupported(String networkName);

    void setEnabled(boolean enabled);

    WaterfallInfo detect(String adUnitId, String placementId, Object trigger, Map<String, Object> options);
}
