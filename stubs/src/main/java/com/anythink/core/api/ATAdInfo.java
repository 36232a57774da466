package com.anythink.core.api;

import com.anythink.core.basead.adx.api.IATAdxHandler;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdInfo {
    private final double ecpm;
    private final String showId;
    private final IATAdxHandler adxHandler;

    public ATAdInfo(double ecpm, String showId, IATAdxHandler adxHandler) {
        this.ecpm = ecpm;
        this.showId = showId;
        this.adxHandler = adxHandler;
    }

    public double getEcpm() {
        return ecpm;
    }

    public double getPublisherRevenue() {
        return ecpm / 1000;
    }

    public String getShowId() {
        return showId;
    }

    public IATAdxHandler getAdxHandler() {
        return adxHandler;
    }
}
