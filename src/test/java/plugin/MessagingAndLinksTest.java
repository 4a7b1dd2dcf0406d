/*
 * Checks that the messaging plugin sends its registration token as a runtime event, and that the
 * dynamic links plugin hands a launch or new-intent link to Lua. Links come from a LoveActivity
 * rebuilt with an ACTION_VIEW intent. Lua states are made by that activity, so launchWith must run
 * before createLuaState.
 */
package plugin;

import android.content.Intent;
import android.net.Uri;

import br.com.draderex.love.GameTestCase;
import br.com.draderex.love.LoveActivity;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import org.fenvedor.android.LuaCallback;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import plugin.firebase_messaging.RegistrationIntentService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * plugin.firebase_messaging and plugin.firebase_dynamiclinks.
 */
public class MessagingAndLinksTest extends GameTestCase {
	@Test
	public void messagingInitSendsTheRegistrationTokenAsAnEvent() {
		lua("function dispatch(event) if event.type == 'firebaseRegistration' then token = event.name .. ' ' .. event.token end end");
		L.getGlobal("dispatch");
		// The Lua dispatch function is pushed, wrapped as the runtime event dispatcher, then
		// popped to leave the stack as it was.
		TPNEnvironment.changeRuntimeEventDispatcher(LuaCallback.fromLua(L, -1));
		L.pop(1);
		assertEquals(true, lua("return require('plugin.firebase_messaging').init()"));

		// Robolectric records a started service without running it, so the test takes the intent
		// and runs RegistrationIntentService itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
		await("token");
		// The event's name is notification and its token is the one FirebaseInstanceId answers.
		assertEquals("notification " + FirebaseInstanceId.getInstance().getToken(), lua("return token"));
	}

	private void launchWith(String link) {
		// The running activity is closed first, so only the rebuilt one, with the link as its
		// intent data, remains.
		controller.close();
		controller = Robolectric.buildActivity(LoveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		activity = controller.get();
	}

	@Test
	public void deepLinkOfTheLaunchIsDeliveredOnceConnected() {
		launchWith("game://invite/42");
		L = activity.createLuaState();
		recordEvents();
		lua("links = require('plugin.firebase_dynamiclinks') links.init(rec('before')) links.fetchDeeplink()");
		assertEquals("before game://invite/42", awaitEvents(1));

		// A second Lua state on the same activity, once the main looper's queued work has run, is
		// given the same launch link again.
		L = activity.createLuaState();
		recordEvents();
		lua("links = require('plugin.firebase_dynamiclinks') links.init(rec('after'))");
		shadowOf(getMainLooper()).idle();
		lua("links.fetchDeeplink()");
		assertEquals("after game://invite/42", awaitEvents(1));
	}

	@Test
	public void aLinkArrivingWhileTheGameRunsIsTheOneFetched() {
		launchWith("game://invite/42");
		// newIntent delivers a second link to the running activity, and the fetch answers it
		// rather than the launch link.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/99")));
		L = activity.createLuaState();
		recordEvents();
		lua("links = require('plugin.firebase_dynamiclinks') links.init(rec('link')) links.fetchDeeplink()");
		assertEquals("link game://invite/99", awaitEvents(1));
	}

	@Test
	public void launchWithoutALinkDeliversNothing() {
		recordEvents();
		lua("links = require('plugin.firebase_dynamiclinks') links.init(rec('link')) links.fetchDeeplink()");
		shadowOf(getMainLooper()).idle();
		// The count is taken after love.thread.flushCallbacks. A Lua number comes back as a
		// Double, hence 0.0.
		assertEquals(0.0, lua("love.thread.flushCallbacks() return #events"));
	}
}
