/*
 * Drives the ad modules from Lua and checks the callbacks they record: loaded, clicked, closed and
 * availability events with their arguments, and readiness before and after showing. Static flags
 * on AdZone and IronSource pick the outcome of a show: a click, a skipped rewarded video, or an ad
 * that fails to show. resetViewer clears those flags after each test so a setting does not carry
 * into the next one.
 */
package plugin;

import br.com.draderex.love.GameTestCase;

import com.fractionalmedia.sdk.AdZone;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * plugin.tpnadzone and plugin.tpnsupersonic through their wrappers.
 */
public class AdNetworksTest extends GameTestCase {
	@After
	public void resetViewer() {
		AdZone.viewerClicks = false;
		AdZone.viewerSkipsVideos = false;
		IronSource.viewerSkipsVideos = false;
		IronSource.adsFailToShow = false;
	}

	@Test
	public void adZoneInitNeedsItsThreeSettings() {
		// init raises a message naming the first missing setting, and pcall's second result is
		// that message. With both id tables present the missing incentivizedInterstitialScreen is
		// reported as incentivizedScreen; with an empty table, interstitialIds comes first.
		assertEquals("Missing incentivizedScreen", lua("return select(2, pcall(require('plugin.tpnadzone').init,"
				+ " {interstitialIds = {menu = 'z1'}, incentivizedInterstitialIds = {}}))"));
		assertEquals("Missing interstitialIds", lua("return select(2, pcall(require('plugin.tpnadzone').init, {}))"));
	}

	@Test
	public void adZoneCachesShowsAndReportsInterstitials() {
		recordEvents();
		lua("ads = require('plugin.tpnadzone') ads.init({interstitialIds = {menu = 'z1'}, incentivizedInterstitialIds = {},"
				+ " incentivizedInterstitialScreen = 'reward'}) ads.registerInterstitialLoadedCallback(rec('loaded'))"
				+ " ads.registerInterstitialClosedCallback(rec('closed')) ads.registerInterstitialClickedCallback(rec('clicked'))"
				+ " ads.cacheInterstitial('menu') ads.cacheInterstitial()");
		// Caching a configured screen reports a load of true with 'menu'; caching with no screen
		// reports false and nil, and nothing becomes ready for it.
		assertEquals("loaded true menu, loaded false nil", awaitEvents(2));
		assertEquals(true, lua("return ads.hasInterstitialReady('menu')"));
		assertEquals(false, lua("return ads.hasInterstitialReady()"));

		AdZone.viewerClicks = true;
		lua("ads.showInterstitial('menu')");
		// The click is reported before the close and is stored in the persisted preferences as
		// impressionClicked; showing uses up the cached ad.
		assertEquals("loaded true menu, loaded false nil, clicked, closed", awaitEvents(4));
		assertTrue(plugin.tpnpersistence.LuaLoader.getPreferences().getBoolean("impressionClicked", false));
		assertEquals(false, lua("return ads.hasInterstitialReady('menu')"));
	}

	@Test
	public void adZoneRewardsOnlyWhenTheAdSaysSo() {
		recordEvents();
		lua("ads = require('plugin.tpnadzone') ads.init({interstitialIds = {}, incentivizedInterstitialIds = {reward = 'z2'},"
				+ " incentivizedInterstitialScreen = 'reward'}) ads.registerIncentivizedInterstitialLoadedCallback(rec('loaded'))"
				+ " ads.registerIncentivizedInterstitialClosedCallback(rec('closed'))"
				+ " ads.registerIncentivizedInterstitialAvailabilityChangedCallback(rec('available'))"
				+ " ads.cacheIncentivizedInterstitial()");
		assertEquals("loaded true, available true", awaitEvents(2));
		assertEquals(true, lua("return ads.hasIncentivizedInterstitialReady()"));
		lua("ads.showIncentivizedInterstitial()");
		// The closed callback receives two flags: a fully watched video gives true true, while a
		// skipped one at the second show gives false true.
		assertTrue(awaitEvents(3).endsWith("closed true true"));

		AdZone.viewerSkipsVideos = true;
		lua("ads.cacheIncentivizedInterstitial()");
		// Recaching adds two more events, which are awaited so the next show's close is the sixth
		// event.
		awaitEvents(5);
		lua("ads.showIncentivizedInterstitial()");
		assertTrue(awaitEvents(6).endsWith("closed false true"));
	}

	@Test
	public void ironSourceLoadsAndShowsAds() {
		recordEvents();
		lua("is = require('plugin.tpnsupersonic') is.registerInterstitialLoadedCallback(rec('loaded'))"
				+ " is.registerInterstitialClosedCallback(rec('closed')) is.registerIncentivizedInterstitialClosedCallback(rec('rclosed'))"
				+ " is.registerIncentivizedInterstitialAvailabilityChangedCallback(rec('available'))"
				+ " is.init({userId = 'u1'}) is.cacheInterstitial('menu')");
		// Without an appKey, caching reports a failed load with false and nil, and no rewarded ad
		// is ready.
		assertEquals("loaded false nil", awaitEvents(1));
		assertEquals(false, lua("return is.hasIncentivizedInterstitialReady()"));

		// A second init that carries the appKey makes a rewarded ad available and lets the
		// interstitial load succeed.
		lua("is.init({userId = 'u1', appKey = 'key'}) is.cacheInterstitial('menu')");
		assertEquals("loaded false nil, available true, loaded true nil", awaitEvents(3));
		lua("is.showInterstitial('menu')");
		assertTrue(awaitEvents(4).endsWith("closed"));
		assertEquals(false, lua("return is.hasInterstitialReady('menu')"));

		lua("is.showIncentivizedInterstitial()");
		assertTrue(awaitEvents(5).endsWith("rclosed true true"));
		IronSource.viewerSkipsVideos = true;
		lua("is.showIncentivizedInterstitial()");
		assertTrue(awaitEvents(6).endsWith("rclosed false true"));
		// When the ad fails to show, both flags are false and at least one line is logged under
		// the IronSource tag.
		IronSource.adsFailToShow = true;
		lua("is.showIncentivizedInterstitial()");
		assertTrue(awaitEvents(7).endsWith("rclosed false false"));
		assertFalse(logs("IronSource").isEmpty());
	}
}
