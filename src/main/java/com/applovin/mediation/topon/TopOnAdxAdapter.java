/*
 * Connects AppLovin MAX mediation to the TopOn SDK for banner-family, interstitial, rewarded and
 * native ads. initialize starts the TopOn SDK once per process from an "appId_appKey" server
 * value. Each load method takes the TopOn placement from MAX's third-party placement id, turns on
 * ADX mode for it, and passes the load to AdxLoadManager with a callback for that format.
 * handleLoadResultWithBid then checks the loaded top ad's eCPM against the bid floor from bidInfo
 * before reporting either a load or NO_FILL to MAX, and the show methods repeat the floor check.
 * Every load overwrites placementId, adUnitId and the ad objects, and the check, show and destroy
 * paths all read them; the strings "banner", "inter", "rv" and "native" choose the listener cast
 * everywhere.
 */
package com.applovin.mediation.topon;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.basead.adx.api.ATAdxSetting;
import com.anythink.core.basead.adx.api.IATAdxHandler;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeMaterial;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.api.NativeAd;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.topon.adapt.MaxMediationHandler;
import com.applovin.mediation.topon.common.ATDataUtils;
import com.applovin.mediation.topon.common.AdxLoadManager;
import com.applovin.mediation.topon.common.BidInfo;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the MAX ad-view, interstitial and rewarded interfaces; native loading and app-open
 * overrides come from the MediationAdapterBase methods this class overrides.
 */
public class TopOnAdxAdapter extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {
    private static final String logTag = "TopOnAdxAdapter";
    /**
     * Static, so every adapter instance in the process shares it: the first initialize call sets
     * it to true and later calls report success without running init again; a failed attempt sets
     * it back to false so the next call can retry.
     */
    private static final AtomicBoolean sdkInitialized = new AtomicBoolean();
    /**
     * The full id from MAX, for example "p1_extra"; placementId keeps only the part before the
     * first underscore, "p1".
     */
    String thirdPartyAdPlacementId;
    String placementId;
    /**
     * MAX ad unit id of the latest load; every tracking call in this class sends it.
     */
    private String adUnitId;
    /**
     * The native ad that renderNativeAd takes from nativeLoader; TopOnNativeAd binds views to it
     * and onDestroy releases it.
     */
    private NativeAd currentNativeAd;
    /**
     * A new one is created on each interstitial load; the price check and show both use it, while
     * interstitialListener is set only once a show actually goes ahead.
     */
    ATInterstitial interstitialAd;
    MaxInterstitialAdapterListener interstitialListener;
    /**
     * A new one is created on each rewarded load; rewardedListener is stored only when
     * showRewardedAd reaches show.
     */
    ATRewardVideoAd rewardVideoAd;
    MaxRewardedAdapterListener rewardedListener;
    /**
     * No load method here creates it, but the banner branch of handleLoadResultWithBid calls
     * checkAdStatus on it directly, so it must be set before a banner result is handled.
     */
    ATBannerView bannerView;
    // bidding
    BidInfo bidInfo;

    /** AppLovin -> MaxAdapter
     *  topon -> thirdPartyAdapter
    */
    public TopOnAdxAdapter(AppLovinSdk sdk) {

        super(sdk);
        // Copies MAX's verbose-logging setting into TopOnLog.debug; initialize later passes that
        // same flag to ATSDK.setNetworkLogDebug, so both SDKs log at the same level.
        TopOnLog.debug = sdk.getSettings().isVerboseLoggingEnabled();
        TopOnLog.logErrorWithTag(logTag , "TopOnAdxAdapter, adapterDebug: " + TopOnLog.debug);
    }

    @Override
    public String getSdkVersion() {
        // Read from the TopOn SDK on each call and reported to MAX as the mediated SDK version.
        return ATSDK.getSDKVersionName();
    }

