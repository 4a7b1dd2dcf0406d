/*
 * Runs the device Lua plugins inside a Robolectric activity and checks their effect on Android. It
 * covers device queries, saving images to the media store with and without the storage permission,
 * and share intents. It also covers alarm-driven notifications, the indicator dialog across pause,
 * resume and recreation, and an overlaid web view with its close button. Tests call Lua, then idle
 * the main looper so posted UI work runs before Android state is read. Lua callbacks are collected
 * with recordEvents and awaitEvents, and two helpers answer the permission screen and read back
 * the newest stored image.
 */
package plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import br.com.draderex.love.GameTestCase;
import br.com.draderex.love.LoveActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * plugin.nativemisc, plugin.notifications, plugin.tpnactivityindicator and plugin.tpnwebview.
 */
public class DevicePluginsTest extends GameTestCase {
	/**
	 * Used to grant permissions, reach system services and read the app's own package name.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void deviceQueriesAnswerFromTheDevice() {
		lua("misc = require('plugin.nativemisc')");
		assertEquals(android.os.Build.MODEL, lua("return misc.getDeviceModel()"));
		assertEquals((double) android.os.Build.VERSION.SDK_INT, lua("return misc.getAndroidApiLevel()"));
		assertEquals(java.util.Locale.getDefault().getLanguage(), lua("return misc.getDeviceLanguage()"));
		assertTrue(lua("return misc.getDeviceMemoryTotal()") instanceof Double);
		// The test app's own package counts as installed; an unknown package does not.
		assertEquals(true, lua("return misc.hasAppInstalled('" + application.getPackageName() + "')"));
		assertEquals(false, lua("return misc.hasAppInstalled('com.example.unknown')"));
		String advertisingId = (String) lua("return misc.getAdvertisingId()");
		assertTrue(advertisingId.length() > 0);
		// The advertising id must be non-empty and come back the same on a second call.
		assertEquals(advertisingId, lua("return misc.getAdvertisingId()"));
		assertTrue(((String) lua("return misc.getDeviceId()")).length() > 0);
	}

	/** Answers the permission request as the host's permission screen does. */
	private void answerPermissionRequest(int result) {
		// Fails if the plugin started no screen for a result or the action is not a permission
		// request; the reply names WRITE_EXTERNAL_STORAGE with one matching result.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		// The result code is RESULT_OK even for a denial; the grant or denial travels only in the
		// per-permission results array.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	/** The newest image in the media store. */
	private String savedImage() throws Exception {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Rows are sorted by _ID so that moveToLast lands on the newest image; an empty store
		// falls back to id -1.
		try (Cursor rows = activity.getContentResolver().query(images, null, null, null, MediaStore.Images.Media._ID);
		     InputStream in = activity.getContentResolver().openInputStream(
				     ContentUris.withAppendedId(images, rows.moveToLast() ? rows.getLong(rows.getColumnIndexOrThrow(MediaStore.Images.Media._ID)) : -1))) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void saveToGalleryWithThePermissionOrThroughItsRequest() throws Exception {
		recordEvents();
		// With no permission granted the plugin asks for it, and a denial calls back with false
		// and 'Permission denied.'.
		lua("misc = require('plugin.nativemisc') misc.saveToGallery('PNG1', rec('denied'))");
		answerPermissionRequest(PackageManager.PERMISSION_DENIED);
		assertEquals("denied false Permission denied.", awaitEvents(1));

		lua("misc.saveToGallery('PNG2', rec('asked'))");
		// The permission is granted on the application before the screen answers, so the plugin's
		// own check agrees with the reply; PNG2 is then written.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("PNG2", savedImage());
		// With the permission already held, the save happens without a new request, so PNG3
		// becomes the newest image.
		lua("misc.saveToGallery('PNG3', rec('granted'))");
		assertEquals("denied false Permission denied., asked true, granted true", awaitEvents(3));
		assertEquals("PNG3", savedImage());
		// A callback that is not a function is rejected as a Lua error.
		assertFalse((Boolean) lua("return pcall(misc.saveToGallery, 'PNG', 'not a function')"));

		// A media store provider whose insert returns null makes the save fail; the reported
		// message names the null output file and the missing media store row.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String where, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		lua("misc.saveToGallery('PNG4', rec('refused'))");
		assertTrue(awaitEvents(4).endsWith("refused false Unable to open output file 'null': java.io.FileNotFoundException: No media store row for the image"));
	}

	@Test
	public void activityPopupSharesTextAndImages() throws Exception {
		// A message and url are shared as plain text with the message as subject and the url as
		// text; the started intent wraps the share intent in EXTRA_INTENT.
		lua("misc = require('plugin.nativemisc') misc.showActivityPopup({message = 'Beat me', url = 'https://example.com/game'})");
		Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Beat me", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://example.com/game", text.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", text.getType());

		// The image sits in the app's files directory; the shared URI must use the app's
		// fileprovider authority and read back the same bytes.
		File image = new File(application.getFilesDir(), "score.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write("IMAGE".getBytes());
		}
		lua("misc.showActivityPopup({imagePath = '" + image + "'})");
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("br.com.draderex.love.fileprovider", uri.getAuthority());
		try (InputStream in = application.getContentResolver().openInputStream(uri)) {
			assertEquals("IMAGE", new String(in.readAllBytes()));
		}
		// A path to a missing file raises a Lua error instead of sharing.
		assertFalse((Boolean) lua("return pcall(misc.showActivityPopup, {imagePath = '/no/such/image.png'})"));
	}

	@Test
	public void notificationsAreScheduledShownChainedAndCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two schedules, 120 s and then 60 s, leave a single pending alarm, and firing it shows
		// the 60 s one first, so only the soonest notification is armed.
		lua("n = require('plugin.notifications') n.scheduleNotification(120, {alert = 'Energy full', custom = {gift = 'gems'}})"
				+ " n.scheduleNotification(60, {alert = 'Come back', custom = {gift = 'coins'}, iconColor = {1, 0, 0, 1}, useLargeIcon = true,"
				+ " led = {timeOn = 500, timeOff = 500}, sound = 'ding.wav'})");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
		// The alarm counts elapsed time since boot rather than wall-clock time.
		assertEquals(AlarmManager.ELAPSED_REALTIME, first.getType());

		alarms.fireAlarm(first);
		// Idling lets work posted when the alarm fires run before the notification is read.
		shadowOf(getMainLooper()).idle();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Come back", shadowOf(shown).getContentText());
		// The custom table reaches the notification's open intent as a bundle extra.
		assertEquals("coins", shadowOf(shown.contentIntent).getSavedIntent().getBundleExtra("custom").getString("gift"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The next alarm is set 60000 ms after the first, within 1 ms: 120 s minus 60 s, so each
		// delay counts from its own scheduling time.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() - first.getTriggerAtMs(), 1);

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		Notification second = shadowOf(notifications).getAllNotifications().get(0);
		Intent open = shadowOf(second.contentIntent).getSavedIntent();
		// The open intent marks the notification as local and carries its own custom data.
		assertEquals("local", open.getStringExtra("notification_type"));
		assertEquals("gems", open.getBundleExtra("custom").getString("gift"));

		// Moving the clock past both delays starts from a fresh now. Scheduled as 30 s and then 10
		// s, the 10 s one is armed first, and the 30 s one is armed only after it fires.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
		lua("n.scheduleNotification(30, {alert = 'Later'}) n.scheduleNotification(10, {alert = 'Sooner'})");
		assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		// Once every queued notification has fired, no alarm is left.
		assertEquals(null, alarms.peekNextScheduledAlarm());

		lua("n.cancelNotification()");
		// Cancelling clears both shown notifications and pending alarms.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals(0, alarms.getScheduledAlarms().size());
		// An empty options table is refused as a Lua error.
		assertFalse((Boolean) lua("return pcall(n.scheduleNotification, 10, {})"));
	}

	@Test
	public void activityIndicatorHidesOnPauseAndShowsAgainOnResume() {
		lua("indicator = require('plugin.tpnactivityindicator') indicator.setActivityIndicator(true)");
		// Idling first lets posted UI work run before the latest dialog is read.
		shadowOf(getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog hides while the activity is paused and shows again on resume.
		controller.pause();
		assertFalse(dialog.isShowing());
		controller.resume();
		assertTrue(dialog.isShowing());
		controller.pause().stop().destroy();
		// After destroy, a newly set up activity shows a different indicator dialog, so the
		// indicator's on state outlives the activity.
		controller = Robolectric.buildActivity(LoveActivity.class).setup();
		Dialog recreated = ShadowDialog.getLatestDialog();
		assertTrue(recreated != dialog && recreated.isShowing());
		lua("indicator.setActivityIndicator(false)");
		shadowOf(getMainLooper()).idle();
		assertFalse(recreated.isShowing());
	}

	@Test
	public void webViewLoadsReportsMovesHandsOnIntentsAndCloses() throws Exception {
		recordEvents();
		// The web view and its close button become the first two children of the content view at
		// the given size; rec('started') receives page starts.
		lua("web = require('plugin.tpnwebview') web.newWebView(10, 20, 300, 200, rec('started'), {x = 0, y = 0})"
				+ " web.webViewLoadRequest('https://example.com/news')");
		shadowOf(getMainLooper()).idle();
		WebView webView = (WebView) activity.getContentView().getChildAt(0);
		ImageButton close = (ImageButton) activity.getContentView().getChildAt(1);
		assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
		assertEquals(300, webView.getLayoutParams().width);

		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "https://example.com/news", null);
		assertEquals("started https://example.com/news", awaitEvents(1));
		// Ordinary https links are left to load in the web view itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));

		// An activity registered for the store scheme with VIEW, BROWSABLE and DEFAULT lets a
		// store intent URL resolve, while one for scheme none resolves to nothing.
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Open");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("store");
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, filter);
		// An intent URL that nothing can handle loads its browser_fallback_url, percent-decoded,
		// in the same web view and leaves the close button in place.
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end"));
		assertEquals("https://example.com/fallback", shadowOf(webView).getLastLoadedUrl());
		assertEquals(close, activity.getContentView().getChildAt(1));
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://item/9#Intent;scheme=store;action=android.intent.action.VIEW;end"));
		assertEquals("store://item/9", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, activity.getContentView().getChildCount());

		// Setting the box moves and resizes the web view, checked through x 5 and width 100.
		lua("web.webViewSetBoundingBox(5, 6, 100, 50)");
		shadowOf(getMainLooper()).idle();
		assertEquals(5f, webView.getX(), 0);
		assertEquals(100, webView.getLayoutParams().width);
		// Clicking close empties the content view; load and box calls made after closing are still
		// accepted.
		close.performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, activity.getContentView().getChildCount());
		lua("web.webViewLoadRequest('https://example.com/closed') web.webViewSetBoundingBox(1, 2, 3, 4)");
		shadowOf(getMainLooper()).idle();

		// Negative arguments still create a view, and width -1, the value of MATCH_PARENT, reaches
		// the layout params unchanged.
		lua("web.newWebView(-1, -1, -1, -1, rec('started'), {x = -1, y = -1})");
		shadowOf(getMainLooper()).idle();
		assertEquals(1, activity.getContentView().getChildCount());
		assertEquals(-1, activity.getContentView().getChildAt(0).getLayoutParams().width);
		// From the game's own thread, as the engine runs Lua: the close is queued before the new view.
		Thread game = new Thread(() -> lua("web.webViewRemoveSelf() web.newWebView(0, 0, 10, 10, rec('reopened'), {x = -1, y = -1})"));
		// join waits until both Lua calls return, and only then does the looper run the queued UI
		// work.
		game.start();
		game.join();
		shadowOf(getMainLooper()).idle();
		// The remaining child is the new web view, whose client reports to the reopened callback.
		webView = (WebView) activity.getContentView().getChildAt(0);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.com/again", null);
		assertEquals("reopened https://example.com/again", awaitEvents(2).split(", ")[1]);
		// Removing it from Lua on the test thread also clears the content view.
		lua("web.webViewRemoveSelf()");
		shadowOf(getMainLooper()).idle();
		assertEquals(0, activity.getContentView().getChildCount());
	}
}
