/*
 * Fills a MaxNativeAd.Builder with icon, main image, options view and aspect ratio from an
 * ATNativeMaterial, then hands the finished ad to the MAX native listener. run waits up to five
 * seconds for the icon through a Future, which blocks the calling thread. The other assets are set
 * without waiting. The last step is posted to the UI thread as a NativeAdLoadedNotifier, which
 * builds a TopOnNativeAd from the same builder and delivers it.
 */
package com.applovin.mediation.topon;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.anythink.nativead.api.ATNativeImageView;
import com.anythink.nativead.api.ATNativeMaterial;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class NativeAdAssembler implements Runnable {
    final TopOnAdxAdapter adapter;
    final String iconUrl;
    final MaxNativeAd.Builder builder;
    final View mediaView;
    final String mainImageUrl;
    final ATNativeMaterial material;
    final MaxNativeAdAdapterListener listener;

    NativeAdAssembler(TopOnAdxAdapter adapter, String iconUrl, MaxNativeAd.Builder builder, View mediaView, String mainImageUrl, ATNativeMaterial material, MaxNativeAdAdapterListener listener) {
        this.adapter = adapter;
        this.iconUrl = iconUrl;
        this.builder = builder;
        this.mediaView = mediaView;
        this.mainImageUrl = mainImageUrl;
        this.material = material;
        this.listener = listener;
    }

    @Override
    public void run() {
        // An icon error or timeout is only logged, and assembly continues without an icon.
        try {
            MaxNativeAd.MaxNativeAdImage adImage = null;
            if (!TextUtils.isEmpty(iconUrl)) {
                Future<Drawable> iconFuture = adapter.createDrawableFuture(iconUrl, adapter.getApplicationContext().getResources());
                // get waits at most five seconds, and a TimeoutException lands in the catch below.
                Drawable drawable = iconFuture.get(5L, TimeUnit.SECONDS);
                if (drawable != null) {
                    adImage = new MaxNativeAd.MaxNativeAdImage(drawable);
                }
            }
            // setIcon is also called with null when the icon URL is empty or the drawable is null.
            builder.setIcon(adImage);
        } catch (Throwable th) {
            adapter.log("Failed to fetch icon image from URL: " + iconUrl, th);
        }

        // A fallback image view for the main image is built only when no media view was passed in
        // and a main image URL exists.
        if (mediaView == null) {
            if (!TextUtils.isEmpty(mainImageUrl)) {
                ATNativeImageView imageView = new ATNativeImageView(adapter.getApplicationContext());
                imageView.setImage(mainImageUrl);
                builder.setMediaView(imageView);
            }
        }

        // The options view is chosen in this order: the SDK's logo view, then the logo bitmap in a
        // plain ImageView, then the ad choice icon URL. If none of these is present, no options
        // view is set.
        View logoView = material.getAdLogoView();
        if (logoView != null) {
            builder.setOptionsView(logoView);
        } else {
            Bitmap bitmap = material.getAdLogo();
            if (bitmap != null) {
                ImageView imageView = new ImageView(adapter.getApplicationContext());
                imageView.setImageBitmap(bitmap);
                builder.setOptionsView(imageView);
            } else {
                String uri = material.getAdChoiceIconUrl();
                if (!TextUtils.isEmpty(uri)) {
                    ATNativeImageView imageView = new ATNativeImageView(adapter.getApplicationContext());
                    imageView.setImage(uri);
                    builder.setOptionsView(imageView);
                }
            }
        }

        // The aspect ratio is set only when both sizes are positive, which avoids dividing by
        // zero. For example, 1200 by 627 gives about 1.91.
        int width = material.getMainImageWidth();
        int height = material.getMainImageHeight();
        if (width > 0 && height > 0) {
            builder.setMediaContentAspectRatio(width / (float) height);
        }
        AppLovinSdkUtils.runOnUiThread(new NativeAdLoadedNotifier(this));
    }

    static class NativeAdLoadedNotifier implements Runnable {
        final NativeAdAssembler nativeAdAssembler;

        NativeAdLoadedNotifier(NativeAdAssembler assembler) {
            nativeAdAssembler = assembler;
        }

        @Override
        public void run() {
            // TopOnNativeAd is an inner class of the adapter, so it is created through the adapter
            // instance. If the listener is null, the ad is built but never delivered.
            TopOnAdxAdapter.TopOnNativeAd ad = nativeAdAssembler.adapter.new TopOnNativeAd(nativeAdAssembler.builder);
            if (nativeAdAssembler.listener != null) {
                nativeAdAssembler.listener.onNativeAdLoaded(ad, null);
            }
        }
    }
}
