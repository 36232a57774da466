/*
 * Debug-only logging helpers for the TopOn adapter. Every method first checks the shared static
 * debug flag and writes to the Android log only when it is true, so with the default false each
 * call does nothing. Messages use the fixed "TopOn" tag, except where the caller passes its own
 * tag or, for info messages, where the tag names the calling thread.
 */
package com.applovin.mediation.topon;

import android.os.Looper;
import android.util.Log;

import com.anythink.nativead.api.ATNativeMaterial;

public class TopOnLog {

    private static final String TAG = "TopOn";
    /**
     * Public and non-final so the host app can turn this class's logging on or off at runtime.
     * Logging is off by default.
     */
    public static boolean debug = false;

    static void logErrorWithTag(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    static void logInfo(String msg) {
        if (debug) {
            // The tag is "TopOn_mainThread" when called on the main looper's thread and
            // "TopOn_subThread" on any other thread, including threads that have no looper.
            Log.i("TopOn_" + (Looper.getMainLooper() == Looper.myLooper() ? "mainThread" : "subThread"), msg);
        }
    }

    static void logError(String msg) {
        if (debug) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Writes a native ad's material to the log in three parts: its source type, its native type
     * and a dump of all its getters. When debug is off the method returns before the material is
     * touched, so no getter is called.
     */
    static void logNativeMaterial(ATNativeMaterial nativeMaterial) {
        if (!debug) {
            return;
        }
        // The ad type is compared as a string. "1" is logged as video together with its duration,
        // "2" as image, and any other value as unknown.
        switch (nativeMaterial.getAdType()) {
            case "1":
                Log.i(TAG, "Ad source type: Video, video duration: " + nativeMaterial.getVideoDuration());
                break;
            case "2":
                Log.i(TAG, "Ad source type: Image");
                break;
            default:
                Log.i(TAG, "Ad source type: Unknown");
        }

        // The native type is an int. Values other than 1 and 2 print nothing here, but the raw
        // value still appears in the dump below.
        switch (nativeMaterial.getNativeType()) {
            case 1:
                Log.i(TAG, "Native type: Feed");
                break;
            case 2:
                Log.i(TAG, "Native type: Patch");
                break;
        }

        // Built as one concatenated string so the whole dump lands in a single log entry instead
        // of one entry per getter.
        Log.i(TAG, "show native material:" +
                "\ngetTitle:" + nativeMaterial.getTitle() +
                "\ngetDescriptionText:" + nativeMaterial.getDescriptionText() +
                "\ngetNativeType:" + nativeMaterial.getNativeType() +
                "\ngetAdMediaView:" + nativeMaterial.getAdMediaView() +
                "\ngetAdIconView:" + nativeMaterial.getAdIconView() +
                "\ngetIconImageUrl:" + nativeMaterial.getIconImageUrl() +
                "\ngetMainImageUrl:" + nativeMaterial.getMainImageUrl() +
                "\ngetMainImageWidth:" + nativeMaterial.getMainImageWidth() +
                "\ngetMainImageHeight:" + nativeMaterial.getMainImageHeight() +
                "\ngetVideoWidth:" + nativeMaterial.getVideoWidth() +
                "\ngetVideoHeight:" + nativeMaterial.getVideoHeight() +
                "\ngetAppPrice:" + nativeMaterial.getAppPrice() +
                "\ngetAppCommentNum:" + nativeMaterial.getAppCommentNum() +
                "\ngetCallToActionText:" + nativeMaterial.getCallToActionText() +
                "\ngetStarRating:" + nativeMaterial.getStarRating() +
                "\ngetVideoUrl:" + nativeMaterial.getVideoUrl() +
                "\ngetAdChoiceIconUrl:" + nativeMaterial.getAdChoiceIconUrl() +
                "\ngetAdFrom:" + nativeMaterial.getAdFrom() +
                "\ngetImageUrlList:" + nativeMaterial.getImageUrlList() +
                "\ngetNetworkInfoMap:" + nativeMaterial.getNetworkInfoMap() +
                "\ngetAdAppInfo:" + nativeMaterial.getAdAppInfo() +
                "\ngetNativeAdInteractionType:" + nativeMaterial.getNativeAdInteractionType() +
                "\ngetVideoDuration:" + nativeMaterial.getVideoDuration() +
                "\ngetAdvertiserName:" + nativeMaterial.getAdvertiserName() +
                "\ngetNativeType:" + nativeMaterial.getNativeType() +
                "\ngetAdType:" + nativeMaterial.getAdType() +
                "\ngetNativeCustomVideo:" + nativeMaterial.getNativeCustomVideo() +
                "\ngetAdLogo:" + nativeMaterial.getAdLogo() +
                "\ngetNativeExpressWidth:" + nativeMaterial.getNativeExpressWidth() +
                "\ngetNativeExpressHeight" + nativeMaterial.getNativeExpressHeight() +
                "\n");
    }
}
