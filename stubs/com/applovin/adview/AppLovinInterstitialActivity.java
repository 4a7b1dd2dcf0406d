// Stand-in for AppLovin's interstitial activity (ads are not rebuilt): it keeps what it is told of
// its video's position and length.
package com.applovin.adview;

import android.app.Activity;

import com.applovin.impl.adview.ap;

public class AppLovinInterstitialActivity extends Activity {
    /** The video view. */
    ap M;
    long videoPosition = -1;
    long videoLength = -1;

    static void access$7000(AppLovinInterstitialActivity activity, ap videoView, boolean isPosition, long millis) {
        if (isPosition) {
            activity.videoPosition = millis;
        } else {
            activity.videoLength = millis;
        }
    }
}
