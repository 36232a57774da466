/*
 * Stores the views the adapter sets, and NativeAd.prepare reads only the click view list from
 * them.
 */
package com.anythink.nativead.api;

import android.view.View;

import java.util.List;

/** Stand-in for the TopOn (AnyThink) SDK, written from the adapter's calls; not the real SDK. */
public class ATNativePrepareInfo {
    View titleView;
    View descView;
    View ctaView;
    View adLogoView;
    View parentView;
    View mainImageView;
    View iconView;
    List<View> clickViewList;

    public void setTitleView(View titleView) {
        this.titleView = titleView;
    }

    public void setDescView(View descView) {
        this.descView = descView;
    }

    public void setCtaView(View ctaView) {
        this.ctaView = ctaView;
    }

    public void setAdLogoView(View adLogoView) {
        this.adLogoView = adLogoView;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setMainImageView(View mainImageView) {
        this.mainImageView = mainImageView;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }

    public void setClickViewList(List<View> clickViewList) {
        this.clickViewList = clickViewList;
    }
}
