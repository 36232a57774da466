/*
 * Lets Robolectric tests and the example act as AppLovin MAX toward the adapter and observe what
 * it reports. Static helpers build an activity, create the adapter reflectively with the real
 * AppLovinSdk, and reset AdxServer fills, cached configs and detection records before initializing
 * it. They also gather tracking broadcasts into the shared records list. Waterfall builds MAX's
 * waterfall and current-layer JSON, which Listener and Ad hold by reference; Params feeds init and
 * load calls, and Listener turns each callback into a text line. until pumps the main looper while
 * other threads work, and await and awaitRecords use it to wait for a callback or a record.
 */
package com.applovin.mediation.topon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.anythink.core.basead.adx.api.AdxServer;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.topon.common.LocalBroadcastHelper;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays AppLovin MAX for the adapter, as tests and the example need: the real AppLovinSdk, the adapter made by class
 * name, and MAX's listener and parameter objects, which hold MAX's waterfall JSON as MAX's own objects do.
 */
public class MaxHost {
    /** Tracking records broadcast on "anythink_log_agent". */
    public static final List<JSONObject> records = new CopyOnWriteArrayList<>();
    /**
     * When set, each callback line and tracking record is also printed to standard output.
     */
    public static boolean print;
    /**
     * Set by the first receiveRecords call and never cleared, so one receiver serves the whole
     * run.
     */
    private static boolean receiving;

    /**
     * Robolectric's setup takes the activity through create, start and resume, so it can host
     * views.
     */
    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** MAX's part: creates the adapter by class name with the real SDK, as MAX does. */
    public static MaxAdapter createAdapter(Context context) throws Exception {
        // An empty temp file becomes the application's sourceDir before the SDK instance is
        // fetched; the file is deleted when the JVM exits.
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        context.getApplicationInfo().sourceDir = apk.getPath();
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        // Needs a public constructor taking AppLovinSdk; a missing class or constructor reaches
        // the test as a reflective exception.
        return (MaxAdapter) Class.forName("com.applovin.mediation.topon.TopOnAdxAdapter")
                .getConstructor(AppLovinSdk.class).newInstance(sdk);
    }

    /** A fresh start for a test: the TopOn SDK initialized, no fill, no records, no cached config or detection. */
    public static TopOnAdxAdapter initializedAdapter(Activity activity) throws Exception {
        // Order matters: fills, records, cached configs and detection records are all cleared
        // before the adapter is created, so nothing left by an earlier test feeds this one.
        AdxServer.clear();
        records.clear();
        // configs is an instance field, so it is read from the AdxConfigCache singleton that
        // getInstance returns; detectRecords is static and is read with a null receiver.
        Class<?> cache = Class.forName("com.applovin.mediation.topon.common.AdxConfigCache");
        ((Map<?, ?>) field(cache, "configs").get(cache.getMethod("getInstance", Context.class).invoke(null, activity))).clear();
        ((Map<?, ?>) field(Class.forName("com.applovin.mediation.topon.common.ATDataUtils"), "detectRecords").get(null)).clear();
        TopOnAdxAdapter adapter = (TopOnAdxAdapter) createAdapter(activity);
        Listener listener = new Listener();
        // The app id carries the app id and key joined by an underscore. Completion is awaited by
        // prefix, so any message after the status is accepted, and the wait fails after 10 s
        // without success.
        adapter.initialize(new Params().appId("appId_appKey"), activity,
                (status, message) -> listener.event("onCompletion " + status + " " + message));
        listener.await("onCompletion INITIALIZED_SUCCESS");
        return adapter;
    }

