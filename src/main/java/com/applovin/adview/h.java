/*
 * Runnable that, when run, reads a long from the held ap via g() and passes it, the activity's M
 * and true to AppLovinInterstitialActivity.access$7000.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ap;

class h implements Runnable {
    final AppLovinInterstitialActivity activity;
    final ap adView;

    h(AppLovinInterstitialActivity appLovinInterstitialActivity, ap apVar) {
        this.activity = appLovinInterstitialActivity;
        this.adView = apVar;
    }

    public void run() {
        long currentPlaytimeMillis = this.adView.g();
        AppLovinInterstitialActivity.access$7000(this.activity, this.activity.M, true, currentPlaytimeMillis);
    }
}
