/*
 * Lua-callable function that stores the Lua function passed to it, so Java code can later call it
 * through callFunctionWith. Until a function is registered, or after discard, calls do nothing.
 */
package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import org.fenvedor.android.LuaCallback;

public class CallbackFunction implements NamedJavaFunction {
    protected String name;
    private LuaCallback callback;

    public CallbackFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState L) {
        // Extra arguments are dropped and a missing one becomes nil, which checkType then rejects.
        L.setTop(1);
        L.checkType(1, LuaType.FUNCTION);
        callback = LuaCallback.fromLua(L, 1);
        return 0;
    }

    private void invokeWith(Object[] arguments) {
        if (callback != null) {
            callback.invokeWithArray(arguments);
        }
    }

    /**
     * The runtime argument is ignored; it forwards to the same path as callFunctionWith.
     */
    @Deprecated
    public void callFunction(TPNRuntime runtime, Object... arguments) {
        invokeWith(arguments);
    }

    public void callFunctionWith(Object... arguments) {
        invokeWith(arguments);
    }

    public void discard() {
        callback = null;
    }
}
