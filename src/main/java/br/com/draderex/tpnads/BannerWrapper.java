/*
 * Lets Lua control a banner network and receive banner events. addFunctions adds three control
 * functions and two callback registration functions. The network reports events through the notify
 * methods, which call whatever Lua function was registered. discardReferences releases those
 * callbacks.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

@Deprecated
public final class BannerWrapper implements WrapperBase {
	/**
	 * Lua registers its handler through registerBannerLoadedCallback; notifyBannerLoaded then
	 * calls that handler with the wasRefresh flag.
	 */
	private CallbackFunction loadedCallback = new CallbackFunction("registerBannerLoadedCallback");
	private CallbackFunction clickedCallback = new CallbackFunction("registerBannerClickedCallback");

	private TPNBannerNetwork network;

	public BannerWrapper(TPNBannerNetwork network) {
		this.network = network;
	}

	public void notifyBannerLoaded(boolean wasRefresh) {
		loadedCallback.callFunctionWith(wasRefresh);
	}

	public void notifyClicked() {
		clickedCallback.callFunctionWith();
	}

	@Override
	public void addFunctions(ArrayList<NamedJavaFunction> luaFunctions) {
		luaFunctions.add(new setAutorefreshFunction());
		luaFunctions.add(new showBannerFunction());
		luaFunctions.add(new hideBannerFunction());
		luaFunctions.add(loadedCallback);
		luaFunctions.add(clickedCallback);
	}

	@Override
	public void discardReferences() {
		loadedCallback.discard();
		clickedCallback.discard();
	}

	//** LUA Functions
	private class setAutorefreshFunction implements NamedJavaFunction {
		@Override
		public String getName() { return "setAutorefresh"; }

		@Override
		public int invoke(LuaState L) {
			// Lua argument 1 must be a boolean. Otherwise checkBoolean raises a Lua error before
			// the network is called.
			network.setAutorefresh(L.checkBoolean(1));
			return 0;
		}
	}

	private class showBannerFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			// Passes the whole LuaState, so the network reads any arguments from the stack itself.
			network.showBanner(L);
			return 0;
		}

		@Override
		public String getName() {
			return "showBanner";
		}
	}

	private class hideBannerFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			network.hideBanner();
			return 0;
		}

		@Override
		public String getName() {
			return "hideBanner";
		}
	}
}
