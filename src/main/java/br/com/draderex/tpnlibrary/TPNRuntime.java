package br.com.draderex.tpnlibrary;

import com.naef.jnlua.LuaState;

/**
 * The Lua runtime a task runs against.
 */
public interface TPNRuntime {
    /**
     * The Lua state the task pushes values to and calls functions on.
     */
    LuaState getLuaState();
}
