package com.applovin.mediation.topon;

import android.app.Activity;

import com.anythink.core.basead.adx.api.AdxServer;
import com.applovin.mediation.topon.MaxHost.Listener;
import com.applovin.mediation.topon.MaxHost.Params;
import com.applovin.mediation.topon.MaxHost.Waterfall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TopOnAdxAdapterTest {
    Activity activity;
    TopOnAdxAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = MaxHost.activity();
        adapter = MaxHost.initializedAdapter(activity);
        MaxHost.receiveRecords(activity);
    }

    static Listener maxListener(String adUnitId) throws Exception {
        return new Listener(new Waterfall("event-" + adUnitId)
                .layer("AdMob", "admob-1", 0.004, "estimated")
                .layer("TopOn ADX", "pl1_a", 0.002, "exact")
                .layer("Pangle", "pangle-1", 0.001, "exact")
                .current("pl1_a", 0.002));
    }

    @Test
    public void interstitialLoadsShowsAndReportsClickAndClose() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        Listener listener = maxListener("inter-unit");
        Params params = new Params().ad("inter-unit", "pl1_a");
        adapter.loadInterstitialAd(params, activity, listener);
        listener.await("onInterstitialAdLoaded");
        assertEquals(2.0, AdxServer.requests.get(0).bidFloorInfo.getBidFloor(), 1e-9);

        adapter.showInterstitialAd(params, activity, listener);
        AdxServer.click();
        AdxServer.close();
        listener.await("onInterstitialAdHidden");
        assertEquals("[onInterstitialAdLoaded, onInterstitialAdDisplayed, onInterstitialAdClicked, onInterstitialAdHidden]",
                listener.events.toString());
    }
}
