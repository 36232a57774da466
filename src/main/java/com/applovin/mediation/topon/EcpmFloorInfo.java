/*
 * Holds a request id with the floor price set for it; both fields are final.
 */
package com.applovin.mediation.topon;

class EcpmFloorInfo {
    final String requestId;
    final double floorPrice;

    EcpmFloorInfo(String requestId, double floorPrice) {
        this.requestId = requestId;
        this.floorPrice = floorPrice;
    }
}
