// Stand-in for the IronSource ad SDK (ads are not rebuilt): once started with an app key, rewarded
// video is available; a loaded interstitial is ready until shown. Showing plays the ad through its
// listener on the main thread. How the next ads play is set by a test's own call.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO }

    /** The simulated ads fail to show. */
    public static boolean adsFailToShow = false;
    /** The simulated viewer closes rewarded videos before their end. */
    public static boolean viewerSkipsVideos = false;

    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static String appKey;
    private static boolean rewardedVideoAvailable = false;
    private static boolean interstitialReady = false;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Only logs the id.
     */
    public static void setUserId(String userId) {
        Log.i("IronSource", "user id " + userId);
    }

    /**
     * Unlike the SDK, no ad is fetched: rewarded video becomes available as soon as a non-empty
     * key is given, whatever ad units are listed.
     */
    public static void init(Activity activity, String key, AD_UNIT... adUnits) {
        if (key == null || key.isEmpty()) return;
        appKey = key;
        if (!rewardedVideoAvailable) {
            rewardedVideoAvailable = true;
            post(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                }
            });
        }
    }

    /**
     * Empty here, as is onPause, while the SDK uses both to follow the activity's lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    /**
     * Unlike a real ad, the whole sequence of callbacks runs in one main-thread task with no delay
     * between them.
     */
    public static void showRewardedVideo() {
        post(new Runnable() {
            @Override
            public void run() {
                if (adsFailToShow) {
                    rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "Show failed"));
                    return;
                }
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onRewardedVideoAdStarted();
                if (!viewerSkipsVideos) {
                    rewardedVideoListener.onRewardedVideoAdEnded();
                    rewardedVideoListener.onRewardedVideoAdRewarded(new Placement());
                }
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void loadInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                if (appKey == null) {
                    interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "Init not called"));
                } else {
                    interstitialReady = true;
                    interstitialListener.onInterstitialAdReady();
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placementName) {
        interstitialReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (adsFailToShow) {
                    interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "Show failed"));
                    return;
                }
                interstitialListener.onInterstitialAdOpened();
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }
}
