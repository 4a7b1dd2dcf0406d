package org.fenvedor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity that hosts the game: its layout, a splash over it during boot, the Lua state the game
 * runs in, LÖVE's love.load and love.update(dt) frames while the game is in front, and the pause
 * and focus handling of LÖVE.
 */
public class GameActivity extends Activity {
	private static final String TAG = "GameActivity";
	/**
	 * About 60 frames a second, so love.update gets a dt near 0.016 seconds.
	 */
	private static final long FRAME_MILLIS = 16;
	/** The GameActivity in front, the one that handlePause pauses. */
	private static GameActivity current;

	protected ViewGroup mLayout;
	protected ImageView customSplash;

	private LuaState gameState;
	private boolean paused = false;
	/** Whether the game has loaded and no error has stopped it, so that it gets frames. */
	private boolean gameRunning = false;
	private long lastFrame;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// dt is the real time since the last frame in seconds; for example, 16 ms gives 0.016.
			gameRunning = callLove("update", (now - lastFrame) / 1000.0);
			lastFrame = now;
			// Only a successful update posts the next frame, so one error stops the frames.
			// startFrames also checks gameRunning, so resuming does not restart them.
			if (gameRunning) handler.postDelayed(this, FRAME_MILLIS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Without the engine library, boot still goes on after the error is logged.
			Runtime.getRuntime().loadLibrary("love");
		} catch (UnsatisfiedLinkError e) {
			logException(e);
		}

		mLayout = new RelativeLayout(this);
		setContentView(mLayout);
		handleIntent(getIntent());

		// The game starts once onCreate has returned, as it would on the engine's own thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				startGame();
			}
		});
	}

	private void startGame() {
		gameState = createLuaState();
		// The splash goes before main.lua runs, so it is gone even when the game fails.
		removeSplash();

		String main = null;
		try (InputStream in = getAssets().open("main.lua")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			main = out.toString("UTF-8");
		} catch (IOException e) {
			// A missing main.lua is not an error, and love.load is still called.
			Log.i(TAG, "No main.lua in the assets");
		}
		try {
			if (main != null) {
				gameState.load(main, "main.lua");
				gameState.call(0, 0);
			}
		} catch (LuaRuntimeException e) {
			Log.e(TAG, "main.lua failed", e);
			// gameRunning stays false, so no frames run.
			return;
		}
		gameRunning = callLove("load", null);
		startFrames();
	}

	/** Schedules the next frame if the game runs and is in front. */
	private void startFrames() {
		// Dropping any queued frame keeps at most one frame chain alive.
		handler.removeCallbacks(frame);
		if (!gameRunning || paused) return;
		// Resetting lastFrame keeps paused time out of the first dt after resume.
		lastFrame = SystemClock.uptimeMillis();
		handler.postDelayed(frame, FRAME_MILLIS);
	}

	protected void logException(UnsatisfiedLinkError exception) {
		Log.e(TAG, "Unable to load the engine", exception);
	}

	protected void handleIntent(Intent intent) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	public ViewGroup getContentView() {
		return mLayout;
	}

	public void removeSplash() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (customSplash != null) {
					mLayout.removeView(customSplash);
					customSplash = null;
				}
			}
		});
	}

	/**
	 * A new engine Lua state whose require also loads Java plugins: module N is the JavaFunction
	 * made by the no-argument constructor of class N.LuaLoader.
	 */
	public LuaState createLuaState() {
		LuaState L = new LuaState();
		// Appended, so Lua's own searchers are tried before the Java one.
		L.load("table.insert(package.searchers, ...)", "=searchers");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String loaderName = L.checkString(1) + ".LuaLoader";
				try {
					L.pushJavaObject(Class.forName(loaderName).getConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					// A string result tells require that this searcher found nothing, and Lua adds
					// it to the error message.
					L.pushString("\n\tno class '" + loaderName + "'");
				} catch (ReflectiveOperationException e) {
					// A loader class that exists but cannot be built becomes a Lua error.
					throw new LuaRuntimeException("Unable to create " + loaderName + ": " + e.getCause());
				}
				return 1;
			}
		});
		L.call(1, 0);
		return L;
	}

	public void enterImmersiveMode() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Pauses the game in front once, the way LÖVE does when it loses focus.
	 */
	public static void handlePause() {
		GameActivity activity = current;
		// The paused flag lets a second pause send focus(false) only once, as when the screen goes
		// off and onPause follows.
		if (activity != null && !activity.paused) {
			activity.paused = true;
			activity.handler.removeCallbacks(activity.frame);
			activity.focus(false);
		}
	}

	private void focus(boolean hasFocus) {
		// Before startGame there is no state, so focus changes are dropped.
		if (gameState != null) callLove("focus", hasFocus);
	}

	/**
	 * Calls love.name with the argument (none if null) if the game defines it; false when it
	 * raised an error, which is logged.
	 */
	private boolean callLove(String name, Object argument) {
		gameState.getGlobal("love");
		gameState.getField(-1, name);
		// A missing love.name counts as success; the pop removes the nil and the love table.
		if (gameState.isNil(-1)) {
			gameState.pop(2);
			return true;
		}
		if (argument != null) gameState.pushJavaObject(argument);
		try {
			gameState.call(argument != null ? 1 : 0, 0);
			return true;
		} catch (LuaRuntimeException e) {
			Log.e(TAG, "love." + name + " failed", e);
			return false;
		} finally {
			// The call takes the function and its argument, and this pop removes the love table.
			gameState.pop(1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		// The first resume after create has nothing to restore, because startGame starts the
		// frames.
		if (paused) {
			paused = false;
			focus(true);
			startFrames();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handlePause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameRunning = false;
		handler.removeCallbacks(frame);
		// Only clears current when it is this activity, so a newer activity in front keeps it.
		if (current == this) current = null;
	}
}