    @Override
    public String getAdapterVersion() {
        // The same literal goes into mediation_platform_adapter_version during initialize; change
        // both together.
        return "1.1.5";
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener) {
        // sdk初始化参数
        TopOnLog.logErrorWithTag(logTag, "initialize: " + " getServerParameters -> "  + parameters.getServerParameters().toString() +
                "\n getCustomParameters -> "  + parameters.getCustomParameters() +
                "\n getLocalExtraParameters -> "  + parameters.getLocalExtraParameters().toString() +
                "\n getConsentString -> "  + parameters.getConsentString() +
                "\n hasUserConsent -> "  + parameters.hasUserConsent() +
                "\n isDoNotSell -> "  + parameters.isDoNotSell() +
                "\n isAgeRestrictedUser -> "  + parameters.isAgeRestrictedUser());
        // Only the caller that moves the flag from false to true runs initialization; any later or
        // concurrent caller goes to the else branch and gets success at once, even if the first
        // attempt is still running.
        if (sdkInitialized.compareAndSet(false, true)) {
            d("Initializing TopOn SDK..." );
            Log.i(logTag , "Initializing TopOn SDK..." );
            // Uses the base adapter's application context when MAX passes no activity.
            Context context = activity != null ? activity.getApplicationContext() : getApplicationContext();
            // 是否允许个性化广告
            setGdprConsent(parameters, context);
            // Stays null on success; any non-null value sends control to the shared failure block
            // after the try.
            String failInfo = null;
            try {
                // 判空
                Bundle serverParameters = parameters.getServerParameters();
                if (serverParameters != null) {
                    // If app_id is missing, split throws NullPointerException, and the catch below
                    // turns that into "init failed, " plus the exception message.
                    String app_id = serverParameters.getString("app_id");
                    //_  左侧为appId， _ 右侧为appKey
                    String[] split = app_id.split("_");
                    // Only one underscore is accepted: "id_key" gives appId "id" and appKey "key",
                    // while "a_b_c" (three parts) or "abc" (one part) ends with "init failed".
                    if (split != null && split.length == 2) {
                        String appId = split[0];
                        String appKey = split[1];
                        // 设置SDK调试日志
                        ATSDK.setNetworkLogDebug(TopOnLog.debug);
                        //检验状态上报
                        AdxLoadManager.getInstance().register(context, new MaxMediationHandler());
                        // 设置max打标自定义数据。
                        Map<String, Object>  map = new HashMap<String, Object>();
                        // Marks the traffic as coming through this MAX adapter; the map, the
                        // network log flag and the AdxLoadManager handler are all set before
                        // ATSDK.init runs.
                        map.put("mediation_platform", "max");
                        map.put("mediation_platform_adapter_version", "1.1.5");
                        ATSDK.initCustomMap(map);
                        // Success is reported as soon as init returns, not from any TopOn
                        // callback.
                        ATSDK.init(context, appId, appKey);
                        d("TopOn SDK init success");
                        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
                    } else {
                        failInfo = "init failed";
                    }
                } else {
                    failInfo = "init failed";
                }
            } catch (Throwable th) {
                // Catching Throwable means a malformed server bundle ends as a reported
                // initialization failure rather than an uncaught exception.
                failInfo = "init failed, " + th.getMessage();
            }

            if (failInfo != null) {
                e("TopOn  SDK init failed: " + failInfo);
                // Clearing the flag lets a later initialize call try the whole sequence again.
                sdkInitialized.set(false);
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, failInfo);
            }
        } else {
            // Initialization has already been claimed by an earlier call, so success is reported
            // with no further work.
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    /**
     * Banner, MREC and leader all load through this path under the one format string "banner".
     * Unlike interstitial and rewarded, no TopOn ad object is created here; BannerLoadCallback
     * gets the activity, MAX format and parameters instead.
     */
    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final MaxAdFormat maxAdFormat, final Activity activity, final MaxAdViewAdapterListener maxAdViewAdapterListener) {
        /**
         * adUnitId 就是max的id
         */
        this.adUnitId = maxAdapterResponseParameters.getAdUnitId();
        this.thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        TopOnLog.logInfo("loadAdViewAd: thirdPartyAdPlacementId -> " + thirdPartyAdPlacementId);
        // topon广告位
        if (thirdPartyAdPlacementId != null) {
            // Parsing works like this: "p1_x" gives "p1", "p1" gives "p1", and "" gives "", which
            // fails the empty check below. If MAX sends null, placementId keeps whatever value
            // this instance's previous load set.
            String[] split = thirdPartyAdPlacementId.split("_");
            // placementID
            if (split != null && split.length > 0) {
                placementId = split[0];
            }
        }
        // 检验状态
        ATDataUtils.checkToStartDetectMaxAd(activity.getApplicationContext(), adUnitId,
                placementId, thirdPartyAdPlacementId, maxAdViewAdapterListener, createFormatParams("banner"));
        // The detect call above runs before this test, so it also sees an empty placement.
        // Failures here use detect code 0, which notifyLoadFailed sends to the detect tracking
        // call.
        if (TextUtils.isEmpty(placementId)) {
            //状态回调
            notifyLoadFailed(maxAdViewAdapterListener, MaxAdapterError.INTERNAL_ERROR, "banner", 0, "error params: placement id");
            return;
        }

        // Runs on each load after the placement check, so an empty id never gets here, and always
        // before AdxLoadManager is asked to load.
        ATAdxSetting.getInstance().openAdxNetworkMode(placementId); // 打开adx功能
        // 加载
        AdxLoadManager adxLoadManager = AdxLoadManager.getInstance();
        // The format map carries key_format "banner". The callback receives this adapter and the
        // MAX listener so the result can be reported for this placement.
        adxLoadManager.loadAd(activity.getApplicationContext(), maxAdapterResponseParameters.getAdUnitId(), thirdPartyAdPlacementId, placementId, createFormatParams("banner"),
                new BannerLoadCallback(this, maxAdViewAdapterListener, activity, maxAdFormat, maxAdapterResponseParameters));
    }

