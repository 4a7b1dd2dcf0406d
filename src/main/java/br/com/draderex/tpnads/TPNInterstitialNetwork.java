package br.com.draderex.tpnads;

/**
 * A network that caches and shows interstitials, each for a screen name (null for none).
 */
public interface TPNInterstitialNetwork {
	void cacheInterstitial(String screen);

	void showInterstitial(String screen);

	/**
	 * Asked for the same screen name given to cacheInterstitial, or null for none.
	 */
	boolean hasInterstitialReady(String screen);
}
