/*
 * Robolectric tests of the game activity working with TPNEnvironment. They cover the splash
 * passing its intent on, boot with its splash image and queued applicationStart event, intents
 * turned into runtime events, and lifecycle and result relays to listeners. They also check frame
 * and focus handling. Runtime events are collected into events through recorder, and Game seeds a
 * small Lua game so tests can read its globals. shutDown closes the activity and resets the
 * dispatcher, which is set through a static call and so outlives each test.
 */
package br.com.draderex.love;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;

import com.naef.jnlua.LuaState;

import org.fenvedor.android.Callback;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoveActivityTest {
	private final List<Map<?, ?>> events = new ArrayList<>();
	/**
	 * Each runtime event arrives as one map in the first argument; the cast assumes that shape.
	 */
	private final Callback recorder = new Callback() {
		@Override
		public void invokeWith(Object... objects) {
			events.add((Map<?, ?>) objects[0]);
		}
	};
	/**
	 * Left null by tests that build no LoveActivity, which is why shutDown checks it.
	 */
	private ActivityController<? extends LoveActivity> controller;

	@After
	public void shutDown() {
		if (controller != null) controller.close();
		TPNEnvironment.changeRuntimeEventDispatcher(null);
	}

	private boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	/**
	 * The splash is expected to pass its data and extras on to LoveActivity unchanged, finish
	 * itself and ask for user landscape.
	 */
	@Test
	public void splashForwardsItsIntentAndFinishes() {
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/2")).putExtra("notification_type", "local");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoveActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("game://level/2", next.getDataString());
		assertEquals("local", next.getStringExtra("notification_type"));
		assertTrue(splash.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, splash.getRequestedOrientation());
	}

	@Test
	public void bootShowsTheSplashUntilTheGameStartsAndQueuesApplicationStart() {
		final List<String> calls = new ArrayList<>();
		RecordingListener listener = new RecordingListener(calls);
		// Registered before create and removed right after, so only onCreate can reach it.
		TPNEnvironment.registerActivityListeners(listener);

		controller = Robolectric.buildActivity(LoveActivity.class).create();
		TPNEnvironment.unregisterActivityListeners(listener);
		LoveActivity activity = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
		// Until the main looper runs, the splash image is the layout's first child.
		assertTrue(activity.getContentView().getChildAt(0) instanceof ImageView);
		assertTrue(calls.contains("onCreate"));
		assertTrue(logged("FirebasePerformance", "collection enabled: true"));
		// The boot trace is expected to stop only once the start posted from onCreate runs.
		assertFalse(logged("FirebasePerformance", "boot_until_before_lua_loading stopped"));

		// Idling runs the posted start, which removes the splash.
		shadowOf(getMainLooper()).idle();
		assertEquals(0, activity.getContentView().getChildCount());
		assertTrue(logged("FirebasePerformance", "boot_until_before_lua_loading stopped"));

		// Nothing is delivered without a dispatcher; the applicationStart queued during boot
		// arrives within the changeRuntimeEventDispatcher call itself.
		assertTrue(events.isEmpty());
		TPNEnvironment.changeRuntimeEventDispatcher(recorder);
		assertEquals("system", events.get(0).get("name"));
		assertEquals("applicationStart", events.get(0).get("type"));
	}

	@Test
	public void intentsBecomeApplicationOpenAndNotificationEvents() {
		TPNEnvironment.changeRuntimeEventDispatcher(recorder);
		controller = Robolectric.buildActivity(LoveActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite?from=ana"))).setup();
		assertEquals("applicationOpen", events.get(0).get("type"));
		assertEquals("game://invite?from=ana", events.get(0).get("url"));

		Bundle custom = new Bundle();
		custom.putString("reward", "gems");
		// The new intent goes through onNewIntent to handleIntent, and its custom bundle is
		// expected back as a nested map.
		controller.newIntent(new Intent().putExtra("notification_type", "local").putExtra("custom", custom));
		Map<?, ?> notification = events.get(events.size() - 1);
		assertEquals("notification", notification.get("name"));
		assertEquals("local", notification.get("type"));
		assertEquals("gems", ((Map<?, ?>) notification.get("custom")).get("reward"));
	}

	@Test
	public void lifecycleAndResultsAreRelayedToListeners() {
		final List<String> calls = new ArrayList<>();
		final List<String> leaving = new ArrayList<>();
		RecordingListener listener = new RecordingListener(calls);
		TPNEnvironment.registerActivityListeners(listener);
		// This listener removes itself during onPause, so its list ends there while the other one
		// also sees onStop and onDestroy.
		TPNEnvironment.registerActivityListeners(new RecordingListener(leaving) {
			@Override
			public void onPause() {
				super.onPause();
				TPNEnvironment.unregisterActivityListeners(this);
			}
		});
		final int[] granted = new int[2];
		TPNPermissionListener permissionListener = new TPNPermissionListener() {
			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				// Turns a grant of 0 for request 7 into 1 and anything else into -1, so a final
				// value of 1 proves the right code and result arrived.
				granted[0] = requestCode == 7 ? grantResults[0] + 1 : -1;
			}
		};
		TPNEnvironment.registerPermissionListeners(permissionListener);
		// Two listeners that leave on their result, as a plugin's one-time request does.
		for (int i = 0; i < 2; i++) {
			// Both must run even though each unregisters during the relay, so granted[1] ends at
			// 2.
			TPNEnvironment.registerPermissionListeners(new TPNPermissionListener() {
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
					granted[1]++;
					TPNEnvironment.unregisterPermissionListeners(this);
				}
			});
		}

		controller = Robolectric.buildActivity(LoveActivity.class).setup();
		controller.get().onActivityResult(3, 4, new Intent());
		controller.get().onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
		controller.pause().stop().destroy();
		TPNEnvironment.unregisterPermissionListeners(permissionListener);
		TPNEnvironment.unregisterActivityListeners(listener);

		assertEquals("[onCreate, onStart, onResume, onActivityResult 3 4, onPause, onStop, onDestroy]", calls.toString());
		assertEquals("[onCreate, onStart, onResume, onActivityResult 3 4, onPause]", leaving.toString());
		assertEquals(1, granted[0]);
		assertEquals(2, granted[1]);
	}

	/**
	 * Keeps only the first state it creates and seeds the game there; later calls return states
	 * without the game.
	 */
	public static class Game extends LoveActivity {
		LuaState state;

		@Override
		public LuaState createLuaState() {
			LuaState L = super.createLuaState();
			if (state == null) {
				state = L;
				L.load("frames = {} function love.load() loaded = true end"
						+ " function love.update(dt) frames[#frames + 1] = dt end", "=game");
				L.call(0, 0);
			}
			return L;
		}
	}

	/**
	 * Answers the code's first result as a string and pops it, leaving the stack as it was.
	 */
	private static String eval(LuaState L, String code) {
		L.load(code, "=check");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	@Test
	public void theLoadedGameGetsFramesWhileInFrontUntilAnUpdateFails() {
		controller = Robolectric.buildActivity(Game.class).setup();
		LuaState L = ((Game) controller.get()).state;
		// At 16 ms a frame, 160 ms of looper time gives 10 updates, each with dt 16 / 1000 =
		// 0.016, since uptime advances in step.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(160));
		assertEquals("true 10 0.016", eval(L, "return tostring(loaded) .. ' ' .. #frames .. ' ' .. frames[10]"));

		// While paused no frame is scheduled, so the count stays at 10.
		controller.pause();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(160));
		assertEquals("10", eval(L, "return #frames"));
		controller.resume();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(160));
		// Resume restarts the clock from now, so frame 11 gets 0.016 rather than the time spent
		// paused.
		assertEquals("20 0.016", eval(L, "return #frames .. ' ' .. frames[11]"));

		// The wrapper records the frame before raising, so one more frame lands (21) and the
		// failure stops all later ones.
		eval(L, "local update = love.update function love.update(dt) update(dt) error('boom') end");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(160));
		assertEquals("21", eval(L, "return #frames"));
		assertTrue(logged("GameActivity", "love.update failed"));
	}

	@Test
	public void screenOffPausesTheGameOnceAndResumeGivesFocusBack() {
		controller = Robolectric.buildActivity(Game.class).setup();
		LuaState L = ((Game) controller.get()).state;
		L.load("focus = {} function love.focus(f) focus[#focus + 1] = tostring(f) end", "=game");
		L.call(0, 0);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		// The broadcast is expected to have paused the game already, so this onPause finds it
		// paused and sends no second false; onResume then sends true.
		controller.pause().resume();

		L.load("return table.concat(focus, ' ')", "=check");
		L.call(0, 1);
		assertEquals("false true", L.toString(-1));
	}

	@Test
	public void focusRestoresImmersiveMode() {
		controller = Robolectric.buildActivity(LoveActivity.class).setup();
		controller.get().onWindowFocusChanged(true);
		View decor = controller.get().getWindow().getDecorView();
		// Regaining focus is expected to set both the sticky immersive flag and fullscreen.
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	/**
	 * Records each callback's name, and each result as the name with its request and result codes,
	 * so whole call orders can be compared as strings.
	 */
	static class RecordingListener implements TPNActivityListener {
		private final List<String> calls;

		RecordingListener(List<String> calls) {
			this.calls = calls;
		}

		public void onCreate() { calls.add("onCreate"); }
		public void onStart() { calls.add("onStart"); }
		public void onResume() { calls.add("onResume"); }
		public void onPause() { calls.add("onPause"); }
		public void onStop() { calls.add("onStop"); }
		public void onDestroy() { calls.add("onDestroy"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			calls.add("onActivityResult " + requestCode + " " + resultCode);
		}
	}
}