    /** Collects the tracking records from now on. */
    public static void receiveRecords(Context context) {
        if (receiving) {
            return;
        }
        receiving = true;
        // Each broadcast's anythink_log_agent_data string is parsed and appended as one record; a
        // string that fails to parse throws IllegalStateException on the thread delivering the
        // broadcast.
        LocalBroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject record = new JSONObject(intent.getStringExtra("anythink_log_agent_data"));
                    records.add(record);
                    if (print) {
                        System.out.println("  tracking record: " + record);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("anythink_log_agent"));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void until(BooleanSupplier condition, String what) {
        // Wall-clock deadline of 10 000 ms. The condition is checked before any looper work, so
        // one that already holds returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            // Runs the main-looper tasks that are due, which delivers callbacks posted there. The
            // short sleep then gives other threads time to progress, such as the single load
            // executor of AdxLoadManager.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The tracking records with these field values (field, value, field, value...), once one has come. */
    public static List<JSONObject> awaitRecords(String... fieldValues) {
        // On timeout the message lists the wanted pairs and every record so far. The list is
        // filtered again after the wait, so it holds all matches present at that moment, in
        // arrival order.
        until(() -> !records(fieldValues).isEmpty(), "record " + String.join(" ", fieldValues) + " in " + records);
        return records(fieldValues);
    }

    /**
     * Arguments come as field, value pairs, and a record matches only when every named field
     * equals its value as text. optString turns numbers into text, so records("msg1", "10")
     * matches a msg1 that is the number 10 or the string "10". With no arguments every record
     * matches, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static List<JSONObject> records(String... fieldValues) {
        return records.stream().filter(record -> {
            for (int i = 0; i < fieldValues.length; i += 2) {
                if (!fieldValues[i + 1].equals(record.optString(fieldValues[i]))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones; access
     * checks are turned off so private fields can be read and written.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** MAX's waterfall for an ad unit: {"event_id", "ads": [...]}, and the current layer's ad values and revenue. */
    public static class Waterfall {
        /**
         * Both objects are shared by reference with every Listener and Ad built from this
         * Waterfall, so later layer or current calls show through them.
         */
        final JSONObject ads = new JSONObject();
        final JSONObject currentLayer = new JSONObject();

        /**
         * put declares the checked JSONException, so it is rethrown unchecked and the constructor
         * can be used inside expressions.
         */
        public Waterfall(String eventId) {
            try {
                ads.put("event_id", eventId).put("ads", new JSONArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Appends one ad entry, and the order of calls is the waterfall order. For example,
         * layer("AdMob", "admob-1", 0.004, "estimated") adds network_name AdMob,
         * third_party_ad_placement_id admob-1 and revenue_parameters with revenue 0.004 and
         * precision estimated.
         */
        public Waterfall layer(String networkName, String placementId, double revenue, String precision) throws Exception {
            ads.getJSONArray("ads").put(new JSONObject().put("network_name", networkName)
                    .put("third_party_ad_placement_id", placementId)
                    .put("revenue_parameters", new JSONObject().put("revenue", revenue).put("precision", precision)));
            return this;
        }

        /**
         * Sets the current layer's network placement and revenue; a second call replaces both
         * objects.
         */
        public Waterfall current(String networkPlacement, double revenue) throws Exception {
            currentLayer.put("ad_values", new JSONObject().put("network_placement", networkPlacement))
                    .put("revenue_parameters", new JSONObject().put("revenue", revenue));
            return this;
        }
    }

    /** MAX's parameters: the init and response parameters in one. */
    public static class Params implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        /**
         * Holds only app_id, which appId sets.
         */
        final Bundle serverParameters = new Bundle();
        final Map<String, Object> localExtra = new HashMap<>();
        String adUnitId;
        String thirdPartyAdPlacementId;
        /**
         * Null until consent is called, and hasUserConsent returns it unchanged.
         */
        Boolean userConsent;

        public Params appId(String appId) {
            serverParameters.putString("app_id", appId);
            return this;
        }

        public Params consent(Boolean userConsent) {
            this.userConsent = userConsent;
            return this;
        }

        public Params ad(String adUnitId, String thirdPartyAdPlacementId) {
            this.adUnitId = adUnitId;
            this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
            return this;
        }

        /**
         * Null unless ad is called; a load then fails with "error params: placement id", as the
         * adapter test checks.
         */
        @Override public String getThirdPartyAdPlacementId() { return thirdPartyAdPlacementId; }
        @Override public String getBidResponse() { return null; }
        @Override public long getBidExpirationMillis() { return 0; }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public Map<String, Object> getLocalExtraParameters() { return localExtra; }
        @Override public Bundle getServerParameters() { return serverParameters; }
        /**
         * A new empty Bundle on each call, so custom parameters are always empty.
         */
        @Override public Bundle getCustomParameters() { return new Bundle(); }
        @Override public Boolean hasUserConsent() { return userConsent; }
        @Override public Boolean isAgeRestrictedUser() { return null; }
        @Override public Boolean isDoNotSell() { return null; }
        @Override public String getConsentString() { return null; }
        @Override public boolean isTesting() { return false; }
    }

    /** MAX's listener for all four formats: it records each callback as a line, and holds MAX's waterfall JSON. */
    public static class Listener implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener,
            MaxAdViewAdapterListener, MaxNativeAdAdapterListener {
        /**
         * A copy-on-write list, because callbacks may be added from other threads while await
         * reads it on the test thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Both stay null with the no-argument constructor, which gives a listener that carries no
         * waterfall JSON.
         */
        JSONObject waterfall;
        JSONObject currentLayer;
        public View adView;
        public MaxNativeAd nativeAd;

        public Listener() {
        }

        public Listener(Waterfall waterfall) {
            this.waterfall = waterfall.ads;
            this.currentLayer = waterfall.currentLayer;
        }

        /**
         * Appends in arrival order; tests compare events.toString() with the whole expected
         * sequence.
         */
        void event(String event) {
            events.add(event);
            if (print) {
                System.out.println("  MAX callback: " + event);
            }
        }

        /** The first event that starts with the prefix, once it has come. */
        public String await(String prefix) {
            // Matching is by prefix, so lines with error codes or other detail appended still
            // match; of several matches, the earliest is returned.
            until(() -> events.stream().anyMatch(event -> event.startsWith(prefix)), prefix + " in " + events);
            return events.stream().filter(event -> event.startsWith(prefix)).findFirst().get();
        }

        /**
         * Line format: callback name, MAX error code, mediated network code and message, separated
         * by spaces. For example, a no-fill failure reads onInterstitialAdLoadFailed, NO_FILL's
         * code, 4001 and "code: 4001, no fill: pl1".
         */
        void error(String callback, MaxAdapterError error) {
            event(callback + " " + error.getErrorCode() + " " + error.getMediatedNetworkErrorCode() + " "
                    + error.getMediatedNetworkErrorMessage());
        }

        @Override public void onInterstitialAdLoaded() { event("onInterstitialAdLoaded"); }
        /**
         * Each Bundle variant logs the same line as its plain variant, so tests cannot tell which
         * one was called.
         */
        @Override public void onInterstitialAdLoaded(Bundle bundle) { event("onInterstitialAdLoaded"); }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { error("onInterstitialAdLoadFailed", error); }
        @Override public void onInterstitialAdDisplayed() { event("onInterstitialAdDisplayed"); }
        @Override public void onInterstitialAdDisplayed(Bundle bundle) { event("onInterstitialAdDisplayed"); }
        @Override public void onInterstitialAdClicked() { event("onInterstitialAdClicked"); }
        @Override public void onInterstitialAdClicked(Bundle bundle) { event("onInterstitialAdClicked"); }
        @Override public void onInterstitialAdHidden() { event("onInterstitialAdHidden"); }
        @Override public void onInterstitialAdHidden(Bundle bundle) { event("onInterstitialAdHidden"); }
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { error("onInterstitialAdDisplayFailed", error); }

        @Override public void onRewardedAdLoaded() { event("onRewardedAdLoaded"); }
        @Override public void onRewardedAdLoaded(Bundle bundle) { event("onRewardedAdLoaded"); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { error("onRewardedAdLoadFailed", error); }
        @Override public void onRewardedAdDisplayed() { event("onRewardedAdDisplayed"); }
        @Override public void onRewardedAdDisplayed(Bundle bundle) { event("onRewardedAdDisplayed"); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { error("onRewardedAdDisplayFailed", error); }
        @Override public void onRewardedAdClicked() { event("onRewardedAdClicked"); }
        @Override public void onRewardedAdClicked(Bundle bundle) { event("onRewardedAdClicked"); }
        @Override public void onRewardedAdHidden() { event("onRewardedAdHidden"); }
        @Override public void onRewardedAdHidden(Bundle bundle) { event("onRewardedAdHidden"); }
        @Override public void onRewardedAdVideoStarted() { event("onRewardedAdVideoStarted"); }
        @Override public void onRewardedAdVideoCompleted() { event("onRewardedAdVideoCompleted"); }
        /**
         * An empty label leaves a trailing space, as in "onUserRewarded 0 ".
         */
        @Override public void onUserRewarded(MaxReward reward) { event("onUserRewarded " + reward.getAmount() + " " + reward.getLabel()); }

        @Override public void onAdViewAdLoaded(View view) {
            // Kept so tests can attach the banner view to the activity and click it.
            adView = view;
            event("onAdViewAdLoaded " + view.getClass().getSimpleName());
        }
        @Override public void onAdViewAdLoaded(View view, Bundle bundle) { onAdViewAdLoaded(view); }
        @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { error("onAdViewAdLoadFailed", error); }
        @Override public void onAdViewAdDisplayed() { event("onAdViewAdDisplayed"); }
        @Override public void onAdViewAdDisplayed(Bundle bundle) { event("onAdViewAdDisplayed"); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { error("onAdViewAdDisplayFailed", error); }
        @Override public void onAdViewAdClicked() { event("onAdViewAdClicked"); }
        @Override public void onAdViewAdClicked(Bundle bundle) { event("onAdViewAdClicked"); }
        @Override public void onAdViewAdHidden() { event("onAdViewAdHidden"); }
        @Override public void onAdViewAdHidden(Bundle bundle) { event("onAdViewAdHidden"); }
        @Override public void onAdViewAdExpanded() { event("onAdViewAdExpanded"); }
        @Override public void onAdViewAdCollapsed() { event("onAdViewAdCollapsed"); }

        @Override public void onNativeAdLoaded(MaxNativeAd ad, Bundle bundle) {
            // Kept so tests can bind the ad to a view. The line gives title, body and call to
            // action, whether an icon exists, and the media view's class name, or null when there
            // is none.
            nativeAd = ad;
            event("onNativeAdLoaded " + ad.getTitle() + " | " + ad.getBody() + " | " + ad.getCallToAction() + " | icon "
                    + (ad.getIcon() != null) + " | media " + (ad.getMediaView() != null ? ad.getMediaView().getClass().getSimpleName() : null));
        }
        @Override public void onNativeAdLoadFailed(MaxAdapterError error) { error("onNativeAdLoadFailed", error); }
        @Override public void onNativeAdDisplayed(Bundle bundle) { event("onNativeAdDisplayed"); }
        @Override public void onNativeAdClicked() { event("onNativeAdClicked"); }
    }

    /** The MaxAd that MAX hands the app in onAdLoaded; it holds the waterfall JSON as MAX's ad does. */
    public static class Ad implements MaxAd {
        final String adUnitId;
        final String networkName;
        final String networkPlacement;
        final double revenue;
        final JSONObject waterfall;
        final JSONObject currentLayer;

        /**
         * Only ad unit, network name, placement and revenue carry values; the other getters return
         * null or the given default, and precision is fixed at exact.
         */
        public Ad(String adUnitId, String networkName, String networkPlacement, double revenue, Waterfall waterfall) {
            this.adUnitId = adUnitId;
            this.networkName = networkName;
            this.networkPlacement = networkPlacement;
            this.revenue = revenue;
            this.waterfall = waterfall.ads;
            this.currentLayer = waterfall.currentLayer;
        }

        @Override public MaxAdFormat getFormat() { return null; }
        @Override public AppLovinSdkUtils.Size getSize() { return null; }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getNetworkName() { return networkName; }
        @Override public String getNetworkPlacement() { return networkPlacement; }
        @Override public String getPlacement() { return null; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return null; }
        @Override public String getCreativeId() { return null; }
        @Override public String getAdReviewCreativeId() { return null; }
        @Override public double getRevenue() { return revenue; }
        @Override public String getRevenuePrecision() { return "exact"; }
        @Override public String getDspName() { return null; }
        @Override public String getDspId() { return null; }
        @Override public String getAdValue(String key) { return null; }
        @Override public String getAdValue(String key, String defaultValue) { return defaultValue; }
        @Override public MaxNativeAd getNativeAd() { return null; }
    }
}
