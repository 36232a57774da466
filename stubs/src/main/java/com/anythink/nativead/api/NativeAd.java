/*
 * Wraps one ad's material: prepare fires the impression at once and wires clicks, and destory only
 * drops the listener and material.
 */
package com.anythink.nativead.api;

import android.view.View;

import com.anythink.core.api.ATAdInfo;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class NativeAd {
    final ATAdInfo adInfo;
    private ATNativeMaterial material;
    private ATNativeEventListener listener;

    NativeAd(ATAdInfo adInfo, ATNativeMaterial material) {
        this.adInfo = adInfo;
        this.material = material;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        this.listener = listener;
    }

    public ATNativeMaterial getAdMaterial() {
        return material;
    }

    public void renderAdContainer(ATNativeAdView adView, View content) {
        if (content != null) {
            adView.addView(content);
        }
    }

    /** Wires the info's click views to the ad and counts the impression. */
    public void prepare(final ATNativeAdView adView, ATNativePrepareInfo info) {
        if (info.clickViewList != null) {
            for (View view : info.clickViewList) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (listener != null) {
                            listener.onAdClicked(adView, adInfo);
                        }
                    }
                });
            }
        }
        if (listener != null) {
            listener.onAdImpressed(adView, adInfo);
        }
    }

    public void destory() {
        listener = null;
        material = null;
    }
}
