package com.anythink.core.basead.adx.api;

import android.content.Context;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATAdxAPI {
    public static void getAdxAdapterConfig(Context context, String placementId, Map<String, Object> params,
                                           ATAdxAdapterConfigListener listener) {
        AdxServer.requestConfig(placementId, params, listener);
    }
}
