/*
 * Drives the Facebook plugin from Lua across login, cancellation and logout, access tokens, graph
 * requests, dialogs, app events and deferred app links. Lua's show helper serialises each listener
 * event, so assertions compare plain strings or regular expressions. Screens the plugin starts are
 * answered by answer, which also checks their action. listen logs out first, so each test's first
 * recorded event is that logout.
 */
package plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import br.com.draderex.love.GameTestCase;

import com.facebook.applinks.AppLinkData;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * plugin.tpnfacebook: results reach the fbconnect listener, shown here as sorted key=value lines.
 */
public class FacebookTest extends GameTestCase {
	@Before
	public void listen() {
		// show recurses into nested tables. Keys are turned into strings before sorting, so when a
		// string key finds nothing its numeric form is tried to reach array entries, e.g. key '1'
		// reads v[1].
		lua("events = {} function show(v) if type(v) ~= 'table' then return tostring(v) end local keys = {}"
				+ " for k in pairs(v) do keys[#keys + 1] = tostring(k) end table.sort(keys) local parts = {}"
				+ " for _, k in ipairs(keys) do parts[#parts + 1] = k .. '=' .. show(v[k] == nil and v[tonumber(k)] or v[k]) end"
				+ " return '{' .. table.concat(parts, ' ') .. '}' end"
				+ " fb = require('plugin.tpnfacebook') fb.setFBConnectListener(function(e) events[#events + 1] = show(e) end) fb.logout()");
	}

	/** Answers the screen the plugin started, as the host's Facebook screen does. */
	private void answer(String action, int resultCode) {
		// Fails if no screen was started for a result or its action differs; the reply carries an
		// empty intent and only the given result code.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, screen.getAction());
		shadowOf(activity).receiveResult(screen, resultCode, new Intent());
	}

	@Test
	public void loginTokenAndLogout() {
		assertEquals("{name=fbconnect phase=logout type=session}", lua("return events[1]"));
		lua("fb.login({'public_profile', 'email'})");
		answer("com.facebook.LOGIN", Activity.RESULT_CANCELED);
		lua("fb.login({'public_profile', 'email'})");
		answer("com.facebook.LOGIN", Activity.RESULT_OK);
		lua("fb.login({'publish_actions'}, true)");
		answer("com.facebook.LOGIN", Activity.RESULT_OK);
		// awaitEvents(4) includes the setup logout, so split with limit 2 drops it and keeps the
		// rest whole. A cancelled screen gives loginCancelled and an accepted one gives login.
		assertEquals("{name=fbconnect phase=loginCancelled type=session}, {name=fbconnect phase=login type=session}, "
				+ "{name=fbconnect phase=login type=session}", awaitEvents(4).split(", ", 2)[1]);
		assertEquals(true, lua("return fb.hasAccessToken()"));
		// grantedPermissions is sorted so the pattern can list it in order; the token and userId
		// vary between runs and are matched only by pattern.
		assertTrue(((String) lua("local t = fb.getCurrentAccessToken() table.sort(t.grantedPermissions) return show(t)"))
				.matches("\\{appId=YOUR_FACEBOOK_APP_ID declinedPermissions=\\{\\} grantedPermissions=\\{1=email 2=public_profile"
						+ " 3=publish_actions\\} token=[-0-9a-f]+ userId=\\d+\\}"));
		lua("fb.logout()");
		assertEquals(false, lua("return fb.hasAccessToken()"));
		assertEquals("nil", lua("return tostring(fb.getCurrentAccessToken())"));
		// Five events in all: the setup logout, three logins and this logout.
		assertEquals(5.0, lua("return #events"));
	}

	@Test
	public void graphRequestsNeedAToken() {
		lua("fb.request('me', 'GET', {fields = 'name'})");
		// Without a token the request fails with error code 104, and the response asks the user to
		// log in again.
		assertEquals("{_errorCode=104 _errorMessage=An access token is required to request this resource. _subErrorCode=0"
				+ " isError=true name=fbconnect response=Please log in again. type=request}", awaitEvents(2).split(", ")[1]);
		lua("fb.login({'public_profile'})");
		answer("com.facebook.LOGIN", Activity.RESULT_OK);
		lua("fb.request('me/scores', 'POST', {score = 'high'})");
		String response = awaitEvents(4).split(", ", 4)[3];
		// With a token the response echoes path, method, user id and params as JSON, with the
		// slash in the path escaped.
		assertTrue(response, response.matches("\\{name=fbconnect response=\\{\"path\":\"me\\\\/scores\",\"method\":\"POST\","
				+ "\"user_id\":\"\\d+\",\"params\":\\{\"score\":\"high\"}} type=request}"));
		// PUT is not accepted as a method and raises a Lua error.
		assertFalse((Boolean) lua("return pcall(fb.request, 'me', 'PUT', {})"));
	}

