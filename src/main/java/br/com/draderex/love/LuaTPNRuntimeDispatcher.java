/*
 * Holds runtime tasks sent from native code until Lua asks for them. send adds a task to a shared
 * list on an AsyncTask worker thread. The function from getLuaFlushNativeCallbacks runs every
 * pending task with a runtime that wraps the calling LuaState, then empties the list. Both sides
 * lock on pendingTasks.
 */
package br.com.draderex.love;

import android.os.AsyncTask;

import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;
import br.com.draderex.tpnlibrary.TPNRuntimeTaskDispatcher;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;

@Deprecated
public class LuaTPNRuntimeDispatcher implements TPNRuntimeTaskDispatcher {
	// The dispatcher will store TPNRuntimeTasks, so we can execute native calls
	// only when the Lua code asks for it.
	private final ArrayList<TPNRuntimeTask> pendingTasks = new ArrayList<>();

	private void flushNativeCallbacks(final TPNRuntime runtime) {
		synchronized (pendingTasks) {
			if (!pendingTasks.isEmpty()) {
				for (final TPNRuntimeTask task : pendingTasks) {
					try {
						// A failure in one task is logged and the loop moves on to the rest. Lua
						// errors are wrapped in HybridLuaRuntimeException first.
						task.executeUsing(runtime);
					}
					catch (LuaRuntimeException e) { Crashlytics.logException(new HybridLuaRuntimeException(e)); }
					catch (final Exception e) { Crashlytics.logException(e); }
				}
				// The list is cleared inside the lock after all tasks have run. A send that
				// arrives during the flush waits for the lock and is kept for the next flush.
				pendingTasks.clear();
			}
		}
	}

	@Deprecated
	public JavaFunction getLuaFlushNativeCallbacks() {
		return new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				final TPNRuntime runtime = new TPNRuntime() {
					@Override
					public LuaState getLuaState() {
						return L;
					}
				};

				flushNativeCallbacks(runtime);
				// Pushes nothing, so the call returns no values to Lua.
				return 0;
			}
		};
	}

	// To implement TPNRuntimeTaskDispatcher
	@Override
	public void send(final TPNRuntimeTask task) {
		// The task is added on AsyncTask's executor and not right away, so a flush that runs just
		// after send may not include it yet.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pendingTasks) {
					pendingTasks.add(task);
				}
			}
		});
	}

}
