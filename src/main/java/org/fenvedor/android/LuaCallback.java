/*
 * Wraps a Lua value for calls from Java. fromLua has native code capture the value at a stack
 * index, and invokeWithArray pushes the arguments onto a fresh LuaState for the native call. A
 * guardian's finalizer releases the reference while holding the instance lock.
 */
package org.fenvedor.android;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public class LuaCallback implements Callback {

	private long loveLuaCallback = 0;

	private native void internalLuaInvokeWith(LuaState L);
	private native void setLuaCallbackFromLua(LuaState L, int idx);
	private native void releaseLuaCallback();

	private final Object finalizeGuardian = new Object() {
		public void finalize() {
			synchronized (LuaCallback.this) {
				releaseLuaCallback();
			}
		}
	};

	private LuaCallback() {}

	public static LuaCallback fromLua(LuaState L, int idx) {
		LuaCallback result = new LuaCallback();
		result.setLuaCallbackFromLua(L, idx);
		return result;
	}

	public void invokeWith(Object... objects) {
		invokeWithArray(objects);
	}

	public void invokeWithArray(Object[] objects) {
		LuaState L = new LuaState();

		for (Object o : objects) {
			L.pushJavaObject(o);

			// Objects that jnlua can only push as userdata are rejected, which stops the call
			// before native code runs.
			if (L.type( -1 ) == LuaType.USERDATA)
				throw new RuntimeException( "Trying invoke LuaCallback with a non-convertible Object." );
		}

		internalLuaInvokeWith(L);
	}

}
