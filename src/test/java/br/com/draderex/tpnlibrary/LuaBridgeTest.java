/*
 * Exercises the bridge between Java and the game's Lua state. Tasks dispatched through
 * TPNEnvironment run when Lua flushes native callbacks. A CallbackFunction holds a function
 * registered from Lua and calls it asynchronously until it is discarded. LuaTools reads Lua arrays
 * and queues events and function calls. Results are seen through Lua globals that the tasks and
 * callbacks set, polled with await.
 */
package br.com.draderex.tpnlibrary;

import br.com.draderex.love.GameTestCase;

import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LuaBridgeTest extends GameTestCase {

	@Test
	public void flushRunsSentTasksAndLogsTheFailingOne() {
		// The first task throws; the second must still set its global, showing that one failure
		// neither stops the flush nor drops later tasks.
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				throw new LuaRuntimeException("task failed");
			}
		});
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				runtime.getLuaState().pushString("done");
				runtime.getLuaState().setGlobal("second");
			}
		});
		await("(function() _flushNativeCallbacks() return second end)()");

		boolean logged = false;
		// The failure must be logged under the Crashlytics tag with its exception attached; any
		// one matching entry is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			logged |= item.throwable != null && item.throwable.getMessage().equals("task failed");
		}
		assertTrue(logged);
	}

	@Test
	public void callbackFunctionCallsTheFunctionRegisteredFromLua() {
		CallbackFunction callback = new CallbackFunction("registerListener");
		L.pushJavaFunction(callback);
		L.setGlobal(callback.getName());
		// Registering a number instead of a function is refused as a Lua error.
		assertFalse((Boolean) lua("return pcall(registerListener, 42)"));

		lua("registerListener(function(a, b) got = a .. b end)");
		callback.callFunctionWith("x", 1);
		await("got == 'x1'");

		// After discard the call must not reach Lua: got is cleared, pending callbacks are
		// flushed, and got is expected to stay nil.
		callback.discard();
		callback.callFunctionWith("y", 2);
		await("(function() got = nil return true end)()");
		lua("love.thread.flushCallbacks()");
		assertNull(lua("return got"));
	}

	@Test
	public void luaToolsReadArraysAndDispatchEventsAndCalls() {
		lua("list = {'a', 'b', 'c'}");
		L.getGlobal("list");
		assertEquals(Arrays.asList("a", "b", "c"), LuaTools.checkArray(L, -1, String.class));
		L.pop(1);

		// Preloading tplove.Runtime with a table whose dispatchEvent writes name and type into a
		// global shows what the task delivers, e.g. system plus applicationResume gives
		// systemapplicationResume.
		lua("package.preload['tplove.Runtime'] = function() return {dispatchEvent = function(self, e) event = e.name .. e.type end} end");
		Map<Object, Object> event = new HashMap<>();
		event.put("name", "system");
		event.put("type", "applicationResume");
		final LuaState state = L;
		LuaTools.createRuntimeEventDispatchTask(event).executeUsing(new TPNRuntime() {
			@Override
			public LuaState getLuaState() {
				return state;
			}
		});
		assertEquals("systemapplicationResume", lua("return event"));

		LuaValueProxy proxy = (LuaValueProxy) lua("return function(a, b) called = a + b end");
		// Queued with 2 and 3, the Lua function runs on the next flush and sets called to 5.
		LuaTools.dispatchInvokeCallbackTask(proxy, 2, 3);
		await("(function() _flushNativeCallbacks() return called == 5 end)()");
	}

	@Test
	public void checkArrayRefusesWhatIsNotAListOfThatType() {
		lua("bad = {'a', {}}");
		L.getGlobal("bad");
		try {
			// The second element is a table, not a string, so checkArray raises; the catch still
			// pops the global pushed above to keep the stack balanced.
			LuaTools.checkArray(L, -1, String.class);
			fail();
		} catch (LuaRuntimeException expected) {
			L.pop(1);
		}
	}
}
