/*
 * Holds the outcome of a bid lookup, which is either a failure carrying only an error message or a
 * success carrying the bid floor item, its ATAdxBidFloorInfo, tracking extras and a rank.
 */
package com.applovin.mediation.topon.common;

import com.anythink.core.basead.adx.api.ATAdxBidFloorInfo;

import java.util.Map;

public class BidInfo {
    private final boolean success;
    private final String errorMessage;
    private final PlacementInfo.BidFloorItem bid;
    private final ATAdxBidFloorInfo bidFloorInfo;
    private final Map<String, Object> tkExtra;
    private final int rank;

    /**
     * A failure gets rank -1 and null bid, floor info and extras.
     */
    BidInfo(String errorMessage) {
        this(false, errorMessage, null, null, null, -1);
    }

    BidInfo(PlacementInfo.BidFloorItem bid, ATAdxBidFloorInfo bidFloorInfo, Map<String, Object> tkExtra, int rank) {
        this(true, null, bid, bidFloorInfo, tkExtra, rank);
    }

    /**
     * Only the two package constructors reach this one, so success is true exactly when no error
     * message is passed.
     */
    private BidInfo(boolean success, String errorMessage, PlacementInfo.BidFloorItem bid, ATAdxBidFloorInfo bidFloorInfo,
                    Map<String, Object> tkExtra, int rank) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.bid = bid;
        this.bidFloorInfo = bidFloorInfo;
        this.tkExtra = tkExtra;
        this.rank = rank;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Stricter than isSuccess: a success with a null bid or a floor of 0 or below is not valid,
     * e.g. a floor of 0.0 gives false.
     */
    public boolean isValid() {
        return success && bid != null && bid.getBidFloor() > 0;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PlacementInfo.BidFloorItem getBid() {
        return bid;
    }

    public ATAdxBidFloorInfo getBidFloorInfo() {
        return bidFloorInfo;
    }

    public Map<String, Object> getTkExtra() {
        return tkExtra;
    }

    public int getRank() {
        return rank;
    }
}
