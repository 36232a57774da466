/*
 * Runs the adapter under Robolectric as AppLovin MAX would, driven by a JSON file that lists one
 * or more ad units. For each ad it creates and initializes an adapter, optionally primes AdxServer
 * with a TopOn fill, and builds a MaxHost Waterfall from the file's layers. It then loads the ad
 * by format and, on success, shows and clicks it, or mounts and clicks a banner, and reports the
 * load through ATDataUtils. Between ads it drains the main looper. All adapters are destroyed
 * together after the last ad.
 */
package com.applovin.mediation.topon;

import android.app.Activity;
import android.os.Looper;

import com.anythink.core.basead.adx.api.AdxServer;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.topon.MaxHost.Ad;
import com.applovin.mediation.topon.MaxHost.Listener;
import com.applovin.mediation.topon.MaxHost.Params;
import com.applovin.mediation.topon.MaxHost.Waterfall;
import com.applovin.mediation.topon.common.ATDataUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: plays AppLovin MAX for the adapter, with what MAX would get from its server read from a JSON file
 * (-Dexample.input, by default example/input.json). It prints each MAX callback and each tracking record.
 * Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class MaxExample {

    @Test
    public void run() throws Exception {
        // A relative default path resolves against the working directory, so the run must start
        // from the project root for the default to be found.
        String path = System.getProperty("example.input", "example/input.json");
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        MaxHost.print = true;
        Activity activity = MaxHost.activity();
        // Registered once before the loop, so it covers the records of every ad below.
        MaxHost.receiveRecords(activity);
        // Adapters are kept rather than destroyed per ad, so each one stays alive until every ad
        // has run.
        List<MaxAdapter> adapters = new ArrayList<>();

        JSONArray ads = input.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            String format = ad.getString("format");
            String adUnitId = ad.getString("ad_unit_id");
            String thirdPartyAdPlacementId = ad.getString("third_party_ad_placement_id");
            System.out.println("== " + format + " ad unit " + adUnitId + ", TopOn placement " + thirdPartyAdPlacementId);

            // MAX creates the adapter by class name for each ad and initializes it
            MaxAdapter adapter = MaxHost.createAdapter(activity);
            adapters.add(adapter);
            Listener init = new Listener();
            // optBoolean gives false when user_consent is missing, so consent defaults to not
            // given.
            adapter.initialize(new Params().appId(input.getString("app_id")).consent(input.optBoolean("user_consent")), activity,
                    (status, message) -> init.event("initialization " + status + ", message: " + message));
            // Loading waits on this, so no load starts before the adapter reports its
            // initialization.
            init.await("initialization");

            JSONObject fill = ad.optJSONObject("topon_fill");
            if (fill != null) {
                // Only the part before the first underscore names the fill, e.g. "p123_abc" gives
                // "p123"; an id without an underscore is used whole.
                AdxServer.fill(thirdPartyAdPlacementId.split("_")[0], fill.getDouble("ecpm"), fill.optJSONObject("material"));
            }
            JSONObject waterfallJson = ad.getJSONObject("waterfall");
            // Layers are added in file order; the file decides their eCPMs and precision strings.
            Waterfall waterfall = new Waterfall(waterfallJson.getString("event_id"));
            JSONArray layers = waterfallJson.getJSONArray("ads");
            for (int j = 0; j < layers.length(); j++) {
                JSONObject layer = layers.getJSONObject(j);
                JSONObject revenue = layer.getJSONObject("revenue_parameters");
                waterfall.layer(layer.getString("network_name"), layer.getString("third_party_ad_placement_id"),
                        revenue.getDouble("revenue"), revenue.getString("precision"));
            }
            JSONObject current = ad.getJSONObject("current_layer");
            double currentRevenue = current.getJSONObject("revenue_parameters").getDouble("revenue");
            // The current layer is matched by its network placement and revenue; currentRevenue is
            // reused below for the loaded-ad record.
            waterfall.current(current.getJSONObject("ad_values").getString("network_placement"), currentRevenue);
            Listener listener = new Listener(waterfall);
            Params params = new Params().ad(adUnitId, thirdPartyAdPlacementId);

            // Holds the callback name that await returned, which decides whether to show and
            // whether to report a load.
            String loaded;
            // Any format other than inter, rv or banner falls to native, and the cast there throws
            // ClassCastException if the adapter does not implement MaxNativeAdAdapter.
            switch (format) {
                case "inter":
                    ((MaxInterstitialAdapter) adapter).loadInterstitialAd(params, activity, listener);
                    loaded = listener.await("onInterstitialAdLoad");
                    // Show runs only on an exact match, so any failed-load name skips it.
                    if (loaded.equals("onInterstitialAdLoaded")) {
                        ((MaxInterstitialAdapter) adapter).showInterstitialAd(params, activity, listener);
                        // Click comes before close, the order a user would tap and then dismiss
                        // the ad.
                        AdxServer.click();
                        AdxServer.close();
                    }
                    break;
                case "rv":
                    ((MaxRewardedAdapter) adapter).loadRewardedAd(params, activity, listener);
                    loaded = listener.await("onRewardedAdLoad");
                    if (loaded.equals("onRewardedAdLoaded")) {
                        ((MaxRewardedAdapter) adapter).showRewardedAd(params, activity, listener);
                        AdxServer.click();
                        AdxServer.close();
                    }
                    break;
                case "banner":
                    MaxAdFormat maxAdFormat = MaxAdFormat.formatFromString(ad.getString("max_ad_format"));
                    ((MaxAdViewAdapter) adapter).loadAdViewAd(params, maxAdFormat, activity, listener);
                    loaded = listener.await("onAdViewAdLoad");
                    // startsWith, so any callback name that begins with onAdViewAdLoaded counts as
                    // a load.
                    if (loaded.startsWith("onAdViewAdLoaded")) {
                        // The newest recorded request is taken to be the one this load just made;
                        // its local extras carry the size asked of TopOn.
                        Map<String, Object> localExtra = AdxServer.requests.get(AdxServer.requests.size() - 1).localExtra;
                        System.out.println("  " + maxAdFormat.getLabel() + " view size asked of TopOn: "
                                + localExtra.get("key_width") + " x " + localExtra.get("key_height") + " px");
                        // The view must be attached before waiting for onAdViewAdDisplayed, then
                        // clicked.
                        activity.setContentView(listener.adView);
                        listener.await("onAdViewAdDisplayed");
                        listener.adView.performClick();
                    }
                    break;
                default:
                    ((MaxNativeAdAdapter) adapter).loadNativeAd(params, activity, listener);
                    loaded = listener.await("onNativeAdLoad");
            }
            // Any callback name without "Failed" counts as a load, including the native case.
            if (!loaded.contains("Failed")) {
                // the app's onAdLoaded from MAX, reported as an app does
                ATDataUtils.trackMaxCallbackLoadedToDeveloper(activity,
                        new Ad(adUnitId, "TopOn ADX", thirdPartyAdPlacementId, currentRevenue, waterfall));
            }
            // Draining here keeps one ad's background work and records from mixing with the next
            // ad's output.
            settle();
        }
        for (MaxAdapter adapter : adapters) {
            adapter.onDestroy();
        }
        System.out.println("== onDestroy: " + adapters.size() + " adapters");
    }

    /** Lets the background work and its tracking records come through. */
    static void settle() throws InterruptedException {
        // Forty rounds of idling and 5 ms sleeps give at least about 200 ms; idle runs queued
        // main-looper tasks, and the sleep lets background threads post more.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
