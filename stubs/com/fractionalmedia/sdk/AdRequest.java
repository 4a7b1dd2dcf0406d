// Stand-in for an AdZone ad request: it loads when it has an id, and Show() expands and collapses
// the ad; a rewarded ad watched to its end tells its listener to reward the user first.
package com.fractionalmedia.sdk;

public class AdRequest {
    public enum AdZoneAdRequestState { LOADING, READYTOSHOW, FAILED, SHOWN }

    private final AdRequestListener listener;
    private AdZoneAdRequestState state = AdZoneAdRequestState.LOADING;

    AdRequest(final String adZoneId, AdRequestListener listener) {
        this.listener = listener;
        AdZone.post(new Runnable() {
            @Override
            public void run() {
                if (adZoneId != null) {
                    state = AdZoneAdRequestState.READYTOSHOW;
                    AdRequest.this.listener.OnLoaded(AdRequest.this);
                } else {
                    state = AdZoneAdRequestState.FAILED;
                    AdRequest.this.listener.OnFailed(AdRequest.this, new AdZoneError("No ad zone id"));
                }
            }
        });
    }

    public AdZoneAdRequestState getAdRequestState() {
        return state;
    }

    public void Show() {
        if (state != AdZoneAdRequestState.READYTOSHOW) return;
        state = AdZoneAdRequestState.SHOWN;
        AdZone.post(new Runnable() {
            @Override
            public void run() {
                listener.OnExpanded(AdRequest.this);
                if (AdZone.viewerClicks) listener.OnClicked(AdRequest.this);
                if (listener instanceof RewardedAdRequestListener && !AdZone.viewerSkipsVideos) {
                    ((RewardedAdRequestListener) listener).shouldRewardUser();
                }
                listener.OnCollapsed(AdRequest.this);
            }
        });
    }
}
