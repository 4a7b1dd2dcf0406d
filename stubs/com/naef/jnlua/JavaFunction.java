// Stand-in for the engine's JNLua: a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /** Called with the arguments at stack indexes 1..n; returns how many values on top are results. */
    int invoke(LuaState L);
}