	@Test
	public void dialogsCompleteOrCancelThroughTheirScreens() {
		lua("fb.showDialog('requests', {to = {'11', '22'}, title = 'Help', message = 'Send lives', filter = 'APP_USERS'})");
		answer("com.facebook.platform.GAME_REQUEST", Activity.RESULT_OK);
		lua("fb.showDialog('requests', {message = 'Send lives'})");
		answer("com.facebook.platform.GAME_REQUEST", Activity.RESULT_CANCELED);
		lua("fb.showDialog('app_invites', {appLinkURL = 'https://example.com/app'})");
		answer("com.facebook.platform.APP_INVITE", Activity.RESULT_OK);
		lua("fb.showDialog('app_invites', {appLinkURL = 'https://example.com/app'})");
		answer("com.facebook.platform.APP_INVITE", Activity.RESULT_CANCELED);
		lua("fb.showDialog('feed', {link = 'https://example.com/score'})");
		answer("com.facebook.platform.SHARE", Activity.RESULT_OK);
		lua("fb.showDialog('link', {})");
		answer("com.facebook.platform.SHARE", Activity.RESULT_CANCELED);
		// events[0] is the setup logout, and entries 1 to 6 follow the six dialogs in order. A
		// completed request lists its recipients, a cancelled app invite has no response, and a
		// completed share reports a numeric id.
		String[] events = awaitEvents(7).split(", ");
		assertTrue(events[1], events[1].matches("\\{name=fbconnect requestId=\\d+ response=\\{1=11 2=22\\} type=dialog}"));
		assertEquals("{name=fbconnect response=User cancelled type=dialog userCancelled=true}", events[2]);
		assertEquals("{name=fbconnect response={didComplete=true} type=dialog}", events[3]);
		assertEquals("{name=fbconnect type=dialog userCancelled=true}", events[4]);
		assertTrue(events[5], events[5].matches("\\{name=fbconnect response=\\d+ type=dialog}"));
		assertEquals("{name=fbconnect response=User cancelled type=dialog userCancelled=true}", events[6]);
		// This requests call raises a Lua error instead of opening a screen.
		assertFalse((Boolean) lua("return pcall(fb.showDialog, 'requests', {filter = 'EVERYONE'})"));
	}

	@Test
	public void appEventsAndDeferredLinks() {
		lua("fb.track('level_up', {level = 'forest'}) fb.logPurchase(nil, 0.99, 'USD')");
		// Each app event and purchase is logged as one line under the FacebookAppEvents tag; an
		// unknown currency code makes logPurchase raise.
		assertEquals("event level_up level=forest\npurchase 0.99 USD\n", logs("FacebookAppEvents"));
		assertFalse((Boolean) lua("return pcall(fb.logPurchase, nil, 1, 'GOLD')"));

		// With no deferred link the callback receives no arguments, recorded as 'none 0'.
		lua("fb.fetchDeferredAppLink(function(...) events[#events + 1] = 'none ' .. select('#', ...) end)");
		// Setting the static target URI makes the next fetch find a link, and the finally clears
		// it so it cannot reach other tests. The link comes back split into scheme, host, port,
		// path, query and fragment, plus the original string.
		AppLinkData.serverTargetUri = Uri.parse("game://promo:8080/spring?code=7#top");
		try {
			lua("fb.fetchDeferredAppLink(function(link) events[#events + 1] = show(link) end)");
		} finally {
			AppLinkData.serverTargetUri = null;
		}
		assertEquals("none 0, {fragment=top host=promo original=game://promo:8080/spring?code=7#top path=/spring port=8080"
				+ " query=code=7 scheme=game}", awaitEvents(3).split(", ", 2)[1]);
	}
}
