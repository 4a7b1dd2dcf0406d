/*
 * Lets Lua show a more-games screen, enable its caching, and register handlers for closing and
 * failure. The network reports these events through notifyMoreGamesClosed and
 * notifyMoreGamesFailed, which call the registered Lua handlers without arguments.
 * discardReferences releases both handlers.
 */
package br.com.draderex.tpnads;

import br.com.draderex.tpnlibrary.CallbackFunction;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

@Deprecated
public final class MoreGamesWrapper implements WrapperBase {
	private CallbackFunction closedCallback = new CallbackFunction("registerMoreGamesClosedCallback");
	private CallbackFunction failCallback = new CallbackFunction("registerMoreGamesFailCallback");

	private TPNMoreGamesNetwork network;

	public MoreGamesWrapper(TPNMoreGamesNetwork network) {
		this.network = network;
	}

	public void notifyMoreGamesClosed() {
		// Calls the handler registered through registerMoreGamesClosedCallback, with no arguments.
		closedCallback.callFunctionWith();
	}
	public void notifyMoreGamesFailed(){
		// Calls the handler registered through registerMoreGamesFailCallback, with no arguments.
		failCallback.callFunctionWith();
	}

	@Override
	public void addFunctions(ArrayList<NamedJavaFunction> luaFunctions) {
		luaFunctions.add(new showMoreGamesFunction());
		luaFunctions.add(new enableMoreGamesCacheFunction());

		luaFunctions.add(closedCallback);
		luaFunctions.add(failCallback);
	}

	@Override
	public void discardReferences() {
		closedCallback.discard();
		failCallback.discard();
	}

	//** LUA Functions
	private class enableMoreGamesCacheFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			// Takes no arguments from Lua and returns none.
			network.enableMoreGamesCache();
			return 0;
		}

		@Override
		public String getName() {
			return "enableMoreGamesCache";
		}
	}

	private class showMoreGamesFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			// Ignores any Lua arguments and returns no values.
			network.showMoreGames();
			return 0;
		}

		@Override
		public String getName() {
			return "showMoreGames";
		}
	}
}
