/*
 * Deprecated static helpers for moving data between Java and a Lua stack. Most forward directly to
 * the LuaState method of the same purpose. The rest build tasks that run later on the Lua runtime
 * through TPNEnvironment.dispatchTask, which only logs an error if no dispatcher has been set.
 */
package br.com.draderex.tpnlibrary;

import android.os.Bundle;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.LuaValueProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated
public class LuaTools {
    @Deprecated
    public static int normalizeIndex(LuaState L, int index) {
        return L.normalizeIndex(index);
    }

    @Deprecated
    public static Bundle checkBundle(LuaState L, int index) {
        return L.checkBundle(index);
    }

    @Deprecated
    public static <T> ArrayList<T> checkArray(LuaState L, int index, Class<T> formalType) {
        L.checkType(index, LuaType.TABLE);
        // Lua arrays are 1-based: for a table of length 2, the loop reads keys 1 and 2 into
        // positions 0 and 1.
        int length = L.length(index);
        ArrayList<T> array = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            L.rawGet(index, i + 1);
            try {
                array.add(L.toJavaObject(-1, formalType));
            } finally {
                // Popping in finally keeps the stack balanced even when the conversion throws.
                L.pop(1);
            }
        }
        return array;
    }

    @Deprecated
    public static <T> HashMap<String, T> checkStringKeysMap(LuaState L, int index, Class<T> formalType) {
        return L.checkStringKeysMap(index, formalType);
    }

    @Deprecated
    public static void pushMapAsTable(LuaState L, Map<Object, Object> map) {
        L.pushMapAsTable(map);
    }


    @Deprecated
    public static <T> void pushSetAsTable(LuaState L, Set<T> set) {
        L.pushSetAsTable(set);
    }

    @Deprecated
    public static void dispatchInvokeCallbackTask(final LuaValueProxy proxy, final Object... arguments) {
        // With a null proxy no task is queued.
        if (proxy != null) {
            TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
                public void executeUsing(TPNRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    // The proxy is pushed first so it sits below the arguments as the function to
                    // call; call passes arguments.length values and keeps no results.
                    L.pushJavaObject(proxy);
                    for (Object argument : arguments) {
                        L.pushJavaObject(argument);
                    }
                    L.call(arguments.length, 0);
                }
            });
        }
    }

    @Deprecated
    public static TPNRuntimeTask createRuntimeEventDispatchTask(final Map<Object, Object> map) {
        return new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState L = runtime.getLuaState();
                // Stack after these steps: require returns module M; getField pushes
                // M.dispatchEvent giving [M, f]; insert moves f below M giving [f, M]; the map
                // table t is pushed giving [f, M, t]; call(2, 0) then runs f(M, t), a method-style
                // call.
                L.getGlobal("require");
                L.pushString("tplove.Runtime");
                L.call(1, 1);
                L.getField(-1, "dispatchEvent");
                L.insert(-2);
                LuaTools.pushMapAsTable(L, map);
                L.call(2, 0);
            }
        };
    }

    @Deprecated
    public static void newEvent(LuaState L, String eventName) {
        // Leaves a new table whose name field holds eventName on top of the stack.
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }
}
