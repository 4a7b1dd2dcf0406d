package br.com.draderex.tpnads;

/**
 * A network that caches and shows rewarded interstitials.
 */
public interface TPNIncentivizedInterstitialNetwork {
	void cacheIncentivizedInterstitial();

	void showIncentivizedInterstitial();

	/**
	 * Whether a rewarded interstitial has been cached and can be shown.
	 */
	boolean hasIncentivizedInterstitialReady();
}
