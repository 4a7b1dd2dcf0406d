package plugin.crashlytics;

import java.util.ArrayList;

/**
 * A non-fatal Lua error for crash reports: the Lua message, with the Lua frames as its stack trace.
 */
public class LuaError extends Exception {
    public static class LuaStackTraceElement {
        private final String location;
        private final String file;
        private final int line;

        public LuaStackTraceElement(String location, String file, int line) {
            this.location = location;
            this.file = file;
            this.line = line;
        }
    }

    /**
     * Null frames, those that were not well-formed tables, are left out.
     */
    public LuaError(String message, LuaStackTraceElement[] stackTrace) {
        // Each Lua frame becomes a Java frame with declaring class "lua" and its location as the
        // method name.
        super(message);
        ArrayList<StackTraceElement> frames = new ArrayList<>();
        for (LuaStackTraceElement element : stackTrace) {
            if (element != null) {
                frames.add(new StackTraceElement("lua", element.location, element.file, element.line));
            }
        }
        setStackTrace(frames.toArray(new StackTraceElement[0]));
    }
}
