// Stand-in for the engine's JNLua: a Java handle to a Lua value (see LuaState.toJavaObject).
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

public final class LuaValueProxy {
    final LuaValue value;

    LuaValueProxy(LuaValue value) {
        this.value = value;
    }
}
