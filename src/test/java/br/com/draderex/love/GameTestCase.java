package br.com.draderex.love;

import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A booted LoveActivity and a Lua state made by it, as a plugin sees them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
	protected ActivityController<LoveActivity> controller;
	protected LoveActivity activity;
	protected LuaState L;

	@Before
	public void boot() {
		controller = Robolectric.buildActivity(LoveActivity.class).setup();
		activity = controller.get();
		// A fresh state that is separate from the one the game runs in, and the tests run their
		// Lua on it.
		L = activity.createLuaState();
	}

	@After
	public void shutDown() {
		controller.close();
	}

	/** Runs Lua text and answers its first result as a Java value. */
	protected Object lua(String code) {
		L.load(code, "=test");
		// One result is asked for, so code that returns nothing gives nil, which becomes null.
		L.call(0, 1);
		Object result = L.toJavaObject(-1, Object.class);
		L.pop(1);
		return result;
	}

	/**
	 * Defines rec(name): a Lua function that records each call as a line, the name then its
	 * arguments, in the global list events.
	 */
	protected void recordEvents() {
		// tostring and select('#') record nil and trailing nil arguments too, as text.
		lua("events = {} function rec(name) return function(...) local line = {name}"
				+ " for i = 1, select('#', ...) do line[#line + 1] = tostring((select(i, ...))) end"
				+ " events[#events + 1] = table.concat(line, ' ') end end");
	}

	/** Waits for the recorded events to reach count, and answers them. */
	protected String awaitEvents(int count) {
		await("#events >= " + count);
		return (String) lua("return table.concat(events, ', ')");
	}

	/** What was logged under the tag, a line each. */
	protected static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
		return text.toString();
	}

	/** The last exception logged under the tag. */
	protected static Throwable lastThrowable(String tag) {
		Throwable last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.throwable != null) last = item.throwable;
		}
		return last;
	}

	/** Idles the main thread and runs the queued Lua callbacks until the Lua condition holds. */
	protected void await(String condition) {
		long end = System.currentTimeMillis() + 10000;
		// flushCallbacks runs the callbacks queued from other threads before each check. "not not"
		// turns any value into a boolean.
		while (!Boolean.TRUE.equals(lua("love.thread.flushCallbacks() return not not (" + condition + ")"))) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + condition);
			// Idling runs the work posted to the main thread, such as the results of network
			// calls.
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
