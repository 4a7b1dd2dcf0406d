/*
 * Same shape as h, but it reads the long via h() on the held ap and passes false as the flag to
 * AppLovinInterstitialActivity.access$7000.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ap;

class i implements Runnable {
    final AppLovinInterstitialActivity activity;
    final ap adView;

    i(AppLovinInterstitialActivity appLovinInterstitialActivity, ap apVar) {
        this.activity = appLovinInterstitialActivity;
        this.adView = apVar;
    }

    public void run() {
        long videoLength = this.adView.h();
        AppLovinInterstitialActivity.access$7000(this.activity, this.activity.M, false, videoLength);
    }
}
