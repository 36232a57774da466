/*
 * Single-method callback that receives a BidInfo result.
 */
package com.applovin.mediation.topon.common;

public interface ResultListener {
    void onResult(BidInfo bidInfo);
}
