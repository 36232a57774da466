package com.anythink.core.api;

import android.content.Context;

import com.anythink.core.basead.adx.api.AdxServer;

import java.util.Map;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATSDK {
    public static void init(Context context, String appId, String appKey) {
        AdxServer.appId = appId;
        AdxServer.appKey = appKey;
    }

    public static void initCustomMap(Map<String, Object> customMap) {
        // the stand-in reports nothing to TopOn: the map is not kept
    }

    public static void setNetworkLogDebug(boolean debug) {
        // the stand-in has no network log
    }

    public static void setGDPRUploadDataLevel(Context context, int level) {
        AdxServer.gdprLevel = level;
    }

    public static String getSDKVersionName() {
        return "topon-stand-in-1.0";
    }
}
