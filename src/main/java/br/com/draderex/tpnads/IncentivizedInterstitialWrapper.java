/*
 * Lets Lua control a rewarded interstitial network and receive its events. Lua calls cache, show
 * and the readiness query, and registers handlers through five registration functions. The network
 * reports loads, closes, failures, clicks, invalidation and availability changes through the
 * notify methods, which call the registered handlers. discardReferences releases all five
 * handlers.
 */
package br.com.draderex.tpnads;

import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnpersistence.LuaLoader;

final public class IncentivizedInterstitialWrapper implements WrapperBase {
	private CallbackFunction loadedCallback = new CallbackFunction("registerIncentivizedInterstitialLoadedCallback");
	private CallbackFunction closedCallback = new CallbackFunction("registerIncentivizedInterstitialClosedCallback");
	private CallbackFunction invalidatedCallback = new CallbackFunction("registerIncentivizedInterstitialInvalidatedCallback");
	private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerIncentivizedInterstitialAvailabilityChangedCallback");
	private CallbackFunction clickedCallback = new CallbackFunction("registerIncentivizedInterstitialClickedCallback");

	private TPNIncentivizedInterstitialNetwork network;

	public IncentivizedInterstitialWrapper(TPNIncentivizedInterstitialNetwork network) {
		this.network = network;
	}

	/**
	 * The loaded handler receives one boolean telling whether the ad was cached.
	 */
	public void notifyLoaded(boolean wasCached) {
		loadedCallback.callFunctionWith(wasCached);
	}

	public void notifyFailed() {
		// Failure and closing share one handler, which receives (completed, shown). A failure
		// sends (false, false); a close sends (isCompleted, true), so a Lua handler can check the
		// second value to tell them apart.
		closedCallback.callFunctionWith(false, false);
	}

	public void notifyClosed(boolean isCompleted) {
		closedCallback.callFunctionWith(isCompleted, true);
	}

	public void notifyClicked() {
		// Persist the "clicked" flag before notifying the click.
		final SharedPreferences.Editor persistenceEditor = LuaLoader.getPreferences().edit();
		persistenceEditor.putBoolean("impressionClicked", true);
		persistenceEditor.apply();
		clickedCallback.callFunctionWith();
	}

	public void notifyInvalidated() {
		// The invalidated handler always receives true here.
		invalidatedCallback.callFunctionWith(true);
	}

	public void notifyAvailabilityChanged(boolean newAvailability) {
		// Passes the network's new availability on as it is, true or false.
		availabilityChangedCallback.callFunctionWith(newAvailability);
	}

	@Override
	public void addFunctions(ArrayList<NamedJavaFunction> luaFunctions) {
		luaFunctions.add(new cacheIncentivizedInterstitialFunction());
		luaFunctions.add(new showIncentivizedInterstitialFunction());
		luaFunctions.add(new hasIncentivizedInterstitialReadyFunction());

		luaFunctions.add(loadedCallback);
		luaFunctions.add(closedCallback);
		luaFunctions.add(clickedCallback);
		luaFunctions.add(invalidatedCallback);
		luaFunctions.add(availabilityChangedCallback);
	}

	@Override
	public void discardReferences() {
		loadedCallback.discard();
		closedCallback.discard();
		clickedCallback.discard();
		invalidatedCallback.discard();
		availabilityChangedCallback.discard();
	}

	//** LUA Functions
	private class cacheIncentivizedInterstitialFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			network.cacheIncentivizedInterstitial();
			return 0;
		}

		@Override
		public String getName() {
			return "cacheIncentivizedInterstitial";
		}
	}

	private class showIncentivizedInterstitialFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			network.showIncentivizedInterstitial();
			return 0;
		}

		@Override
		public String getName() {
			return "showIncentivizedInterstitial";
		}
	}

	private class hasIncentivizedInterstitialReadyFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			// Returns exactly one boolean to Lua, telling whether an ad is ready to show.
			L.pushBoolean(network.hasIncentivizedInterstitialReady());
			return 1;
		}

		@Override
		public String getName() {
			return "hasIncentivizedInterstitialReady";
		}
	}
}
