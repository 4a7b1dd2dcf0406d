/*
 * Lets Lua control an interstitial network, optionally for a named screen, and receive its events.
 * Lua calls show, cache and the readiness query, each with an optional screen name, and registers
 * four event handlers. The network reports loads, closes, clicks and invalidation through the
 * notify methods, which call those handlers. discardReferences releases the four handlers.
 */
package br.com.draderex.tpnads;

import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnpersistence.LuaLoader;

final public class InterstitialWrapper implements WrapperBase {
	private CallbackFunction loadedCallback = new CallbackFunction("registerInterstitialLoadedCallback");
	private CallbackFunction closedCallback = new CallbackFunction("registerInterstitialClosedCallback");
	private CallbackFunction invalidatedCallback = new CallbackFunction("registerInterstitialInvalidatedCallback");
	private CallbackFunction clickedCallback = new CallbackFunction("registerInterstitialClickedCallback");

	private TPNInterstitialNetwork network;

	public InterstitialWrapper(TPNInterstitialNetwork network) {
		this.network = network;
	}

	public void notifyInterstitialLoaded(boolean wasCached, String screen) {
		// The screen name is passed on only when the ad was cached. For example, (true, "menu")
		// sends true and "menu", and (false, "menu") sends false and nil.
		loadedCallback.callFunctionWith(wasCached, wasCached ? screen : null);
	}
	public void notifyInterstitialLoaded(boolean wasCached) {
		// Same as the two-argument form with no screen name, so the handler receives the flag and
		// nil.
		notifyInterstitialLoaded(wasCached, null);
	}

	public void notifyInterstitialClosed() {
		closedCallback.callFunctionWith();
	}

	public void notifyClicked() {
		// Persist the "clicked" flag before notifying the click.
		final SharedPreferences.Editor persistenceEditor = LuaLoader.getPreferences().edit();
		persistenceEditor.putBoolean("impressionClicked", true);
		persistenceEditor.apply();
		clickedCallback.callFunctionWith();
	}

	public void notifyInterstitialInvalidated(String screen) {
		// Passes the screen name on as it is; the overload without arguments sends nil.
		invalidatedCallback.callFunctionWith(screen);
	}
	public void notifyInterstitialInvalidated() {
		notifyInterstitialInvalidated(null);
	}

	@Override
	public void addFunctions(ArrayList<NamedJavaFunction> luaFunctions) {
		luaFunctions.add(new showInterstitialFunction());
		luaFunctions.add(new cacheInterstitialFunction());
		luaFunctions.add(new hasInterstitialReadyFunction());

		luaFunctions.add(loadedCallback);
		luaFunctions.add(closedCallback);
		luaFunctions.add(clickedCallback);
		luaFunctions.add(invalidatedCallback);
	}

	@Override
	public void discardReferences() {
		loadedCallback.discard();
		closedCallback.discard();
		clickedCallback.discard();
		invalidatedCallback.discard();
	}

	//** LUA Functions
	private class cacheInterstitialFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			// The screen name is null only when argument 1 is missing. An explicit nil still goes
			// to checkString, which raises a Lua error for it.
			String screenName = L.isNone(1) ? null : L.checkString(1);
			network.cacheInterstitial(screenName);
			return 0;
		}

		@Override
		public String getName() {
			return "cacheInterstitial";
		}
	}

	private class showInterstitialFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			String screenName = L.isNone(1) ? null : L.checkString(1);
			network.showInterstitial(screenName);
			return 0;
		}

		@Override
		public String getName() {
			return "showInterstitial";
		}
	}

	private class hasInterstitialReadyFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			String screenName = L.isNone(1) ? null : L.checkString(1);
			// Checks readiness for the given screen, or for null when no name is given, and
			// returns one boolean to Lua.
			L.pushBoolean(network.hasInterstitialReady(screenName));
			return 1;
		}

		@Override
		public String getName() {
			return "hasInterstitialReady";
		}
	}
}
