/*
 * Robolectric tests that drive TopOnAdxAdapter the way MAX would, through MaxHost's parameters,
 * listener and waterfall JSON. They check the callbacks MAX receives, the requests and losses
 * AdxServer records, and the tracking broadcasts. setUp gives each test a new activity and an
 * adapter initialized after fills, records, cached configs and detection records are cleared, so
 * one test's fills don't reach the next. Most tests fill placement pl1 at some price and load
 * through maxListener's waterfall. The third-party id pl1_a leads to requests for pl1, as the
 * no-fill message below shows.
 */
package com.applovin.mediation.topon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.basead.adx.api.AdxServer;
import com.anythink.core.basead.adx.api.IATAdxHandler;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.topon.MaxHost.Ad;
import com.applovin.mediation.topon.MaxHost.Listener;
import com.applovin.mediation.topon.MaxHost.Params;
import com.applovin.mediation.topon.MaxHost.Waterfall;
import com.applovin.mediation.topon.common.ATDataUtils;
import com.applovin.sdk.AppLovinSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

@RunWith(RobolectricTestRunner.class)
public class TopOnAdxAdapterTest {
    Activity activity;
    TopOnAdxAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = MaxHost.activity();
        adapter = MaxHost.initializedAdapter(activity);
        // Only the first call in a run registers a receiver; later calls return at once.
        MaxHost.receiveRecords(activity);
    }

    /** MAX's listener for an ad unit whose current layer is the TopOn one at 2.0 eCPM, between two others. */
    static Listener maxListener(String adUnitId) throws Exception {
        // The network placement pl1_a matches the TopOn ADX layer of waterfall(), whose revenue
        // 0.002 per impression becomes the 2.0 floor asserted in the interstitial test.
        return new Listener(waterfall(adUnitId).current("pl1_a", 0.002));
    }

    static Waterfall waterfall(String adUnitId) throws Exception {
        // Layers in order: Pangle 0.001, TopOn ADX 0.002, AdMob 0.004. The event id is non-empty;
        // an empty one fails with "error request id", as tested below.
        return new Waterfall("event-" + adUnitId)
                .layer("Pangle", "pangle-1", 0.001, "exact")
                .layer("TopOn ADX", "pl1_a", 0.002, "exact")
                .layer("AdMob", "admob-1", 0.004, "estimated");
    }

    @Test
    public void initializeSplitsAppIdAndAppKeyRetriesAfterFailureAndSetsConsent() throws Exception {
        // Clears the static flag that setUp left set, so both initialize calls below go through
        // initialization again.
        AtomicBoolean sdkInitialized = (AtomicBoolean) MaxHost.field(TopOnAdxAdapter.class, "sdkInitialized").get(null);
        Listener listener = new Listener();
        sdkInitialized.set(false);
        // An app id without an underscore fails. app7_key7 is then split at the underscore into
        // app id and key, and consent false gives gdpr level 1.
        adapter.initialize(new Params().appId("noKey"), activity, (status, message) -> listener.event(status + " " + message));
        adapter.initialize(new Params().appId("app7_key7").consent(false), activity,
                (status, message) -> listener.event(status + " " + message));
        assertEquals("[INITIALIZED_FAILURE init failed, INITIALIZED_SUCCESS null]", listener.events.toString());
        assertEquals("app7", AdxServer.appId);
        assertEquals("key7", AdxServer.appKey);
        assertEquals(1, AdxServer.gdprLevel);
    }

    @Test
    public void interstitialLoadsShowsAndReportsClickAndClose() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        Listener listener = maxListener("inter-unit");
        Params params = new Params().ad("inter-unit", "pl1_a");
        adapter.loadInterstitialAd(params, activity, listener);
        listener.await("onInterstitialAdLoaded");
        // The floor is 2.0, from revenue 0.002 times 1000, and not the fill price 3.0.
        assertEquals(2.0, AdxServer.requests.get(0).bidFloorInfo.getBidFloor(), 1e-9);

        adapter.showInterstitialAd(params, activity, listener);
        // The events are asserted right after these calls without waiting, so click and close must
        // reach the listener before they return.
        AdxServer.click();
        AdxServer.close();
        assertEquals("[onInterstitialAdLoaded, onInterstitialAdDisplayed, onInterstitialAdClicked, onInterstitialAdHidden]",
                listener.events.toString());
    }

    @Test
    public void rewardedShowsPlaysAndRewards() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        Listener listener = maxListener("rv-unit");
        Params params = new Params().ad("rv-unit", "pl1_a");
        adapter.loadRewardedAd(params, activity, listener);
        listener.await("onRewardedAdLoaded");
        adapter.showRewardedAd(params, activity, listener);
        AdxServer.close();
        // Close alone produces video start, completion and reward before hidden; the reward has
        // amount 0 and an empty label.
        assertEquals("[onRewardedAdLoaded, onRewardedAdDisplayed, onRewardedAdVideoStarted, onRewardedAdVideoCompleted, "
                + "onUserRewarded 0 , onRewardedAdHidden]", listener.events.toString());
    }

    @Test
    public void bannerLoadsAtFormatSizeAndReportsTap() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        Listener listener = maxListener("banner-unit");
        adapter.loadAdViewAd(new Params().ad("banner-unit", "pl1_a"), MaxAdFormat.MREC, activity, listener);
        assertEquals("onAdViewAdLoaded ATBannerView", listener.await("onAdViewAdLoaded"));
        // MREC asks for 300 by 250 dp, passed to the request as pixel width and height in its
        // local extras.
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 300), AdxServer.requests.get(0).localExtra.get("key_width"));
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 250), AdxServer.requests.get(0).localExtra.get("key_height"));

        // Displayed is awaited only after the view is attached to the activity; performClick then
        // yields the click callback.
        activity.setContentView(listener.adView);
        listener.await("onAdViewAdDisplayed");
        listener.adView.performClick();
        listener.await("onAdViewAdClicked");
    }

    @Test
    public void nativeAdCarriesMaterialAndReportsImpressionAndClick() throws Exception {
        // A real 4 by 4 PNG file serves as both icon and main image, so images load from a file
        // URI.
        File image = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = image.toURI().toString();
        AdxServer.fill("pl1", 3.0, new JSONObject().put("title", "Title").put("descriptionText", "Body")
                .put("callToActionText", "Install").put("iconImageUrl", url).put("mainImageUrl", url));
        Listener listener = maxListener("native-unit");
        adapter.loadNativeAd(new Params().ad("native-unit", "pl1_a"), activity, listener);
        assertEquals("onNativeAdLoaded Title | Body | Install | icon true | media ATNativeImageView",
                listener.await("onNativeAdLoaded"));

        // MaxNativeAdView needs com.applovin.sdk.R to be built: a mock stands in, with real views
        MaxNativeAdView maxView = mock(MaxNativeAdView.class);
        TextView title = new TextView(activity);
        when(maxView.getContext()).thenReturn(activity);
        when(maxView.getMainView()).thenReturn(new FrameLayout(activity));
        when(maxView.getTitleTextView()).thenReturn(title);
        when(maxView.getBodyTextView()).thenReturn(new TextView(activity));
        when(maxView.getCallToActionButton()).thenReturn(new Button(activity));
        // Binding to the view yields the impression callback; a click on the bound title view
        // yields onNativeAdClicked.
        listener.nativeAd.prepareViewForInteraction(maxView);
        listener.await("onNativeAdDisplayed");
        title.performClick();
        listener.await("onNativeAdClicked");
    }

    @Test
    public void destroyedAdReportsNothingMore() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        Listener listener = maxListener("destroy-unit");
        Params params = new Params().ad("destroy-unit", "pl1_a");
        adapter.loadInterstitialAd(params, activity, listener);
        listener.await("onInterstitialAdLoaded");
        adapter.showInterstitialAd(params, activity, listener);
        // After onDestroy, click and close on the shown ad no longer reach the listener.
        adapter.onDestroy();
        AdxServer.click();
        AdxServer.close();
        assertEquals("[onInterstitialAdLoaded, onInterstitialAdDisplayed]", listener.events.toString());
    }

    static String noFill(int mediatedCode, String message) {
        // Builds the expected line: NO_FILL's code, then the mediated code and message, as
        // Listener.error formats them.
        return "onInterstitialAdLoadFailed " + MaxAdapterError.NO_FILL.getErrorCode() + " " + mediatedCode + " " + message;
    }

    String loadFails(String adUnitId, String thirdPartyAdPlacementId, Listener listener) throws Exception {
        // Each failing load uses a new adapter, while the static initialization from setUp still
        // holds.
        TopOnAdxAdapter fresh = (TopOnAdxAdapter) MaxHost.createAdapter(activity);
        fresh.loadInterstitialAd(new Params().ad(adUnitId, thirdPartyAdPlacementId), activity, listener);
        return listener.await("onInterstitialAdLoadFailed");
    }

    @Test
    public void priceBelowMaxFloorIsRefusedAndLost() throws Exception {
        // Fill price 1.5 is below the 2.0 floor from MAX's current layer, so the ad is refused and
        // reported lost at that floor.
        AdxServer.fill("pl1", 1.5, null);
        assertEquals(noFill(1, "no meet ecpm floor"), loadFails("low-unit", "pl1_a", maxListener("low-unit")));
        assertEquals(IATAdxHandler.LOSS_REASON.LOSS_TO_AUCTION_FLOOR, AdxServer.losses.get(0).reason);
        assertEquals(2.0, AdxServer.losses.get(0).price, 1e-9);
        JSONObject record = MaxHost.awaitRecords("key", "1004727", "msg", "low-unit").get(0);
        assertEquals("3", record.getString("msg7"));
        assertEquals("1.5", record.getString("msg6"));
    }

    @Test
    public void loadFailuresReachMaxWithTheirReason() throws Exception {
        // pl1 has a fill, so the first failures come from the MAX side: no placement id, no
        // waterfall JSON, a waterfall without a TopOn layer, and an empty event id.
        AdxServer.fill("pl1", 3.0, null);
        assertEquals("onInterstitialAdLoadFailed " + MaxAdapterError.INTERNAL_ERROR.getErrorCode() + " 0 error params: placement id",
                loadFails("no-pl-unit", null, maxListener("no-pl-unit")));
        // A Listener built without a Waterfall holds no JSON, which gives "json obj not found".
        assertEquals(noFill(1, "json obj not found"), loadFails("none-unit", "pl1_a", new Listener()));
        assertEquals(noFill(1, "error topon wf info"), loadFails("other-unit", "pl1_a",
                new Listener(new Waterfall("e").layer("AdMob", "admob-1", 0.004, "exact").current("pl1_a", 0.004))));
        MaxHost.awaitRecords("key", "1004727", "msg", "none-unit", "msg7", "1");
        MaxHost.awaitRecords("key", "1004727", "msg", "other-unit", "msg7", "1");
        // MAX's objects hold the current layer but no waterfall with an event id
        assertEquals(noFill(1, "error request id"), loadFails("no-event-unit", "pl1_a",
                new Listener(new Waterfall("").current("pl1_a", 0.002))));
        MaxHost.awaitRecords("msg1", "10", "msg", "no-event-unit");

        // With the fill cleared, AdxServer's code 4001 passes through as the mediated code, and
        // its message as the mediated message.
        AdxServer.clear();
        assertEquals(noFill(4001, "code: 4001, no fill: pl1"), loadFails("empty-unit", "pl1_a", maxListener("empty-unit")));
    }

    @Test
    public void showBeforeFillIsNotReady() throws Exception {
        // Showing with no load before it fails at once, with mediated code 2.
        Listener listener = new Listener();
        adapter.showInterstitialAd(new Params().ad("unit", "pl1_a"), activity, listener);
        assertEquals("onInterstitialAdDisplayFailed " + MaxAdapterError.AD_NOT_READY.getErrorCode() + " 2 not ready",
                listener.events.get(0));
    }

    @Test
    public void detectionIsTrackedOncePerAdUnitWhileFresh() throws Exception {
        AdxServer.fill("pl1", 3.0, null);
        // Two loads of one ad unit produce exactly one detection record, with msg1 10, because the
        // first detection is still fresh.
        for (int i = 0; i < 2; i++) {
            Listener listener = maxListener("detect-unit");
            MaxHost.createAdapter(activity);
            adapter.loadInterstitialAd(new Params().ad("detect-unit", "pl1_a"), activity, listener);
            listener.await("onInterstitialAdLoaded");
        }
        MaxHost.awaitRecords("msg1", "10", "msg", "detect-unit");
        assertEquals(1, MaxHost.records("msg1", "10", "msg", "detect-unit").size());
    }

    @Test
    public void loadedCallbackIsTrackedOnlyForTopOnAds() throws Exception {
        // Only the loaded callback for the TopOn ADX ad produces a record with msg1 3, carrying
        // its network placement in msg2; the AdMob ad produces none.
        Waterfall waterfall = waterfall("dev-unit").current("pl1_a", 0.002);
        ATDataUtils.trackMaxCallbackLoadedToDeveloper(activity, new Ad("dev-unit", "AdMob", "admob-1", 0.004, waterfall));
        ATDataUtils.trackMaxCallbackLoadedToDeveloper(activity, new Ad("dev-unit", "TopOn ADX", "pl1_a", 0.002, waterfall));
        JSONObject record = MaxHost.awaitRecords("msg1", "3").get(0);
        assertEquals("pl1_a", record.getString("msg2"));
        assertEquals(1, MaxHost.records("msg1", "3").size());
    }
}
