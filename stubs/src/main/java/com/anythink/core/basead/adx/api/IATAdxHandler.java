package com.anythink.core.basead.adx.api;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public interface IATAdxHandler {
    void notifyLose(LOSS_REASON reason, double price, Map<String, Object> extra);

    enum LOSS_REASON {
        LOSS_TO_AUCTION_FLOOR
    }
}
