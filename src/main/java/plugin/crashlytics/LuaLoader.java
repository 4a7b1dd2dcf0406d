/*
 * Exposes Crashlytics calls to Lua as a module table. invoke builds name-to-function pairs, and
 * each one delegates to a private method that reads its arguments with jnlua check* calls, calls
 * Crashlytics and returns no Lua values. A check* call raises a Lua error on a wrong type.
 * logLuaException turns a message and a Lua table of stack frames into a LuaError via
 * checkLuaCallStack, then logs it as a non-fatal exception. crash and crashWithException end the
 * app, the first through the Crashlytics instance and the second by throwing a RuntimeException
 * out of the Lua call.
 */
package plugin.crashlytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    @Override
    public int invoke(LuaState L) {
        // Each entry binds a Lua-visible name to a wrapper that forwards the same LuaState to the
        // matching private method, so renaming an entry changes the Lua API.
        ModuleFunction[] functions = new ModuleFunction[]{
                new ModuleFunction("log", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return log(luaState);
                    }
                }),
                new ModuleFunction("setString", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setString(luaState);
                    }
                }),
                new ModuleFunction("setBool", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setBool(luaState);
                    }
                }),
                new ModuleFunction("setFloat", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setFloat(luaState);
                    }
                }),
                new ModuleFunction("setInt", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setInt(luaState);
                    }
                }),
                new ModuleFunction("setUserIdentifier", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setUserIdentifier(luaState);
                    }
                }),
                new ModuleFunction("setUserName", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setUserName(luaState);
                    }
                }),
                new ModuleFunction("setUserEmail", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return setUserEmail(luaState);
                    }
                }),
                new ModuleFunction("logLuaException", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return logLuaException(luaState);
                    }
                }),
                new ModuleFunction("crash", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return crash(luaState);
                    }
                }),
                new ModuleFunction("crashWithException", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        return crashWithException(luaState);
                    }
                })
        };

        // The int from pushModuleTable is returned as the number of values handed back to this
        // loader's Lua caller.
        return L.pushModuleTable(functions);
    }

    /**
     * Converts a Lua array of frame tables at index into an array of the same length. Entries that
     * are not tables, or that lack a string location, a string file or an integer line, become
     * null. Example: {{location="f", file="a.lua", line=3}, 42} gives [element("f","a.lua",3),
     * null].
     */
    private LuaError.LuaStackTraceElement[] checkLuaCallStack(LuaState L, int index) {
        L.checkType(index, LuaType.TABLE);
        // The index is made absolute because the later pushes would make a negative index point at
        // the wrong slot.
        index = L.normalizeIndex(index);

        int size = L.tableSize(index);
        LuaError.LuaStackTraceElement[] arr = new LuaError.LuaStackTraceElement[size];

        for (int i = 0; i < size; ++i) {
            // Lua arrays are 1-based, so arr[i] comes from key i + 1. The pushed element stays at
            // -1 until the pop at the end of the loop.
            L.rawGet(index, i + 1);

            if (L.type(-1) == LuaType.TABLE) {
                // Each getField pushes a value, so the element table moves down one slot per call,
                // from -1 to -2 to -3. This leaves location at -3, file at -2 and line at -1.
                L.getField(-1, "location");
                L.getField(-2, "file");
                L.getField(-3, "line");

                try {
                    arr[i] = new LuaError.LuaStackTraceElement(
                            L.checkString(-3),
                            L.checkString(-2),
                            L.checkInteger(-1));
                }
                catch (LuaRuntimeException e) {
                    // A check* call raises LuaRuntimeException on a missing or mistyped field, and
                    // catching it keeps one bad frame from failing the whole call.
                    arr[i] = null;
                }
                finally {
                    // Removes the three fields in both outcomes, so only the element table remains
                    // for the pop below and the stack stays balanced across iterations.
                    L.pop(3);
                }
            }
            else
                arr[i] = null;

            L.pop(1);
        }

        return arr;
    }

    // log(message) -- logs a message with the 'TPLove' tag at debug level.
    private int log(LuaState L) {
        String message = L.checkString(1);
        Crashlytics.log(Log.DEBUG, "TPLove", message);
        return 0;
    }

    // setString(key, value) -- sets a string on the logs of crashlytics
    private int setString(LuaState L) {
        String key = L.checkString(1);
        String value = L.checkString(2);
        Crashlytics.setString(key, value);
        return 0;
    }

    // setBool(key, value) -- sets a boolean on the logs of crashlytics
    private int setBool(LuaState L) {
        String key = L.checkString(1);
        boolean value = L.checkBoolean(2);
        Crashlytics.setBool(key, value);
        return 0;
    }

    // setFloat(key, value) -- sets a float on the logs of crashlytics
    private int setFloat(LuaState L) {
        String key = L.checkString(1);
        // Lua numbers arrive as double and are narrowed to float, so digits beyond float precision
        // are lost.
        float value = (float)L.checkNumber(2);
        Crashlytics.setFloat(key, value);
        return 0;
    }

    // setInt(key, value) -- sets an int on the logs of crashlytics
    private int setInt(LuaState L) {
        String key = L.checkString(1);
        int value = L.checkInteger(2);
        Crashlytics.setInt(key, value);
        return 0;
    }

    // setUserIdentifier(identifier) -- sets an identifier on the logs of crashlytics
    private int setUserIdentifier(LuaState L) {
        String identifier = L.checkString(1);
        Crashlytics.setUserIdentifier(identifier);
        return 0;
    }

    // setUserName(name) -- sets the user name on the logs of crashlytics
    private int setUserName(LuaState L) {
        String name = L.checkString(1);
        Crashlytics.setUserName(name);
        return 0;
    }

    // setUserEmail(email) -- sets the user e-mail on the logs of crashlytics
    private int setUserEmail(LuaState L) {
        String email = L.checkString(1);
        Crashlytics.setUserEmail(email);
        return 0;
    }

    private int logLuaException(LuaState L) {
        String message = L.checkString(1);
        // Argument 2 must be a table, or checkType raises a Lua error before anything is logged.
        LuaError.LuaStackTraceElement[] stackTrace = checkLuaCallStack(L, 2);

        Crashlytics.logException(new LuaError(message, stackTrace));
        return 0;
    }

    private int crash(LuaState L) {
        Crashlytics.getInstance().crash();
        return 0;
    }

    private int crashWithException(LuaState L) {
        // The exception propagates out of the Lua call uncaught, and nothing is returned.
        throw new RuntimeException("TPNCrashlytics : forced test crash with uncaught exception.");
    }
}