    /**
     * Follows the banner path for parsing, detection and the empty check, but first creates the
     * ATInterstitial that later checks and shows depend on.
     */
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        this.adUnitId = maxAdapterResponseParameters.getAdUnitId();
        this.thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        TopOnLog.logInfo("loadInterstitialAd: thirdPartyAdPlacementId -> " + thirdPartyAdPlacementId);

        if (thirdPartyAdPlacementId != null) {
            String[] split = thirdPartyAdPlacementId.split("_");
            if (split != null && split.length > 0) {
                placementId = split[0];
            }
        }
        // 检验状态
        ATDataUtils.checkToStartDetectMaxAd(activity.getApplicationContext(), adUnitId,
                placementId, thirdPartyAdPlacementId, maxInterstitialAdapterListener, createFormatParams("inter"));
        if (TextUtils.isEmpty(placementId)) {
            //状态回调
            notifyLoadFailed(maxInterstitialAdapterListener, MaxAdapterError.INTERNAL_ERROR, "inter", 0, "error params: placement id");
            return;
        }


        ATAdxSetting.getInstance().openAdxNetworkMode(placementId); // 打开adx功能
        // Created on the application context before the load starts, replacing any earlier
        // instance; handleLoadResultWithBid and showInterstitialAd call checkAdStatus and
        // isAdReady on this field.
        interstitialAd = new ATInterstitial(activity.getApplicationContext(), placementId);
        AdxLoadManager adxLoadManager = AdxLoadManager.getInstance();
        adxLoadManager.loadAd(activity.getApplicationContext(), maxAdapterResponseParameters.getAdUnitId(), thirdPartyAdPlacementId, placementId, createFormatParams("inter"),
                new InterstitialLoadCallback(this, maxInterstitialAdapterListener, maxAdapterResponseParameters, activity));
    }

    /**
     * Follows the interstitial path, using the format string "rv" and an ATRewardVideoAd.
     */
    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxRewardedAdapterListener maxRewardedAdapterListener) {
        this.adUnitId = maxAdapterResponseParameters.getAdUnitId();
        this.thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        TopOnLog.logInfo("loadRewardedAd: thirdPartyAdPlacementId -> " + thirdPartyAdPlacementId);

        if (thirdPartyAdPlacementId != null) {
            String[] split = thirdPartyAdPlacementId.split("_");
            if (split != null && split.length > 0) {
                placementId = split[0];
            }
        }
        // 检验状态
        ATDataUtils.checkToStartDetectMaxAd(activity.getApplicationContext(), adUnitId,
                placementId, thirdPartyAdPlacementId, maxRewardedAdapterListener, createFormatParams("rv"));
        if (TextUtils.isEmpty(placementId)) {
            //状态回调
            notifyLoadFailed(maxRewardedAdapterListener, MaxAdapterError.INTERNAL_ERROR, "rv", 0, "error params: placement id");
            return;
        }

        ATAdxSetting.getInstance().openAdxNetworkMode(placementId); // 打开adx功能
        // Must exist before the result arrives, because the "rv" branch of handleLoadResultWithBid
        // and showRewardedAd read this field.
        rewardVideoAd = new ATRewardVideoAd(activity.getApplicationContext(), placementId);
        AdxLoadManager adxLoadManager = AdxLoadManager.getInstance();
        adxLoadManager.loadAd(activity.getApplicationContext(), maxAdapterResponseParameters.getAdUnitId(), thirdPartyAdPlacementId, placementId, createFormatParams("rv"),
                new RewardedLoadCallback(this, maxRewardedAdapterListener, maxAdapterResponseParameters, activity));
    }

    /**
     * Follows the same parsing and checks under "native"; the loaded ad is taken out of
     * nativeLoader later, in renderNativeAd.
     */
    @Override
    public void loadNativeAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxNativeAdAdapterListener maxNativeAdAdapterListener) {
        this.adUnitId = maxAdapterResponseParameters.getAdUnitId();
        this.thirdPartyAdPlacementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
        TopOnLog.logInfo("loadNativeAd: thirdPartyAdPlacementId -> " + thirdPartyAdPlacementId);

        if (thirdPartyAdPlacementId != null) {
            String[] split = thirdPartyAdPlacementId.split("_");
            if (split != null && split.length > 0) {
                placementId = split[0];
            }
        }
        // 检验状态
        ATDataUtils.checkToStartDetectMaxAd(activity.getApplicationContext(), adUnitId,
                placementId, thirdPartyAdPlacementId, maxNativeAdAdapterListener, createFormatParams("native"));
        if (TextUtils.isEmpty(placementId)) {
            //状态回调
            notifyLoadFailed(maxNativeAdAdapterListener, MaxAdapterError.INTERNAL_ERROR, "native", 0, "error params: placement id");
            return;
        }
        ATAdxSetting.getInstance().openAdxNetworkMode(placementId); // 打开adx功能
        // Built with the activity itself, not its application context, and with a null listener;
        // load events arrive through NativeLoadCallback via AdxLoadManager.
        nativeLoader = new ATNative(activity, placementId, null);
        AdxLoadManager adxLoadManager = AdxLoadManager.getInstance();
        adxLoadManager.loadAd(activity.getApplicationContext(), maxAdapterResponseParameters.getAdUnitId(), thirdPartyAdPlacementId, placementId, createFormatParams("native"),
                new NativeLoadCallback(this, maxNativeAdAdapterListener, maxAdapterResponseParameters));
    }

    @Override
    public void onDestroy() {
        // Removes listeners so that no more TopOn events reach MAX listeners. Native and banner
        // objects are also destroyed, while interstitial and rewarded objects only lose their
        // listener.
        Log.e(logTag, "onDestroy: " + thirdPartyAdPlacementId);
        // Rewarded Ads
        if (rewardVideoAd != null) {
            rewardVideoAd.setAdListener(null);
        }
        // Interstitial
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }
        // native
        if (currentNativeAd != null) {
            currentNativeAd.setNativeEventListener(null);
            currentNativeAd.destory();
        }
        // banner
        if (bannerView != null) {
            bannerView.setBannerAdListener(null);
            bannerView.destroy();
        }
    }

    /**
     * Shows only when the ad is ready. When a bid floor above zero is set, the top cached ad's
     * eCPM must reach it: with floor 2.0, a top eCPM of 1.5 tracks event "9" and fails with "error
     * price", while 2.0 is shown. Missing top info counts as eCPM 0.0 and so fails any positive
     * floor.
     */
    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        TopOnLog.logError("showRewardedAd -- : " + thirdPartyAdPlacementId);
        if (rewardVideoAd != null && rewardVideoAd.isAdReady()) {
            //检测置换下来的价格
            double bidFloorPrice = getBidFloorPrice();
            if (bidFloorPrice > 0) {
                // 在展示广告之前选择广告源。
                ATAdStatusInfo checkBestAdStatusInfo = rewardVideoAd.checkAdStatus();
                ATAdInfo topAdInfo = null;
                if (checkBestAdStatusInfo != null) {
                    topAdInfo = checkBestAdStatusInfo.getATTopAdInfo();
                }
                double ecpm = (topAdInfo != null) ? topAdInfo.getEcpm() : 0.0;
                if (ecpm < bidFloorPrice) {
                    trackAdEvent("9", topAdInfo);
                    maxRewardedAdapterListener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_NOT_READY, 2, "error price"));
                    return;
                }
            }
            // The listener is stored only on this path, just before show, so display events are
            // tied to the show that started them.
            this.rewardedListener = maxRewardedAdapterListener;
            rewardVideoAd.show(activity);
        } else {
            // A missing or unready ad fails with AD_NOT_READY and detect code 2, and no event is
            // tracked.
            maxRewardedAdapterListener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_NOT_READY, 2, "not ready"));
        }
    }

    /**
     * App-open ads are not handled by this adapter; the base class behaviour applies.
     */
    @Override
    public void loadAppOpenAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final Activity activity, final MaxAppOpenAdapterListener maxAppOpenAdapterListener) {
        super.loadAppOpenAd(maxAdapterResponseParameters, activity, maxAppOpenAdapterListener);
    }

    /**
     * Follows the same ready and floor logic as showRewardedAd, using the interstitial object and
     * listener.
     */
    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        String TAG = logTag + " showAd";
        TopOnLog.logError(TAG + " -- placementId: " + thirdPartyAdPlacementId);
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            //检测置换下来的价格
            double bidFloorPrice = getBidFloorPrice();
            if (bidFloorPrice > 0) {
                // 在展示广告之前选择广告源。
                ATAdStatusInfo checkBestAdStatusInfo = interstitialAd.checkAdStatus();
                ATAdInfo topAdInfo = null;
                if (checkBestAdStatusInfo != null) {
                    topAdInfo = checkBestAdStatusInfo.getATTopAdInfo();
                }
                double ecpm = (topAdInfo != null) ? topAdInfo.getEcpm() : 0.0;
                if (ecpm < bidFloorPrice) {
                    trackAdEvent("9", topAdInfo);
                    maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_NOT_READY, 2, "error price"));
                    return;
                }
            }
            // Stored only once the floor check has passed, right before show.
            interstitialListener = maxInterstitialAdapterListener;
            interstitialAd.show(activity);
        } else {
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_NOT_READY, 2, "not ready"));
        }
    }

    @Override
    public void showAppOpenAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxAppOpenAdapterListener maxAppOpenAdapterListener) {
        super.showAppOpenAd(maxAdapterResponseParameters, activity, maxAppOpenAdapterListener);
    }

    /**
     * Gives width and height pairs for MAX view formats: BANNER {320, 50}, MREC {300, 250}, LEADER
     * {728, 90}. Any other format, null included, throws IllegalArgumentException.
     */
    static int[] getAdSize(MaxAdFormat maxAdFormat) {
        if (MaxAdFormat.BANNER == maxAdFormat) {
            return new int[]{320, 50};
        } else if (MaxAdFormat.MREC == maxAdFormat) {
            return new int[]{300, 250};
        } else if (MaxAdFormat.LEADER == maxAdFormat) {
            return new int[]{728, 90};
        } else {
            throw new IllegalArgumentException("Invalid ad format: " + maxAdFormat);
        }
    }

    //region -------------- 工具方法具体实现 --------------------------

    private double getBidFloorPrice() {
        // Returns 0.0 unless bidInfo exists, reports itself valid and holds a bid. A result of 0.0
        // turns off the show-time checks and lets any eCPM pass in handleLoadResultWithBid, since
        // 0.0 >= 0.0.
        return (bidInfo != null && bidInfo.isValid() && bidInfo.getBid() != null) ? bidInfo.getBid().getBidFloor(): 0.0;
    }

    /**
     * Overriding with a plain super call declares the member in this class's package, so classes
     * in com.applovin.mediation.topon can reach it through Java's protected package access.
     */
    @Override
    protected Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * Declared here for the same package access as getApplicationContext; the base implementation
     * does the work.
     */
    @Override
    protected Future<Drawable> createDrawableFuture(final String url, final Resources resources) {
        return super.createDrawableFuture(url, resources);
    }

    /**
     * Same package-access override; the message and throwable go unchanged to the base logger.
     */
    @Override
    protected void log(final String message, final Throwable th) {
        super.log(message, th);
    }

    /**
     * Same package-access override; the reward comes from the base class.
     */
    @Override
    protected MaxReward getReward() {
        return super.getReward();
    }

    /**
     * Lets other classes in this package log under the same tag.
     */
    static String getLogTag () {
        return logTag;
    }

    /** 获取max设置的是否允许个性化广告， 0 开、 1 关*/
    private void setGdprConsent(final MaxAdapterParameters parameters, final Context context) {
        // hasUserConsent returns a Boolean. Null leaves TopOn's data level untouched, false sets
        // level 1 and true sets level 0.
        final Boolean userConsent = parameters.hasUserConsent();
        if (userConsent != null) {
            ATSDK.setGDPRUploadDataLevel(context, (!userConsent) ? 1 : 0);
        }
    }

    //广告变价、考虑价格
    private void handleLoadedAdWithFloor(EcpmFloorInfo ecpmFloorInfo, String format, Object obj) {
        String checkInfo = "";
        ATAdStatusInfo checkAdStatusInfo = null;
        switch (format) {
            case "banner":
                checkAdStatusInfo =  bannerView.checkAdStatus();
                break;
            case "native":
                checkAdStatusInfo =  nativeLoader.checkAdStatus();
                break;
            case "rv":
                checkAdStatusInfo =  rewardVideoAd.checkAdStatus();
                break;
            case "inter":
                checkAdStatusInfo =  interstitialAd.checkAdStatus();
                break;
        }
        ATAdInfo checkTopAdInfo = (checkAdStatusInfo != null) ? checkAdStatusInfo.getATTopAdInfo() : null;
        double checkRevenue = (checkTopAdInfo != null) ? checkTopAdInfo.getPublisherRevenue() : 0.0;
        double impressionRevenue = (ecpmFloorInfo != null) ? ecpmFloorInfo.floorPrice : 0.0;
        if (checkRevenue >= impressionRevenue) {
            if (WaterfallHelper.debug) {
                checkInfo = "checkRevenue: " + checkRevenue + ", impressionRevenue: " + impressionRevenue;
            }
            TopOnLog.logError(logTag + " placementId: " + thirdPartyAdPlacementId + ", check price, meet ecpm floor -- \n" +
                    checkInfo);
            switch (format) {
                case "banner":
                    WaterfallHelper.clearLoadResult("banner", placementId);
                    bannerView.timeUpRefreshView();
                    ((MaxAdViewAdapterListener)obj).onAdViewAdLoaded(bannerView);
                    break;
                case "native":
                    WaterfallHelper.clearLoadResult("native", placementId);
                    renderNativeAd((MaxNativeAdAdapterListener)obj);
                    break;
                case "rv":
                    WaterfallHelper.clearLoadResult("rv", placementId);
                    ((MaxRewardedAdapterListener)obj).onRewardedAdLoaded();
                    break;
                case "inter":
                    WaterfallHelper.clearLoadResult("inter", placementId);
                    ((MaxInterstitialAdapterListener)obj).onInterstitialAdLoaded();
                    break;
            }
        } else {
            if (WaterfallHelper.debug) {
                checkInfo = "checkRevenue: " + checkRevenue + ", impressionRevenue: " + impressionRevenue;
            }
            TopOnLog.logError(logTag + " placementId: " + thirdPartyAdPlacementId + ", check price, no meet ecpm floor -- \n" +
                    checkInfo);
            MaxAdapterError maxAdError = new MaxAdapterError(MaxAdapterError.NO_FILL.getErrorCode(), MaxAdapterError.NO_FILL.getErrorMessage(),
                    1, "no meet ecpm floor");
            switch (format) {
                case "banner":
                    ((MaxAdViewAdapterListener)obj).onAdViewAdLoadFailed(maxAdError);
                    break;
                case "native":
                    ((MaxNativeAdAdapterListener)obj).onNativeAdLoadFailed(maxAdError);
                    break;
                case "rv":
                    ((MaxRewardedAdapterListener)obj).onRewardedAdLoadFailed(maxAdError);
                    break;
                case "inter":
                    ((MaxInterstitialAdapterListener)obj).onInterstitialAdLoadFailed(maxAdError);
                    break;
            }
        }
    }

    /**
     * Replaced on each native load; answers checkAdStatus for the native price check and supplies
     * the ad that renderNativeAd takes.
     */
    ATNative nativeLoader;
    // 渲染
    private void renderNativeAd(final MaxNativeAdAdapterListener nativeListener) {
        // Taking the ad from the loader; if nothing is cached, a non-null listener gets NO_FILL
        // with detect code 1 and the method stops before any binding.
        currentNativeAd = nativeLoader.getNativeAd();
        if (currentNativeAd == null) {
            String TAG = logTag + " onNativeAdLoadFail";
            TopOnLog.logInfo(TAG + ", placementId: " + thirdPartyAdPlacementId + ", nativeAd = null");
            if (nativeListener != null) {
                MaxAdapterError error = new MaxAdapterError(MaxAdapterError.NO_FILL.getErrorCode(), MaxAdapterError.NO_FILL.getErrorMessage(), 1, "getNativeAd = null");
                nativeListener.onNativeAdLoadFailed(error);
            }
            return;
        }
        //设置广告交互监听
        currentNativeAd.setNativeEventListener(new ATNativeEventListener() {
            // Only impressions and clicks go to MAX (the displayed callback gets null extra info);
            // the three video callbacks below do nothing.
            @Override
            public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                if (null != nativeListener) {
                    nativeListener.onNativeAdDisplayed(null);
                }
            }

            @Override
            public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                if (null != nativeListener) {
                    nativeListener.onNativeAdClicked();
                }
            }

            @Override
            public void onAdVideoStart(ATNativeAdView view) {
            }

            @Override
            public void onAdVideoEnd(ATNativeAdView view) {
            }

            @Override
            public void onAdVideoProgress(ATNativeAdView view, int i) {
            }

        });


        // Title, description, call-to-action and the media view are copied from the TopOn material
        // into the MAX builder right away.
        final ATNativeMaterial adMaterial = currentNativeAd.getAdMaterial();
        final View mediaView = adMaterial.getAdMediaView();
        TopOnLog.logNativeMaterial(adMaterial);
        final MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                .setAdFormat(MaxAdFormat.NATIVE)
                .setTitle(adMaterial.getTitle())
                .setBody(adMaterial.getDescriptionText())
                .setCallToAction(adMaterial.getCallToActionText())
                .setMediaView(mediaView);
        // Image URLs are not loaded here. The builder, both URLs, the media view, the material and
        // the listener go to a NativeAdAssembler task on MAX's caching executor, so renderNativeAd
        // returns before that task runs.
        final String iconUrl = adMaterial.getIconImageUrl();
        final String mainImageUrl = adMaterial.getMainImageUrl();

        getCachingExecutorService().submit(new NativeAdAssembler(this, iconUrl, builder, mediaView, mainImageUrl, adMaterial, nativeListener));
    }

    /**
     * An inner class, so it reads the adapter's currentNativeAd when views are bound rather than
     * holding its own copy.
     */
    class TopOnNativeAd extends MaxNativeAd {
        public TopOnNativeAd(final Builder builder) {
            super(builder);
        }

        @Override
        public boolean prepareForInteraction(final List<View> list, final ViewGroup container) {
            // Returns false only in this case; MAX then treats view registration as failed.
            if (currentNativeAd == null) {
                e("Failed to register native ad views: native ad is null.");
                return false;
            }

            // Binding happens only for a MaxNativeAdView container; any other ViewGroup is skipped
            // and the method still returns true.
            if (container instanceof MaxNativeAdView) {
                final MaxNativeAdView maxNativeAdView = (MaxNativeAdView) container;
                final ATNativeAdView atNativeAdView = new ATNativeAdView(maxNativeAdView.getContext());
                final View mainView = maxNativeAdView.getMainView();

                //添加views
                maxNativeAdView.removeView(mainView);
                maxNativeAdView.addView(atNativeAdView);

                try {
                    currentNativeAd.renderAdContainer(atNativeAdView, mainView);
                } catch (final Throwable th) {
                    // Render failures are rethrown unchecked and reach the MAX caller of
                    // prepareForInteraction.
                    throw new RuntimeException(th);
                }
                // Maps MAX's slots onto TopOn's prepare info: the options group acts as the ad
                // logo, the media group as the main image, and the removed main view as the
                // parent.
                ATNativePrepareInfo info = new ATNativePrepareInfo();
                info.setTitleView(maxNativeAdView.getTitleTextView());
                info.setDescView(maxNativeAdView.getBodyTextView());
                info.setCtaView(maxNativeAdView.getCallToActionButton());
                // 需填入ADLogoView
                info.setAdLogoView(maxNativeAdView.getOptionsContentViewGroup());
                // 广告主视图
                info.setParentView(mainView);
                info.setMainImageView(maxNativeAdView.getMediaContentViewGroup());
                info.setIconView(maxNativeAdView.getIconImageView());
                // A null list leaves the click view list unset in the prepare info.
                if (list != null) {
                    info.setClickViewList(list);
                }

                // Prepares the ATNativeAdView that now sits inside the MAX view, with the views
                // mapped above.
                currentNativeAd.prepare(atNativeAdView, info);
            }
            return true;
        }

        @Override
        public void prepareViewForInteraction(final MaxNativeAdView maxNativeAdView) {
            // Collects up to five clickable views (title, advertiser, body, call-to-action, icon)
            // and skips any that are null; media and options views are not added.
            final List<View> clickableViews = new ArrayList<>(5);
            if (maxNativeAdView.getTitleTextView() != null) {
                clickableViews.add(maxNativeAdView.getTitleTextView());
            }
            if (maxNativeAdView.getAdvertiserTextView() != null) {
                clickableViews.add(maxNativeAdView.getAdvertiserTextView());
            }
            if (maxNativeAdView.getBodyTextView() != null) {
                clickableViews.add(maxNativeAdView.getBodyTextView());
            }
            if (maxNativeAdView.getCallToActionButton() != null) {
                clickableViews.add(maxNativeAdView.getCallToActionButton());
            }
            if (maxNativeAdView.getIconImageView() != null) {
                clickableViews.add(maxNativeAdView.getIconImageView());
            }
            this.prepareForInteraction(clickableViews, maxNativeAdView);
        }
    }

    // 上报
    final void notifyLoadFailed(Object listener, MaxAdapterError errorInfo, String format,
                                         int errorDetectCode, String errorMsg) {
        // Keeps the code and message of errorInfo and adds the detect code and text, for example
        // INTERNAL_ERROR with 0 and "error params: placement id".
        MaxAdapterError error = new MaxAdapterError(errorInfo.getErrorCode(), errorInfo.getErrorMessage(), errorDetectCode, errorMsg);
        // -1 stands in for the rank when no bid info has been set.
        int rank = (bidInfo != null) ? bidInfo.getRank() : -1;
        // Detect codes 0 and 1 go to the detect tracking call; any other code is tracked with the
        // current floor, a revenue of 0.0 and reason "2".
        if (errorDetectCode == 1
                || errorDetectCode == 0 ) {
            ATDataUtils.trackMaxAdLoadFailByDetect(getApplicationContext(), format, adUnitId, thirdPartyAdPlacementId, placementId, rank);
        } else {
            double impressionEcpm = getBidFloorPrice();
            ATDataUtils.trackMaxAdLoadFail(getApplicationContext(), format, adUnitId, thirdPartyAdPlacementId, placementId, impressionEcpm, rank , 0.0, "2");
        }
        // The listener must be the MAX listener type for this format or the cast throws
        // ClassCastException; an unknown format is still tracked but gets no callback.
        switch (format) {
            case "banner":
                ((MaxAdViewAdapterListener)listener).onAdViewAdLoadFailed(error);
                break;
            case "native":
                ((MaxNativeAdAdapterListener)listener).onNativeAdLoadFailed(error);
                break;
            case "rv":
                ((MaxRewardedAdapterListener)listener).onRewardedAdLoadFailed(error);
                break;
            case "inter":
                ((MaxInterstitialAdapterListener)listener).onInterstitialAdLoadFailed(error);
                break;
        }
    }

    /**
     * Uses the field bidInfo for both floor and rank, through getBidFloorPrice and this.bidInfo.
     * The ad object for the format must be non-null, because checkAdStatus is called on it without
     * a null check.
     */
    void handleLoadResultWithBid(BidInfo bidInfo, String format, Object obj) {
        String checkInfo = "";
        ATAdStatusInfo checkAdStatusInfo = null;
        switch (format) {
            case "banner":
                checkAdStatusInfo =  bannerView.checkAdStatus();
                break;
            case "native":
                checkAdStatusInfo =  nativeLoader.checkAdStatus();
                break;
            case "rv":
                checkAdStatusInfo =  rewardVideoAd.checkAdStatus();
                break;
            case "inter":
                checkAdStatusInfo =  interstitialAd.checkAdStatus();
                break;
        }
        ATAdInfo checkTopAdInfo = null;
        // Stays 0.0 when there is no status or top ad info, which passes only when the floor is
        // also 0.0.
        double checkEcpm = 0.0;
        if (checkAdStatusInfo != null) {
            checkTopAdInfo = checkAdStatusInfo.getATTopAdInfo();
            checkEcpm = (checkTopAdInfo != null) ? checkTopAdInfo.getEcpm() : 0.0;
        }
        double impressionEcpm = getBidFloorPrice();
        int rank = (this.bidInfo != null) ? this.bidInfo.getRank() : -1;
        // Example: with floor 2.5, a checkEcpm of 3.0 tracks success with reason "" and reports a
        // load; a checkEcpm of 1.0 tracks failure with reason "3", sends a loss notice and reports
        // NO_FILL with detect code 1.
        if (checkEcpm >= impressionEcpm) {
            ATDataUtils.trackMaxAdLoadResult(getApplicationContext(), true, format, adUnitId, thirdPartyAdPlacementId,
                    placementId, true, impressionEcpm, rank, checkEcpm, "");
            if (WaterfallHelper.debug) {
                checkInfo = "checkEcpm: " + checkEcpm + ", impressionEcpm: " + impressionEcpm;
            }
            TopOnLog.logError(logTag + " placementId: " + thirdPartyAdPlacementId + ", check price, meet ecpm floor -- \n" +
                    checkInfo);
            switch (format) {
                case "banner":
                    // The banner is refreshed before the view goes to MAX as loaded.
                    bannerView.timeUpRefreshView();
                    ((MaxAdViewAdapterListener)obj).onAdViewAdLoaded(bannerView);
                    break;
                case "native":
                    // Native success carries on in renderNativeAd, which can still report NO_FILL
                    // if the loader has no ad to give.
                    renderNativeAd((MaxNativeAdAdapterListener)obj);
                    break;
                case "rv":
                    ((MaxRewardedAdapterListener)obj).onRewardedAdLoaded();
                    break;
                case "inter":
                    ((MaxInterstitialAdapterListener)obj).onInterstitialAdLoaded();
                    break;
            }
        } else {
            ATDataUtils.trackMaxAdLoadResult(getApplicationContext(), false, format, adUnitId, thirdPartyAdPlacementId,
                    placementId, true, impressionEcpm, rank, checkEcpm, "3");
            if (WaterfallHelper.debug) {
                checkInfo = "checkEcpm: " + checkEcpm + ", impressionEcpm: " + impressionEcpm;
            }
            TopOnLog.logError(logTag + " placementId: " + thirdPartyAdPlacementId + ", check price, no meet ecpm floor -- \n" +
                    checkInfo);
            MaxAdapterError maxAdError = new MaxAdapterError(MaxAdapterError.NO_FILL.getErrorCode(), MaxAdapterError.NO_FILL.getErrorMessage(),
                    1, "no meet ecpm floor");

            // 回调告知adx， 竞价失败，失败原因是竞价LOSS
            TopOnLog.logError(logTag + " placementId: " + thirdPartyAdPlacementId + ", send loss");
            // The loss goes out only when the top ad info carries an ADX handler, with the floor
            // as the price that beat it.
            IATAdxHandler iatAdxHandler = (checkTopAdInfo != null) ? checkTopAdInfo.getAdxHandler() : null;
            if (iatAdxHandler != null) {
                iatAdxHandler.notifyLose(IATAdxHandler.LOSS_REASON.LOSS_TO_AUCTION_FLOOR, impressionEcpm, null);
            }

            // The same NO_FILL error goes to whichever listener type the format string selects.
            switch (format) {
                case "banner":
                    ((MaxAdViewAdapterListener)obj).onAdViewAdLoadFailed(maxAdError);
                    break;
                case "native":
                    ((MaxNativeAdAdapterListener)obj).onNativeAdLoadFailed(maxAdError);
                    break;
                case "rv":
                    ((MaxRewardedAdapterListener)obj).onRewardedAdLoadFailed(maxAdError);
                    break;
                case "inter":
                    ((MaxInterstitialAdapterListener)obj).onInterstitialAdLoadFailed(maxAdError);
                    break;
            }
        }
    }

    private void trackAdEvent(String event, ATAdInfo checkTopAdInfo) {
        // Sends the current placement, ad unit and third-party ids together with the fixed
        // arguments null and -1; the show methods use it with event "9" when the floor check
        // refuses a show.
        ATDataUtils.trackEvent(getApplicationContext(), event, this.placementId, adUnitId, thirdPartyAdPlacementId, null, checkTopAdInfo, -1);
    }

    private Map<String, Object> createFormatParams(String format) {
        // A new map on every call with the single key "key_format"; its values are the same format
        // strings the switch statements check.
        Map<String, Object>  map = new HashMap<>();
        map.put("key_format", format);
        return map;
    }

    final void reset() {}

    //endregion
}
