package com.anythink.core.basead.adx.api;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdxSetting {
    private static final ATAdxSetting instance = new ATAdxSetting();

    public static ATAdxSetting getInstance() {
        return instance;
    }

    public void openAdxNetworkMode(String placementId) {
        AdxServer.adxPlacements.add(placementId);
    }
}
