// Stand-in for the engine's Lua state (a JNLua fork), written over LuaJ: JNLua's stack API with
// the members this project calls, the standard and debug libraries, and the engine's love.thread.flushCallbacks.
package com.naef.jnlua;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    /**
     * LuaJ runs the Lua code in Java instead of the C Lua under JNLua, so the standard libraries
     * follow LuaJ and Lua C modules cannot be loaded.
     */
    private final Globals globals = JsePlatform.debugGlobals();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    /** Position of index 1 of the running Java function's frame. */
    private int base = 0;
    private final ArrayDeque<Varargs> callbacks = new ArrayDeque<>();

    public LuaState() {
        LuaTable thread = new LuaTable();
        thread.set("flushCallbacks", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                flushCallbacks();
                return NONE;
            }
        });
        LuaTable love = new LuaTable();
        love.set("thread", thread);
        globals.set("love", love);
    }

    // ** Engine side: callbacks queued from any thread, run by love.thread.flushCallbacks()

    /** Queues a call of function with the given arguments. */
    public void queueCallback(LuaValue function, Varargs arguments) {
        synchronized (callbacks) {
            callbacks.add(LuaValue.varargsOf(function, arguments));
        }
    }

    private void flushCallbacks() {
        Varargs call;
        while (true) {
            synchronized (callbacks) {
                call = callbacks.poll();
            }
            if (call == null) return;
            call.arg1().invoke(call.subargs(2));
        }
    }

    /** The value at a stack index (LuaValue.NONE past the top). */
    public LuaValue valueAt(int index) {
        int i = position(index);
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    /** The values of the current frame, bottom to top. */
    public Varargs stackValues() {
        return LuaValue.varargsOf(stack.subList(base, stack.size()).toArray(new LuaValue[0]));
    }

    // ** Stack

    private int position(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public int normalizeIndex(int index) {
        return index > 0 ? index : stack.size() - base + index + 1;
    }

    public void setTop(int n) {
        int size = n >= 0 ? base + n : stack.size() + n + 1;
        while (stack.size() > size) pop();
        while (stack.size() < size) stack.add(LuaValue.NIL);
    }

    public void pop(int n) {
        setTop(-n - 1);
    }

    public void insert(int index) {
        stack.add(position(index), pop());
    }

    /** Whether the index is past the top of the current frame. */
    public boolean isNone(int index) {
        int i = position(index);
        return i < base || i >= stack.size();
    }

    public LuaType type(int index) {
        if (isNone(index)) return null;
        switch (valueAt(index).type()) {
            case LuaValue.TNIL: return LuaType.NIL;
            case LuaValue.TBOOLEAN: return LuaType.BOOLEAN;
            case LuaValue.TNUMBER: return LuaType.NUMBER;
            case LuaValue.TSTRING: return LuaType.STRING;
            case LuaValue.TTABLE: return LuaType.TABLE;
            case LuaValue.TFUNCTION: return LuaType.FUNCTION;
            case LuaValue.TTHREAD: return LuaType.THREAD;
            default: return LuaType.USERDATA;
        }
    }

    public boolean isNil(int index) {
        return valueAt(index).type() == LuaValue.TNIL;
    }

    public boolean isNoneOrNil(int index) {
        return valueAt(index).isnil();
    }

    public boolean isTable(int index) {
        return valueAt(index).istable();
    }

    public boolean toBoolean(int index) {
        return valueAt(index).toboolean();
    }

    public String toString(int index) {
        LuaValue v = valueAt(index);
        return v.isstring() ? v.tojstring() : null;
    }

    public <T> T toJavaObject(int index, Class<T> type) {
        return convert(valueAt(index), type, index);
    }

    public int length(int index) {
        return valueAt(index).rawlen();
    }

    public int tableSize(int index) {
        LuaValue table = valueAt(index);
        int size = 0;
        for (Varargs n = table.next(LuaValue.NIL); !n.arg1().isnil(); n = table.next(n.arg1())) size++;
        return size;
    }

    // ** Checks: a failed one is a LuaRuntimeException, which reaches Lua as a Lua error

    private LuaRuntimeException badArgument(int index, String expected) {
        // Unlike Lua's own argument errors, the message leaves out the name of the called
        // function.
        return new LuaRuntimeException("bad argument #" + index + " (" + expected + " expected, got "
                + valueAt(index).typename() + ")");
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) throw badArgument(index, type.name().toLowerCase());
    }

    public String checkString(int index) {
        if (!valueAt(index).isstring()) throw badArgument(index, "string");
        return valueAt(index).tojstring();
    }

    public byte[] checkBytes(int index) {
        if (!valueAt(index).isstring()) throw badArgument(index, "string");
        LuaString s = valueAt(index).strvalue();
        byte[] bytes = new byte[s.length()];
        s.copyInto(0, bytes, 0, bytes.length);
        return bytes;
    }

    public double checkNumber(int index) {
        if (!valueAt(index).isnumber()) throw badArgument(index, "number");
        return valueAt(index).todouble();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public boolean checkBoolean(int index) {
        if (!valueAt(index).isboolean()) throw badArgument(index, "boolean");
        return valueAt(index).toboolean();
    }

    public <T> T checkJavaObject(int index, Class<T> type) {
        return convert(valueAt(index), type, index);
    }

    public <T> ArrayList<T> checkArray(int index, Class<T> type) {
        checkType(index, LuaType.TABLE);
        LuaValue table = valueAt(index);
        ArrayList<T> list = new ArrayList<>();
        for (int i = 1; i <= table.rawlen(); i++) list.add(convert(table.rawget(i), type, index));
        return list;
    }

    public <T> HashMap<String, T> checkStringKeysMap(int index, Class<T> type) {
        checkType(index, LuaType.TABLE);
        LuaValue table = valueAt(index);
        HashMap<String, T> map = new HashMap<>();
        for (Varargs n = table.next(LuaValue.NIL); !n.arg1().isnil(); n = table.next(n.arg1())) {
            if (!n.arg1().isstring()) throw new LuaRuntimeException("bad argument #" + index + " (string keys expected)");
            map.put(n.arg1().tojstring(), convert(n.arg(2), type, index));
        }
        return map;
    }

    /** Strings, booleans and numbers (as doubles); nested tables as serializable HashMaps. */
    public Bundle checkBundle(int index) {
        checkType(index, LuaType.TABLE);
        LuaValue table = valueAt(index);
        Bundle bundle = new Bundle();
        for (Varargs n = table.next(LuaValue.NIL); !n.arg1().isnil(); n = table.next(n.arg1())) {
            String key = n.arg1().tojstring();
            LuaValue v = n.arg(2);
            if (v.type() == LuaValue.TSTRING) bundle.putString(key, v.tojstring());
            else if (v.isboolean()) bundle.putBoolean(key, v.toboolean());
            else if (v.isnumber()) bundle.putDouble(key, v.todouble());
            else if (v.istable()) bundle.putSerializable(key, (HashMap<?, ?>) toJava(v));
        }
        return bundle;
    }

    // ** Pushes

    private void push(LuaValue v) {
        stack.add(v);
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    public void pushJavaFunction(JavaFunction f) {
        push(function(f));
    }

    public void pushJavaObject(Object o) {
        push(toLua(o));
    }

    public void pushMapAsTable(Map<Object, Object> map) {
        push(toLua(map));
    }

    public <T> void pushSetAsTable(Set<T> set) {
        push(toLua(set));
    }

    public void newTable() {
        push(new LuaTable());
    }

    // ** Tables and globals

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void setGlobal(String name) {
        globals.set(name, pop());
    }

    public void getField(int index, String key) {
        LuaValue table = valueAt(index);
        try {
            push(table.get(key));
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage());
        }
    }

    public void setField(int index, String key) {
        LuaValue table = valueAt(index);
        table.set(key, pop());
    }

    public void rawGet(int index, int key) {
        push(valueAt(index).rawget(key));
    }

    /** Makes or reuses the table at the dotted global name, fills it and leaves it on the stack. */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaValue table = globals;
        for (String part : name.split("\\.")) {
            if (!table.get(part).istable()) table.set(part, new LuaTable());
            table = table.get(part);
        }
        for (NamedJavaFunction f : functions) table.set(f.getName(), function(f));
        globals.get("package").get("loaded").set(name, table);
        push(table);
    }

    public int pushModuleTable(ModuleFunction[] functions) {
        LuaTable table = new LuaTable();
        for (ModuleFunction f : functions) table.set(f.getName(), function(f));
        push(table);
        return 1;
    }

    // ** Calls

    /** Pushes the function compiled from Lua text. */
    public void load(String chunk, String chunkName) {
        try {
            push(globals.load(chunk, chunkName));
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage());
        }
    }

    /** Calls the function below the nargs arguments on top; nresults -1 keeps every result. */
    public void call(int nargs, int nresults) {
        int at = stack.size() - nargs - 1;
        LuaValue f = stack.get(at);
        Varargs args = LuaValue.varargsOf(stack.subList(at + 1, stack.size()).toArray(new LuaValue[0]));
        while (stack.size() > at) pop();
        Varargs results;
        try {
            results = f.invoke(args);
        } catch (LuaError e) {
            throw new LuaRuntimeException(e.getMessage());
        }
        int n = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) push(results.arg(i));
    }

    private LuaValue function(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) stack.add(args.arg(i));
                    // The top n values are the results; nil stands for any the frame lacks.
                    int n = f.invoke(LuaState.this);
                    LuaValue[] results = new LuaValue[n];
                    for (int i = 0; i < n; i++) results[i] = valueAt(i - n).isnil() ? LuaValue.NIL : valueAt(i - n);
                    return LuaValue.varargsOf(results);
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
                } finally {
                    while (stack.size() > base) pop();
                    base = callerBase;
                }
            }
        };
    }

    // ** Conversions

    private LuaValue toLua(Object o) {
        if (o == null) return LuaValue.NIL;
        if (o instanceof LuaValueProxy) return ((LuaValueProxy) o).value;
        if (o instanceof Boolean) return LuaValue.valueOf((Boolean) o);
        if (o instanceof Number) return LuaValue.valueOf(((Number) o).doubleValue());
        if (o instanceof String) return LuaValue.valueOf((String) o);
        if (o instanceof byte[]) return LuaValue.valueOf((byte[]) o);
        if (o instanceof JavaFunction) return function((JavaFunction) o);
        // Maps, collections and arrays become new tables filled with their converted entries,
        // where JNLua's default converter would push them as Java object userdata.
        LuaTable table = new LuaTable();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getKey() != null) table.set(toLua(e.getKey()), toLua(e.getValue()));
            }
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object element : (Collection<?>) o) table.set(++i, toLua(element));
        } else if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) table.set(i + 1, toLua(Array.get(o, i)));
        } else {
            // Other objects become bare LuaJ userdata with no metatable, so Lua code cannot call
            // their methods or read their fields as it can through JNLua's reflection.
            return LuaValue.userdataOf(o);
        }
        return table;
    }

    private Object toJava(LuaValue v) {
        switch (v.type()) {
            case LuaValue.TBOOLEAN: return v.toboolean();
            case LuaValue.TNUMBER: return v.todouble();
            case LuaValue.TSTRING: return v.tojstring();
            case LuaValue.TTABLE:
                HashMap<Object, Object> map = new HashMap<>();
                for (Varargs n = v.next(LuaValue.NIL); !n.arg1().isnil(); n = v.next(n.arg1())) {
                    map.put(toJava(n.arg1()), toJava(n.arg(2)));
                }
                return map;
            case LuaValue.TFUNCTION: return new LuaValueProxy(v);
            case LuaValue.TUSERDATA: return v.touserdata();
            default: return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T convert(LuaValue v, Class<T> type, int index) {
        Object o = toJava(v);
        // Numbers always come back as Double, so asking for Integer, Long or Float fails here,
        // where JNLua's default converter would coerce the number to the requested type.
        if (o != null && !type.isInstance(o)) {
            throw new LuaRuntimeException("bad argument #" + index + " (" + type.getSimpleName() + " expected, got " + v.typename() + ")");
        }
        return (T) o;
    }
}
