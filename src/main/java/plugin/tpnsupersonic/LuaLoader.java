package plugin.tpnsupersonic;

import android.os.Bundle;
import android.util.Log;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Bridges the IronSource SDK to the TPN ad layer: one interstitial slot and one rewarded-video
 * slot, each reported through its wrapper.
 */
public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {

    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

    private IronSource mMediationAgent;

    private String mUserId;
    private String mAppKey;

    /**
     * Set only by the rewarded callback and read when the video closes; it is cleared before each
     * show so a reward from an earlier video never carries over.
     */
    private boolean hasReward = false;

    /**
     * Rewarded videos are not loaded on request here; availability arrives through
     * onRewardedVideoAvailabilityChanged instead.
     */
    @Override
    public void cacheIncentivizedInterstitial() {
    }

    @Override
    public void showIncentivizedInterstitial() {
        if(this.hasIncentivizedInterstitialReady()){
            Log.d("TPSupersonic", "showIncentivizedInterstitial");
            // Cleared before showing so the close callback reports only a reward earned during
            // this video.
            hasReward = false;
            mMediationAgent.showRewardedVideo();
        }
    }

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        Log.d("TPSupersonic", "hasIncentivizedInterstitialReady");
        return mMediationAgent.isRewardedVideoAvailable();
    }

    @Override
    public void showInterstitial(String slotName) {
        if(this.hasInterstitialReady(slotName)){
            Log.d("TPSupersonic", "showInterstitial");
            // The slot name is passed through as the IronSource placement; readiness itself is not
            // checked per slot.
            IronSource.showInterstitial(slotName);
        }
    }

    @Override
    public void cacheInterstitial(String slotName) {
        // The slot name is ignored: IronSource keeps one interstitial, and readiness is reported
        // through onInterstitialAdReady or onInterstitialAdLoadFailed.
        IronSource.loadInterstitial();
    }

    @Override
    public boolean hasInterstitialReady(String slotName) {
        Log.d("TPSupersonic", "hasInterstitialReady");
        return IronSource.isInterstitialReady();
    }

    @Override
    protected void init(Bundle bundle) {
        mUserId = bundle.getString("userId");
        mAppKey = bundle.getString("appKey");

        // Listeners and the user id are set before init so that no callback or user attribution
        // from init is lost.
        IronSource.setRewardedVideoListener(mRewardedVideoListener);
        IronSource.setInterstitialListener(mInterstitialListener);
        IronSource.setUserId(mUserId);

        // Both init calls use the same app key; the first names the ad units explicitly, the
        // second uses the short form.
        IronSource.init(TPNEnvironment.getActivity(), mAppKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.init(TPNEnvironment.getActivity(), mAppKey);

        // Writes integration diagnostics to the device log; it does not change ad behaviour.
        IntegrationHelper.validateIntegration(TPNEnvironment.getActivity());
    }

    @Override
    protected void addWrappers() {
        // The wrapper fields are assigned here; the listeners dereference them, so callbacks must
        // not fire before addWrappers runs.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }
    /**
     * Forwards activity lifecycle to IronSource, which needs resume and pause to track the
     * foreground activity.
     */
    public void onResume() {
        super.onResume();
        IronSource.onResume(TPNEnvironment.getActivity());
    }

    public void onPause() {
        super.onPause();
        IronSource.onPause(TPNEnvironment.getActivity());
    }

    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        /**
         * Invoked when the RewardedVideo ad view has opened.
         */
        @Override
        public void onRewardedVideoAdOpened() {
        }

        /**
         * Invoked when the RewardedVideo ad view is about to be closed.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            // The reward flag is read before it is reset, so a rewarded callback that arrives
            // before close is what grants the reward.
            incentivizedInterstitialWrapper.notifyClosed(hasReward);
            hasReward = false;
        }

        /**
         * Invoked when there is a change in the ad availability status.
         *
         * @param available true when rewarded videos are available, false otherwise.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            incentivizedInterstitialWrapper.notifyAvailabilityChanged(available);
        }

        /**
         * Invoked when the user starts viewing the ad.
         */
        @Override
        public void onRewardedVideoAdStarted() {
        }

        /**
         * Invoked when the video has ended.
         */
        @Override
        public void onRewardedVideoAdEnded() {
        }

        /**
         * Invoked when the user completed the video and should be rewarded.
         */
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            hasReward = true;
        }

        /**
         * Invoked when the call to show a rewarded video has failed.
         */
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            // A failed show grants nothing and is reported as a failure, not a close.
            hasReward = false;
            incentivizedInterstitialWrapper.notifyFailed();
        }
    };

    /**
     * Intersitial Listener
     */
    InterstitialListener mInterstitialListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad is ready to be shown after load function was called.
         */
        public void onInterstitialAdReady() {
            // true marks a loaded interstitial; the failure callback below sends false for the
            // same event.
            interstitialWrapper.notifyInterstitialLoaded(true);
        }

        /**
         * invoked when there is no Interstitial Ad available after calling load function.
         */
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            interstitialWrapper.notifyInterstitialLoaded(false);
        }

        /**
         * Invoked when the Interstitial is Opened.
         */
        @Override
        public void onInterstitialAdOpened() {
        }

        /**
         * Invoked when the Interstitial is Closed.
         */
        @Override
        public void onInterstitialAdClosed() {
            interstitialWrapper.notifyInterstitialClosed();
        }

        /**
         * Invoked when the ad was opened and shown successfully.
         */
        @Override
        public void onInterstitialAdShowSucceeded() {

        }

        /**
         * Invoked when Interstitial ad failed to show.
         *
         * @param error - An object which represents the reason of showInterstitial failure.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            // A show failure is reported as a close so the caller is not left waiting for one.
            interstitialWrapper.notifyInterstitialClosed();
        }

        /**
         * Invoked when the end user clicked on the interstitial ad.
         */
        @Override
        public void onInterstitialAdClicked() {
            interstitialWrapper.notifyClicked();
        }
    };
}
