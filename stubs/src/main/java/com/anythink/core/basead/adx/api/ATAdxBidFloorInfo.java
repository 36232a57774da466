package com.anythink.core.basead.adx.api;

import org.json.JSONArray;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdxBidFloorInfo {
    private final double bidFloor;
    private final JSONArray bidFloorArray;

    public ATAdxBidFloorInfo(double bidFloor, JSONArray bidFloorArray) {
        this.bidFloor = bidFloor;
        this.bidFloorArray = bidFloorArray;
    }

    public double getBidFloor() {
        return bidFloor;
    }

    public JSONArray getBidFloorArray() {
        return bidFloorArray;
    }
}
