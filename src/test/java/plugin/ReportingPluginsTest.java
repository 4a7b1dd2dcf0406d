/*
 * Checks four reporting plugins through what their Firebase classes log under a tag, read by logs,
 * or throw. It covers Crashlytics keys, user data and Lua stacks, analytics events and ids, the
 * performance collection switch, and remote config values. Arguments of the wrong Lua type are
 * expected to raise, checked with pcall.
 */
package plugin;

import br.com.draderex.love.GameTestCase;

import com.google.firebase.remoteconfig.RemoteConfigServer;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * plugin.crashlytics, plugin.firebase_analytics, plugin.firebase_performance_monitoring and
 * plugin.firebase_remote_config.
 */
public class ReportingPluginsTest extends GameTestCase {

	@Test
	public void crashlyticsFunctionsReachCrashReports() {
		lua("c = require('plugin.crashlytics') c.log('hello') c.setString('mode', 'arcade') c.setBool('sound', true)"
				+ " c.setFloat('volume', 0.5) c.setInt('level', 7) c.setUserIdentifier('u1') c.setUserName('Ana')"
				+ " c.setUserEmail('ana@example.com')");
		// Each call is expected in the log as key = value, and the message with a TPLove: prefix.
		String logged = logs("Crashlytics");
		for (String line : Arrays.asList("TPLove: hello", "mode = arcade", "sound = true", "volume = 0.5", "level = 7",
				"userIdentifier = u1", "userName = Ana", "userEmail = ana@example.com")) {
			assertTrue(line, logged.contains(line));
		}
		assertFalse((Boolean) lua("return pcall(c.setInt, 'level', 'seven')"));
		assertFalse((Boolean) lua("return pcall(c.crash)"));
		// crash must raise, and the error text of crashWithException holds forced test crash.
		assertTrue(((String) lua("return select(2, pcall(c.crashWithException))")).contains("forced test crash"));
	}

	@Test
	public void logLuaExceptionReportsTheWellFormedLuaFrames() {
		lua("require('plugin.crashlytics').logLuaException('boom', {{location = 'update', file = 'main.lua', line = 12},"
				+ " 'not a frame', {location = 'draw', file = 'ui.lua'}, {location = 'load', file = 'main.lua', line = 3}})");
		Throwable error = lastThrowable("Crashlytics");
		assertEquals("boom", error.getMessage());
		StackTraceElement[] frames = error.getStackTrace();
		// Of four entries, the string and the frame without a line are dropped, leaving update and
		// load in order.
		assertEquals(2, frames.length);
		assertEquals("update", frames[0].getMethodName());
		assertEquals("main.lua", frames[0].getFileName());
		assertEquals(12, frames[0].getLineNumber());
		assertEquals("load", frames[1].getMethodName());
		// A stack that is not a table raises.
		assertFalse((Boolean) lua("return pcall(require('plugin.crashlytics').logLuaException, 'boom', 'no stack')"));
	}

	@Test
	public void analyticsLogsEventsPropertiesAndIds() {
		assertEquals(true, lua("a = require('plugin.firebase_analytics') return a.init()"));
		lua("a.logEvent('level_up', {hero = 'ana'}) a.setUserProperty('tier', 'gold') a.setUserProperty('tier', nil) a.setUserId('u1')");
		String logged = logs("FirebaseAnalytics");
		assertTrue(logged.contains("event level_up hero=ana"));
		// A nil property is passed on as null, right after the gold value.
		assertTrue(logged.contains("user property tier = gold\nuser property tier = null"));
		assertTrue(logged.contains("user id u1"));
		String id = (String) lua("return a.getInstanceId()");
		assertNotNull(id);
		// The instance id is not null and is the same on each call.
		assertEquals(id, lua("return a.getInstanceId()"));
	}

	@Test
	public void performanceCollectionIsSwitchedFromLua() {
		lua("require('plugin.firebase_performance_monitoring').setCollectionEnabled(false)");
		// The switch is the last line logged.
		assertTrue(logs("FirebasePerformance").endsWith("collection enabled: false\n"));
		assertFalse((Boolean) lua("return pcall(require('plugin.firebase_performance_monitoring').setCollectionEnabled, 'no')"));
	}

	@Test
	public void remoteConfigAnswersServerValuesOnceFetchedAndActivated() {
		RemoteConfigServer.values.put("promo", "true");
		RemoteConfigServer.values.put("price", "2.5");
		RemoteConfigServer.values.put("title", "Winter");
		// init answers false here, before any fetched values are activated.
		assertEquals(false, lua("rc = require('plugin.firebase_remote_config') rc.setDeveloperMode() return rc.init()"));
		lua("rc.fetch(function(ok) fetched = ok end)");
		await("fetched == true");
		// Fetched values are not seen until activated.
		assertNull(lua("return rc.getString('title')"));

		assertEquals(true, lua("return rc.activateFetched()"));
		assertEquals(true, lua("return rc.getBoolean('promo')"));
		// Server strings are read back as a boolean and a number.
		assertEquals(2.5, lua("return rc.getNumber('price')"));
		assertEquals("Winter", lua("return rc.getString('title')"));
		assertNull(lua("return rc.getString('missing')"));
		// A second activation, with no fetch between, answers false, and init now answers true.
		assertEquals(false, lua("return rc.activateFetched()"));
		assertEquals(true, lua("return rc.init()"));
	}
}
