/*
 * Drives the Firebase auth plugin from Lua and checks the callback results of anonymous, game
 * server, email, Facebook and Google logins and links, along with id tokens. Each test first inits
 * with default options and logs out, and callbacks are recorded as name, success flag and value.
 * Google sign-in goes through a started account picker that pickGoogleAccount answers. A separate
 * test checks that the dev and prod auth servers keep their own users.
 */
package plugin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import br.com.draderex.love.GameTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseAuthTest extends GameTestCase {
	@Before
	public void init() {
		recordEvents();
		lua("auth = require('plugin.firebase_auth') auth.init({}) auth.logout()");
	}

	private void pickGoogleAccount(int resultCode, String account) {
		// Checks the picker is the Google sign-in screen carrying the configured server client id,
		// then answers with the chosen account name in the result intent.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.intent.getAction());
		assertEquals("YOUR_WEB_CLIENT_ID", picker.intent.getStringExtra("serverClientId"));
		shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	@Test
	public void gameServerLoginsAndTokens() {
		lua("auth.loginWithInstallation(rec('anonymous'))");
		String uid = (String) lua("return auth.getGameUserId()");
		// The anonymous login reports the same user id that getGameUserId returns; a second
		// anonymous login while logged in fails.
		assertEquals("anonymous true " + uid, awaitEvents(1));
		assertEquals(true, lua("return auth.isAnonymous()"));
		lua("auth.loginWithInstallation(rec('again'))");
		assertEquals("again false Log in Anonymously failed. User is already logged in.", awaitEvents(2).split(", ")[1]);

		lua("auth.loginToGameServer('player-7', rec('game')) auth.fetchGameUserIdToken(rec('token'))");
		// The custom game token gives user id player-7, reported as idToken.player-7; split with
		// limit 3 skips the first two events.
		assertEquals("game true player-7, token true idToken.player-7", awaitEvents(4).split(", ", 3)[2]);
		assertEquals(false, lua("return auth.isAnonymous()"));
		// An empty custom token is refused, and after logoutGame the token request fails and
		// getGameUserId returns nil.
		lua("auth.loginToGameServer('', rec('empty')) auth.logoutGame() auth.getGameUserIdToken(rec('out'))");
		assertEquals("empty false The custom token format is incorrect., out false Failed to get idToken: User not logged in.",
				awaitEvents(6).split(", ", 5)[4]);
		assertNull(lua("return auth.getGameUserId()"));
	}

	@Test
	public void emailLoginsCreateAccountsAndLinks() {
		// An empty email fails at once, linking needs a logged-in user, and the first login with a
		// new email creates the account.
		lua("auth.loginWithEmailAndPassword('', 'pw', rec('empty')) auth.linkWithEmailAndPassword('a@b.c', 'pw', rec('nobody'))"
				+ " auth.loginWithEmailAndPassword('ana@example.com', 'secret', rec('created'))");
		String uid = (String) lua("return auth.getCrossAppUserId()");
		assertEquals("empty false Log in with E-mail failed: No username and/or password., nobody false Link with Email failed."
				+ " No account to link with., created true idToken." + uid, awaitEvents(3));

		// After logout, a wrong password for that email is reported as already in use, and the
		// right one returns the same user id as before.
		lua("auth.logoutAuth() auth.loginWithEmailAndPassword('ana@example.com', 'wrong', rec('wrong'))"
				+ " auth.loginWithEmailAndPassword('ana@example.com', 'secret', rec('right'))");
		assertEquals("wrong false The email address is already in use by another account., right true idToken." + uid,
				awaitEvents(5).split(", ", 4)[3]);
		// fetch and get both return the same id token for the logged-in user.
		lua("auth.fetchCrossAppUserIdToken(rec('token')) auth.getCrossAppUserIdToken(rec('old'))");
		assertEquals("token true idToken." + uid + ", old true idToken." + uid, awaitEvents(7).split(", ", 6)[5]);

		// Logged in with Facebook fb-1, linking an email keeps user id fb-1, and linking another
		// Facebook id reports fb-2.
		lua("auth.logoutAuth() auth.loginWithFacebook('fb-1', rec('facebook')) auth.linkWithEmailAndPassword('bo@example.com', 'pw', rec('link'))"
				+ " auth.linkWithFacebook('fb-2', rec('fblink'))");
		assertEquals("facebook true idToken.fb-1, link true fb-1, fblink true fb-2", awaitEvents(10).split(", ", 8)[7]);
	}

	@Test
	public void devAndProdServersKeepTheirOwnUsers() {
		lua("auth.loginWithFacebook('fb-prod', rec('prod'))");
		awaitEvents(1);
		// A new Lua state starts with no loaded modules, so require gives a module that init can
		// point at the dev server; there no user is logged in, though prod has one.
		L = activity.createLuaState();
		lua("dev = require('plugin.firebase_auth') dev.init({useDevAuthServer = true})");
		assertNull(lua("return dev.getCrossAppUserId()"));
		lua("dev.loginWithFacebook('fb-dev', function() end)");
		assertEquals("fb-dev", lua("return dev.getCrossAppUserId()"));
		lua("dev.logoutAuth()");
	}

	@Test
	public void googleLoginAndLinkGoThroughTheAccountPicker() {
		lua("auth.loginWithGoogle(rec('cancelled'))");
		// A cancelled picker is reported as a failure with code 12501 and 'Sign in cancelled'.
		pickGoogleAccount(Activity.RESULT_CANCELED, null);
		assertEquals("cancelled false 12501: Sign in cancelled", awaitEvents(1));

		lua("auth.loginWithGoogle(rec('google'))");
		pickGoogleAccount(Activity.RESULT_OK, "ana@example.com");
		assertEquals("google true idToken.google:ana@example.com", awaitEvents(2).split(", ")[1]);
		// Signing in with Google again while logged in fails.
		lua("auth.loginWithGoogle(rec('twice'))");
		pickGoogleAccount(Activity.RESULT_OK, "ana@example.com");
		assertEquals("twice false Log in with Google failed. User is already logged in.", awaitEvents(3).split(", ")[2]);

		// Linking with nobody logged in fails; after the later logins, linking Google succeeds and
		// reports fb-3 as the user id.
		lua("auth.logoutAuth() auth.linkWithGoogle(rec('nobody'))");
		pickGoogleAccount(Activity.RESULT_OK, "ana@example.com");
		lua("auth.loginWithInstallation(function() end) auth.loginWithFacebook('fb-3', function() end) auth.linkWithGoogle(rec('link'))");
		pickGoogleAccount(Activity.RESULT_OK, "ana@example.com");
		assertEquals("nobody false Link with Google failed. No account to link with., link true fb-3",
				awaitEvents(5).split(", ", 4)[3]);
	}
}
