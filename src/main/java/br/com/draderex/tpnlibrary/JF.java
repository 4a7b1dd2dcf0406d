/*
 * Deprecated adapter that gives a plain JavaFunction a name, so it can be registered as a
 * NamedJavaFunction; invoke passes the Lua state straight through.
 */
package br.com.draderex.tpnlibrary;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

@Deprecated
public class JF implements NamedJavaFunction {
    private String name;
    private JavaFunction f;

    public JF(String name, JavaFunction f) {
        this.name = name;
        this.f = f;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState L) {
        return f.invoke(L);
    }
}
