/*
 * Serves interstitial and rewarded ads through the AdZone SDK, keyed by screen names mapped to
 * AdZone zone ids from the init parameters. Cache calls do not create SDK requests straight away;
 * they go into a queue that onInit drains once on the UI thread, and calls made after that are
 * posted directly. Each loaded request is stored by screen; the has* methods check whether it is
 * ready to show, and the show* methods play it and drop it, so every ad must be cached again
 * before the next show. SDK listener events are passed on to the two wrappers created in
 * addWrappers.
 */
package plugin.tpnadzone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdRequestListener;
import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.InitializationListener;
import com.fractionalmedia.sdk.RewardedAdRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interstitial and incentivized interstitial ad network backed by the AdZone SDK.
 */

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {
    /**
     * Maps a screen name to an AdZone zone id, read from the "interstitialIds" parameter.
     */
    private HashMap interstitialIds;
    private HashMap incentivizedIds;
    /**
     * The one screen whose zone id is used for every rewarded request; rewarded ads are stored and
     * looked up under this key.
     */
    private String incentivizedScreen;

    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

    /**
     * Holds at most one request per screen; caching the same screen again replaces the earlier
     * request.
     */
    private HashMap<String, AdRequest> interstitialRequests = new HashMap<String, AdRequest>();
    private HashMap<String, AdRequest> incentivizedRequests = new HashMap<String, AdRequest>();
    /**
     * Becomes null once drained; from then on, null means work can be posted directly. Every
     * access is made while holding the LuaLoader monitor.
     */
    private ArrayList<Runnable> afterInitRunnable = new ArrayList<Runnable>();

    /**
     * May run several times, from the SDK success or failure callback and from init itself; only
     * the first drain does work, and later runs find the list null and return.
     */
    private void onInit() {
        if (afterInitRunnable != null) {
            // Run the queued runnables on the UI thread.
            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Draining while holding the lock makes a concurrent runOnUiThreadAfterInit
                    // wait until the drain ends and then post directly, so queued work always runs
                    // before later work.
                    synchronized (LuaLoader.this) {
                        if (afterInitRunnable == null) {
                            return;
                        }

                        for (Runnable r : afterInitRunnable) {
                            r.run();
                        }

                        afterInitRunnable = null;
                    }
                }
            });
        }
    }

    /**
     * Checking the list and adding to it under one lock stops a runnable from being added after
     * the drain and never run.
     */
    private void runOnUiThreadAfterInit(Runnable r) {
        synchronized (this) {
            if (afterInitRunnable != null) {
                afterInitRunnable.add(r);
            } else {
                TPNEnvironment.runOnUiThread(r);
            }
        }
    }

    @Override
    protected void init(Bundle params) {
        interstitialIds = (HashMap)params.getSerializable("interstitialIds");
        incentivizedIds = (HashMap)params.getSerializable("incentivizedInterstitialIds");
        incentivizedScreen = params.getString("incentivizedInterstitialScreen");

        // All three parameters are required; a missing one aborts init before the SDK is started.
        if (interstitialIds == null) {
            throw new NullPointerException("Missing interstitialIds");
        }

        if (incentivizedIds == null) {
            throw new NullPointerException("Missing incentivizedIds");
        }

        if (incentivizedScreen == null) {
            throw new NullPointerException("Missing incentivizedScreen");
        }

        Activity activity = TPNEnvironment.getActivity();
        AdZone.Start(activity.getApplication(), new InitializationListener() {
            @Override
            public void onSuccess() {
                Log.d("TPAds", "AdZone initialized successfully.");
                // Called on failure as well, so queued cache requests still run and can report
                // their own load failure.
                onInit();
            }

            @Override
            public void onFailure(AdZoneError adZoneError) {
                Log.d("TPAds", "AdZone init failure: " + adZoneError.toString());
                onInit();
            }
        }, null);

        // Drains the queue right after starting the SDK, without waiting for either listener
        // callback above.
        onInit();
    }

    @Override
    protected void addWrappers() {
        // The references are kept because the request listeners report load, close and click
        // events through these wrappers.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }

    /**
     * Show is posted to the UI thread, but the entry is removed at once. A second call for the
     * same key finds nothing and does nothing, and hasAd reports false until the screen is cached
     * again.
     */
    private void showAd(HashMap<String, AdRequest> ads, String key) {
        final AdRequest request = ads.get(key);
        if (request != null) {
            TPNEnvironment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    request.Show();
                }
            });
            ads.remove(key);
        }
    }

    private boolean hasAd(HashMap<String, AdRequest> ads, String key) {
        AdRequest request = ads.get(key);
        // A stored request that is still loading or has failed counts as not ready.
        return request != null && request.getAdRequestState() == AdRequest.AdZoneAdRequestState.READYTOSHOW;
    }

    // TPNInterstitialNetwork interface
    @Override
    public void showInterstitial(String screen) {
        showAd(interstitialRequests, screen);
    }

    @Override
    public void cacheInterstitial(final String screen) {
        // The id is looked up on the calling thread, while the request itself is built later on
        // the UI thread after init.
        final String adZoneId = (String)interstitialIds.get(screen);
        runOnUiThreadAfterInit(new Runnable() {
            @Override
            public void run() {
                Activity activity = TPNEnvironment.getActivity();
                AdRequest request = AdZone.Interstitial(activity.getApplicationContext(), adZoneId, new AdRequestListener() {
                    @Override
                    public void OnLoaded(AdRequest adRequest) {
                        // Load results are reported per screen so the wrapper can tell which
                        // screen's ad finished.
                        interstitialWrapper.notifyInterstitialLoaded(true, screen);
                    }

                    @Override
                    public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
                        Log.d("TPAds", "Failed to load interstitial for screen "+screen+ "with id "+adZoneId+": " + adZoneError.toString());
                        interstitialWrapper.notifyInterstitialLoaded(false, screen);
                    }

                    @Override
                    public void OnExpanded(AdRequest adRequest) {
                    }

                    @Override
                    public void OnCollapsed(AdRequest adRequest) {
                        interstitialWrapper.notifyInterstitialClosed();
                    }

                    @Override
                    public void OnClicked(AdRequest adRequest) {
                        interstitialWrapper.notifyClicked();
                    }
                });

                // The request is stored before it finishes loading, so hasInterstitialReady
                // depends on its state rather than on whether it is present.
                interstitialRequests.put(screen, request);
            }
        });
    }

    @Override
    public boolean hasInterstitialReady(String screen) {
        return hasAd(interstitialRequests, screen);
    }

    // TPNIncentivizedInterstitialNetwork interface
    @Override
    public void cacheIncentivizedInterstitial() {
        final String screen = incentivizedScreen;
        final String adZoneId = (String)incentivizedIds.get(screen);
        runOnUiThreadAfterInit(new Runnable() {
            @Override
            public void run() {
                Activity activity = TPNEnvironment.getActivity();
                AdRequest request = AdZone.Rewarded(activity.getApplicationContext(), adZoneId, new RewardedAdRequestListener() {
                    // One flag per request, because each cache call creates a new listener; it
                    // stays false unless the SDK calls shouldRewardUser before the ad closes.
                    private boolean shouldReward = false;

                    @Override
                    public void shouldRewardUser() {
                        shouldReward = true;
                    }

                    @Override
                    public void OnLoaded(AdRequest adRequest) {
                        // Both the load result and a change in availability are reported for each
                        // outcome.
                        incentivizedInterstitialWrapper.notifyLoaded(true);
                        incentivizedInterstitialWrapper.notifyAvailabilityChanged(true);
                    }

                    @Override
                    public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
                        incentivizedInterstitialWrapper.notifyLoaded(false);
                        incentivizedInterstitialWrapper.notifyAvailabilityChanged(false);
                    }

                    @Override
                    public void OnExpanded(AdRequest adRequest) {
                    }

                    @Override
                    public void OnCollapsed(AdRequest adRequest) {
                        // The reward decision is made when the ad closes: if shouldRewardUser was
                        // never called, the close reports no reward.
                        incentivizedInterstitialWrapper.notifyClosed(shouldReward);
                    }

                    @Override
                    public void OnClicked(AdRequest adRequest) {
                        incentivizedInterstitialWrapper.notifyClicked();
                    }
                });

                // Stored under the fixed incentivized screen, replacing any earlier rewarded
                // request.
                incentivizedRequests.put(screen, request);
            }
        });
    }

    @Override
    public void showIncentivizedInterstitial() {
        showAd(incentivizedRequests, incentivizedScreen);
    }

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        return hasAd(incentivizedRequests, incentivizedScreen);
    }
}
