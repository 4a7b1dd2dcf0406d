// Stand-in for the AdZone ad SDK (ads are not rebuilt): starting succeeds, a request with an id
// loads and one without fails. Results come on the main thread, as the SDK's would. What the
// viewer does with a shown ad is set by a test's own call.
package com.fractionalmedia.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdZone {
    /** The simulated viewer clicks the ads shown. */
    public static boolean viewerClicks = false;
    /** The simulated viewer closes rewarded ads before their end. */
    public static boolean viewerSkipsVideos = false;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void Start(Context context, final InitializationListener listener, Object options) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public static AdRequest Interstitial(Context context, String adZoneId, AdRequestListener listener) {
        return new AdRequest(adZoneId, listener);
    }

    public static AdRequest Rewarded(Context context, String adZoneId, RewardedAdRequestListener listener) {
        return new AdRequest(adZoneId, listener);
    }
}
