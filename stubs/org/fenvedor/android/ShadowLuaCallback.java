// Stand-in for the engine's native half of LuaCallback, as a Robolectric shadow: it keeps the Lua
// function taken from the stack and queues its calls in that function's Lua state, where
// love.thread.flushCallbacks() runs them.
package org.fenvedor.android;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LuaCallback.class)
public class ShadowLuaCallback {
    private volatile LuaState state;
    private volatile LuaValue function;

    @Implementation
    protected void setLuaCallbackFromLua(LuaState L, int idx) {
        state = L;
        function = L.valueAt(idx);
    }

    /** The arguments are the values on L's stack, bottom to top. */
    @Implementation
    protected void internalLuaInvokeWith(LuaState L) {
        LuaState owner = state;
        LuaValue f = function;
        if (owner != null && f.isfunction()) owner.queueCallback(f, L.stackValues());
    }

    @Implementation
    protected void releaseLuaCallback() {
        state = null;
        function = null;
    }
}
