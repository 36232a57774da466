/*
 * Answers each getter from one JSON object sent by the in-process ad server, so an absent key
 * reads as an empty string, zero or an empty list rather than null.
 */
package com.anythink.nativead.api;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK.
 * The material that the ad server stand-in sends: each getter reads the key of its name (getTitle: "title").
 * It carries no views or bitmaps: those are null.
 */
public class ATNativeMaterial {
    private final JSONObject json;

    public ATNativeMaterial(JSONObject json) {
        this.json = json;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescriptionText() {
        return json.optString("descriptionText");
    }

    public String getCallToActionText() {
        return json.optString("callToActionText");
    }

    public String getIconImageUrl() {
        return json.optString("iconImageUrl");
    }

    public String getMainImageUrl() {
        return json.optString("mainImageUrl");
    }

    public String getAdType() {
        return json.optString("adType");
    }

    public String getAdvertiserName() {
        return json.optString("advertiserName");
    }

    public String getAdChoiceIconUrl() {
        return json.optString("adChoiceIconUrl");
    }

    public String getVideoUrl() {
        return json.optString("videoUrl");
    }

    public String getAdFrom() {
        return json.optString("adFrom");
    }

    public int getMainImageWidth() {
        return json.optInt("mainImageWidth");
    }

    public int getMainImageHeight() {
        return json.optInt("mainImageHeight");
    }

    public int getNativeType() {
        return json.optInt("nativeType");
    }

    public int getVideoWidth() {
        return json.optInt("videoWidth");
    }

    public int getVideoHeight() {
        return json.optInt("videoHeight");
    }

    public int getAppCommentNum() {
        return json.optInt("appCommentNum");
    }

    public int getNativeAdInteractionType() {
        return json.optInt("nativeAdInteractionType");
    }

    public int getNativeExpressWidth() {
        return json.optInt("nativeExpressWidth");
    }

    public int getNativeExpressHeight() {
        return json.optInt("nativeExpressHeight");
    }

    public double getVideoDuration() {
        return json.optDouble("videoDuration", 0);
    }

    public double getAppPrice() {
        return json.optDouble("appPrice", 0);
    }

    public double getStarRating() {
        return json.optDouble("starRating", 0);
    }

    public List<String> getImageUrlList() {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("imageUrlList");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public View getAdMediaView() {
        return null;
    }

    public View getAdIconView() {
        return null;
    }

    public View getAdLogoView() {
        return null;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public Object getNativeCustomVideo() {
        return null;
    }

    public Object getAdAppInfo() {
        return null;
    }

    public Object getNetworkInfoMap() {
        return null;
    }
}
