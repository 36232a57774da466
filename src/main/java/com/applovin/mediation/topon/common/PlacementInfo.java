/*
 * Describes an ad placement by mediation platform, id and format, and turns it into request JSON.
 * toJson maps the enums to fixed integer codes and leaves a field out when a value has no code.
 * buildBidFloorArray turns bid-floor items into a JSON list, either filtering them or adding
 * network details depending on the source.
 */
package com.applovin.mediation.topon.common;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementInfo {

    private Platform platform;

    private String placementId;

    private AdFormat format;

    public PlacementInfo(Platform platform, String placementId, AdFormat format) {
        this.platform = platform;
        this.placementId = placementId;
        this.format = format;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdFormat getFormat() {
        return format;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            int converPlatform = -1;
            // A null platform throws at this switch, and the catch below then returns an empty
            // object. UNKNOWN and UNITY have no case, so m_platform is omitted for them; ADMOB,
            // for example, becomes 4.
            switch (getPlatform()) {
                case OWN:
                    converPlatform = 1;
                    break;
                case MAX:
                    converPlatform = 2;
                    break;
                case ISONSOURCE:
                    converPlatform = 3;
                    break;
                case ADMOB:
                    converPlatform = 4;
                    break;
                case GROMORE:
                    converPlatform = 6;
                    break;
            }
            if (converPlatform != -1) {
                object.put("m_platform", converPlatform);
            }
            object.put("m_pl", getPlacementId());
            int converFormat = -1;
            // Every AdFormat value has a code, from NATIVE as 0 to SPLASH as 4. A null format
            // throws here, leaving only m_platform and m_pl.
            switch (getFormat()) {
                case NATIVE:
                    converFormat = 0;
                    break;
                case REWARD_VIDEO:
                    converFormat = 1;
                    break;
                case BANNER:
                    converFormat = 2;
                    break;
                case INTERSTITIAL:
                    converFormat = 3;
                    break;
                case SPLASH:
                    converFormat = 4;
                    break;
            }
            if (converFormat != -1) {
                object.put("topon_ad_format", converFormat);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return object;
    }

    /**
     * Case-insensitive substring match: "TopOn_Custom" counts, and null does not.
     */
    public static boolean isToponNetwork(String network) {
        return network != null && network.toLowerCase().contains("topon");
    }

    /**
     * Returns null for a null list and skips null items. With fromOwnSource, only topon-network
     * items are kept, each with just pl_id and bid_floor. Otherwise every item is kept and also
     * gets nw_name and a bid_type in which 1 stays 1 and any other value becomes 2.
     */
    public static JSONArray buildBidFloorArray(boolean fromOwnSource, List<BidFloorItem> bidFloorMap) {
        if (bidFloorMap != null) {
            JSONArray data = new JSONArray();
            for (BidFloorItem pair : bidFloorMap) {
                if (pair == null) {
                    continue;
                }
                JSONObject bidFloorObj = new JSONObject();
                try {
                    String network = pair.getNetworkName();
                    if (fromOwnSource) {
                        if (isToponNetwork(network)) {
                            bidFloorObj.put("pl_id", pair.getPlacementId());
                            // The floor is written as text, so 0.5 becomes "0.5".
                            bidFloorObj.put("bid_floor", String.valueOf(pair.getBidFloor()));
                            data.put(bidFloorObj);
                        }
                    } else {
                        bidFloorObj.put("pl_id", pair.getPlacementId());
                        bidFloorObj.put("bid_floor", String.valueOf(pair.getBidFloor()));
                        bidFloorObj.put("nw_name", network);
                        if (pair.getBidType() == 1) {
                            bidFloorObj.put("bid_type", 1);
                        } else {
                            bidFloorObj.put("bid_type", 2);
                        }
                        data.put(bidFloorObj);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
            return data;
        }
        return null;
    }

    public static class BidFloorItem {
        public BidFloorItem(String networkName, String placementId, int bidType, double bidFloor) {
            this.networkName = networkName;
            this.placementId = placementId;
            this.bidType = bidType;
            this.bidFloor = bidFloor;
        }

        public double getBidFloor() {
            return bidFloor;
        }

        public int getBidType() {
            return bidType;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getPlacementId() {
            return placementId;
        }

        public String networkName;
        public String placementId;
        public int bidType;
        public double bidFloor;
    }

    /**
     * toJson uses its own switch, so the codes do not depend on declaration order.
     */
    public enum Platform {
        UNKNOWN,
        OWN,
        MAX,
        ISONSOURCE,
        UNITY,
        ADMOB,
        GROMORE
    }
    public enum AdFormat {
        NATIVE,
        REWARD_VIDEO,
        BANNER,
        INTERSTITIAL,
        SPLASH
    }
}
