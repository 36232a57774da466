package com.applovin.mediation.topon.common;

import android.app.Activity;

import com.anythink.core.basead.adx.api.AdxServer;
import com.applovin.mediation.topon.MaxHost;
import com.applovin.mediation.topon.MaxHost.Listener;
import com.applovin.mediation.topon.MaxHost.Params;
import com.applovin.mediation.topon.MaxHost.Waterfall;
import com.applovin.mediation.topon.TopOnAdxAdapter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdxConfigTest {
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = MaxHost.activity();
        MaxHost.initializedAdapter(activity);
        // Placement pl1 fills at eCPM 3.0 with no native material, so the loads here can reach
        // onRewardedAdLoaded and their floors can be read.
        AdxServer.fill("pl1", 3.0, null);
    }

    /** Starts loading a rewarded ad whose current layer is the TopOn one at 2.0 eCPM. */
    Listener load(String adUnitId) throws Exception {
        // The layer values are revenue per impression. The expected floors show 0.002 sent as eCPM
        // 2.0 and 0.004 as 4.0, and the ad unit pl1_a sent as pl_id pl1.
        Listener listener = new Listener(new Waterfall("event-" + adUnitId)
                .layer("AdMob", "admob-1", 0.004, "estimated")
                .layer("TopOn", "pl1_a", 0.002, "exact")
                .current("pl1_a", 0.002));
        TopOnAdxAdapter adapter = (TopOnAdxAdapter) MaxHost.createAdapter(activity);
        adapter.loadRewardedAd(new Params().ad(adUnitId, "pl1_a"), activity, listener);
        return listener;
    }

    /** The floor array that reached the ad server with the last load, once the ad has loaded. */
    static String floorArraySent(Listener listener) {
        // Blocks until the load callback, so the request has surely been recorded before it is
        // read.
        listener.await("onRewardedAdLoaded");
        return AdxServer.requests.get(AdxServer.requests.size() - 1).bidFloorInfo.getBidFloorArray().toString();
    }

    @Test
    public void serverConfigIsSavedAndReusedAndItsFpWayChoosesTheWholeWaterfall() throws Exception {
        JSONObject config = new JSONObject().put("get_fp_way", 2);
        AdxServer.answerConfig("pl1", config);
        // Way 2 sends every layer with its network and a bid_type that follows the layer's
        // precision: estimated gives 2, exact gives 1.
        String wholeWaterfall = "[{\"pl_id\":\"admob-1\",\"bid_floor\":\"4.0\",\"nw_name\":\"AdMob\",\"bid_type\":2},"
                + "{\"pl_id\":\"pl1\",\"bid_floor\":\"2.0\",\"nw_name\":\"TopOn\",\"bid_type\":1}]";
        assertEquals(wholeWaterfall, floorArraySent(load("config-1")));
        // The config is stored as its JSON text under the ad format key rv.
        assertEquals(config.toString(), LocalStore.getAll(activity, CacheKeys.ADX_ADAPTER_CONFIG_KEY).get("rv"));
        // The config request carries the detected waterfall, and its ad unit id is this load's.
        assertEquals("config-1", ((WaterfallInfo) AdxServer.configRequests.get(0).get("key_a_wf_info")).getAdUnitId());

        assertEquals(wholeWaterfall, floorArraySent(load("config-2")));
        // The second load reused the stored config instead of asking the server again.
        assertEquals(1, AdxServer.configRequests.size());
    }

    @Test
    public void failedOrUnansweredConfigFallsBackToDefaultTopOnOnlyFloors() throws Exception {
        // With no config, the array holds only the TopOn layer, with no network name or bid type.
        String topOnOnly = "[{\"pl_id\":\"pl1\",\"bid_floor\":\"2.0\"}]";
        assertEquals(topOnOnly, floorArraySent(load("failed")));

        AdxServer.muteConfig("pl1");
        Listener silent = load("silent");
        // Waiting until the silent load's config request is recorded makes sure the adapter is
        // waiting on it before the clock moves on by 5 s.
        MaxHost.until(() -> AdxServer.configRequests.size() == 2, "config request");
        // the 5 s timeout runs on Robolectric's clock
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(topOnOnly, floorArraySent(silent));
    }
}
