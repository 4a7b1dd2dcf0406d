/*
 * Runs the game activity and connects Android events to TPNEnvironment. The activity's lifecycle
 * calls, activity results, permission results and incoming intents are forwarded as notifications
 * or as RuntimeEvents. onCreate sets up crash reporting, the Firebase apps, a startup performance
 * trace and the screen orientation before super.onCreate, then adds the splash image and
 * dispatches applicationStart. The one LuaTPNRuntimeDispatcher is given to TPNEnvironment as its
 * task sink and exposed to Lua as the global _flushNativeCallbacks, so queued native tasks run
 * only when Lua calls that global. The screen-off receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package br.com.draderex.love;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.draderex.tpnlibrary.RuntimeEvent;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.naef.jnlua.LuaState;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

import org.fenvedor.android.GameActivity;

public class LoveActivity extends GameActivity {
	/**
	 * A single instance serves two roles: onCreate hands it to TPNEnvironment to receive tasks,
	 * and createLuaState installs its flush function, so both sides share one pending queue.
	 */
	private LuaTPNRuntimeDispatcher luaRuntimeDispatcher = new LuaTPNRuntimeDispatcher();

	@Override
	protected void logException(UnsatisfiedLinkError exception) {
		// Sends UnsatisfiedLinkErrors that the base class passes here to Crashlytics instead of
		// dropping them.
		Crashlytics.logException(exception);
	}

	@Override
	public LuaState createLuaState() {
		// Takes the base class's Lua state and adds the global _flushNativeCallbacks on top of it.
		// Lua code must call that global for any queued native task to run.
		LuaState L = super.createLuaState();
		L.pushJavaFunction(luaRuntimeDispatcher.getLuaFlushNativeCallbacks());
		L.setGlobal("_flushNativeCallbacks");
		return L;
	}

	private BroadcastReceiver receiver;
	/**
	 * Started in initializeFirebasePerformanceMonitoring and stopped in removeSplash. Once stopped
	 * it is set to null, so a later removeSplash call does not stop it a second time.
	 */
	private Trace startupTrace;

	//** Love's Lifecycle methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Records this activity's onCreate time for Firebase's app start trace. onStart and
		// onResume record the matching points.
		AppStartTrace.setLauncherActivityOnCreateTime("br.com.draderex.love.LoveActivity");

		// Remember to call before super.onCreate()
		initializeFabric();
		// The default app has to exist before FirebaseRemoteConfig.getInstance and
		// FirebasePerformance.getInstance run on the next line, since both use the default app.
		ensureDefaultFirebaseApp(this);
		initializeFirebasePerformanceMonitoring();
		initializeFirebaseAuthenticator(this);
		forceOrientation();

		// The activity and dispatcher are registered before super.onCreate, so they are already in
		// place for anything the base class starts during its own setup.
		TPNEnvironment.setCurrentActivity(this);
		TPNEnvironment.setRuntimeTaskDispatcher(luaRuntimeDispatcher);

		super.onCreate(savedInstanceState);
		// The splash goes into the base class's mLayout after super.onCreate has run, and it stays
		// there until removeSplash.
		createSplash();

		TPNEnvironment.notifyOnCreate();
		// Sent after notifyOnCreate, so listeners hear about onCreate before they receive the
		// applicationStart system event.
		TPNEnvironment.dispatchRuntimeEvent(createSystemEvent("applicationStart"));

		registerScreenLockListener();
	}

	private void initializeFabric(){
		final Fabric fabric = new Fabric.Builder(this)
				.kits(new Crashlytics())
				.build();
		Fabric.with(fabric);
	}

	private void ensureDefaultFirebaseApp(Context context) {
		final List<FirebaseApp> apps = FirebaseApp.getApps(context);
		// The check is for any registered app, not only the default one. For example, if only
		// named apps were registered, no default app would be created here.
		if (apps.isEmpty()) {
			FirebaseApp.initializeApp(context);
		}
	}

	private void initializeFirebasePerformanceMonitoring() {
		final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		final FirebaseRemoteConfigValue disableFirebasePerformanceMonitoring = firebaseRemoteConfig.getValue("DisableFirebasePerformanceMonitoring");

		final FirebasePerformance firebasePerformance = FirebasePerformance.getInstance();
		// Collection stays on unless a fetched value explicitly disables it; a static source means
		// the default was used and the flag is ignored.
		firebasePerformance.setPerformanceCollectionEnabled(disableFirebasePerformanceMonitoring.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC || !disableFirebasePerformanceMonitoring.asBoolean());

		// This trace measures the time from here until removeSplash stops it.
		startupTrace = firebasePerformance.newTrace("boot_until_before_lua_loading");
		startupTrace.start();
	}

	private void initializeFirebaseAuthenticator(Context context) {
		final List<FirebaseApp> apps = FirebaseApp.getApps(context);
		// The count includes the default app. A first run sees one app and adds two named ones; a
		// recreated activity sees three and skips the block, because registering an existing name
		// again makes FirebaseApp.initializeApp throw.
		if (apps.size() < 2) {
			FirebaseOptions options =
					new FirebaseOptions.Builder()
							.setApplicationId("YOUR_DEV_FIREBASE_APPLICATION_ID")
							.setApiKey("YOUR_DEV_FIREBASE_API_KEY")
							.build();
			// Other code can look up this named app with FirebaseApp.getInstance("devAuthServer");
			// the prod app below works the same way.
			FirebaseApp.initializeApp(context, options, "devAuthServer");

			options = new FirebaseOptions.Builder()
					.setApplicationId("YOUR_PROD_FIREBASE_APPLICATION_ID")
					.setApiKey("YOUR_PROD_FIREBASE_API_KEY")
					.build();
			FirebaseApp.initializeApp(context, options, "prodAuthServer");
		}
	}

	private void forceOrientation(){
		final int orientation = getResources().getInteger(R.integer.screen_orientation);
		final int currentOrientation = getRequestedOrientation();
		// The orientation comes from the integer resource screen_orientation. It is only requested
		// when it differs from the current request, so a repeated identical request is avoided.
		if (currentOrientation != orientation) setRequestedOrientation(orientation);

		// SCREEN_ORIENTATION_USER_LANDSCAPE exists only from API 18. Older devices get plain
		// LANDSCAPE instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	//** Splash Screen methods

	private void createSplash() {
		// Setup simple ImageView
		customSplash = new ImageView(this);
		// With MATCH_PARENT on both sides and CENTER_CROP, the image fills the whole layout
		// without distortion and is cropped to fit.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		customSplash.setLayoutParams(params);
		customSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		customSplash.setImageResource(R.drawable.splash_screen);

		// Add the image view to the layout above the existing view
		mLayout.addView(customSplash);
	}

	@Override
	public void removeSplash() {
		// Stops the startup trace once the base class has removed its splash.
		super.removeSplash();

		if (startupTrace != null) {
			startupTrace.stop();
			startupTrace = null;
		}
	}

	// Listen to SCREEN_OFF and manually call handlePause.
	private void registerScreenLockListener() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This receiver is registered only for ACTION_SCREEN_OFF, but it still checks the
				// action before pausing.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// handlePause is a static method on the base class, so the game pauses when
					// the screen turns off, apart from the normal onPause.
					LoveActivity.handlePause();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);
	}

	private RuntimeEvent createSystemEvent(String aType) {
		// A system event has the category "system" and a "type" key, for example applicationStart
		// or applicationOpen.
		RuntimeEvent event = new RuntimeEvent("system");
		event.put("type", aType);
		return event;
	}

	private RuntimeEvent createNotificationEvent(String aType) {
		// A notification event has the category "notification" and uses the intent's
		// notification_type extra as its "type".
		RuntimeEvent event = new RuntimeEvent("notification");
		event.put("type", aType);
		return event;
	}

	//** Lifecycle Management methods
	@Override
	protected void onStart() {
		// Records this activity's onStart time for the app start trace before the base class's
		// onStart runs.
		AppStartTrace.setLauncherActivityOnStartTime("br.com.draderex.love.LoveActivity");
		super.onStart();
		TPNEnvironment.notifyOnStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// TPNEnvironment is notified only after the base class has paused; onStop and onDestroy
		// follow the same order.
		TPNEnvironment.notifyOnPause();
	}

	@Override
	public void onResume(){
		// Records this activity's onResume time before the base class resumes.
		AppStartTrace.setLauncherActivityOnResumeTime("br.com.draderex.love.LoveActivity");
		super.onResume();
		TPNEnvironment.notifyOnResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		TPNEnvironment.notifyOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TPNEnvironment.notifyOnDestroy();
		// Clearing the activity after notifyOnDestroy lets listeners still see it during the
		// notification, while TPNEnvironment does not keep the destroyed activity afterwards.
		TPNEnvironment.setCurrentActivity(null);
		// Matches the registration in onCreate. Without it the receiver would leak with the
		// destroyed activity.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on to TPNEnvironment after the base class has handled them, so TPN code
		// gets results from activities it started.
		TPNEnvironment.notifyActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void enterImmersiveMode() {
		super.enterImmersiveMode();
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY was added in API 19 (KITKAT), so older devices only get
		// the base class's behaviour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Keep the system bars hidden in sticky immersive mode.
			int flags = 0;
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are applied again each time the window regains focus, because the system can
		// show the bars again while focus is away, for example during a dialog.
		if (hasFocus) {
			enterImmersiveMode();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to TPNEnvironment after the base class has handled them.
		TPNEnvironment.notifyPermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void handleIntent(Intent intent) {
		// ApplicationOpens
		final String intentURL = intent.getDataString();
		// An intent that carries data, such as a link URL, becomes an applicationOpen event with
		// that URL under "url".
		if (intentURL != null) {
			RuntimeEvent event = createSystemEvent("applicationOpen");
			event.put("url", intentURL);
			TPNEnvironment.dispatchRuntimeEvent(event);
		}

		// Notifications
		final String notificationType = intent.getStringExtra("notification_type");
		// Only intents with a notification_type extra produce a notification event. When there is
		// a "custom" bundle, each of its entries is copied into a HashMap as it is; for example
		// {id: "42"} becomes custom = {id: "42"}.
		if (notificationType != null) {
			RuntimeEvent event = createNotificationEvent(notificationType);
			final Bundle bundle = intent.getBundleExtra("custom");
			if (bundle != null) {
				final HashMap<String, Object> customData = new HashMap<String, Object>();
				for (String key: bundle.keySet()) customData.put(key, bundle.get(key));
				event.put("custom", customData);
			}
			TPNEnvironment.dispatchRuntimeEvent(event);
		}
	}
}
