package br.com.draderex.love;

import android.content.Intent;
import android.net.Uri;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import org.fenvedor.android.Callback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the launcher intent (with -Durl=... as its data) opens the
 * splash, whose intent starts LoveActivity, which runs for -Dseconds=N real seconds (default 2)
 * and then through the rest of its lifecycle. The game's events are printed, as a game's
 * runtime-event dispatcher would get them.
 * Run with: mvn -q -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws InterruptedException {
		ShadowLog.stream = System.out;
		// Set before launch, so events print as they happen rather than when they are delivered
		// later.
		TPNEnvironment.changeRuntimeEventDispatcher(new Callback() {
			@Override
			public void invokeWith(Object... objects) {
				System.out.println("runtime event: " + Arrays.toString(objects));
			}
		});

		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		String url = System.getProperty("url");
		if (url != null) intent.setData(Uri.parse(url));
		System.out.println("launching " + intent);

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		// The splash starts LoveActivity with its own intent, so the url reaches the game.
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		System.out.println("splash finishing: " + splash.get().isFinishing() + ", started " + next);

		ActivityController<LoveActivity> love = Robolectric.buildActivity(LoveActivity.class, next).create().start().resume();
		shadowOf(getMainLooper()).idle();
		System.out.println("LoveActivity resumed; showing " + love.get().getContentView().getChildCount() + " views");
		// Frames run, and results from other threads arrive, while the main looper idles.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 2);
		while (System.currentTimeMillis() < end) {
			// idleFor advances the looper clock by 10 ms and the sleep lets real threads work, so
			// game time roughly follows real time.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Takes the game through the rest of its lifecycle, so that pause and destroy run too.
		love.pause().stop().destroy();
		System.out.println("LoveActivity destroyed");
	}
}
