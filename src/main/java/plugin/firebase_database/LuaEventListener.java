package plugin.firebase_database;

/**
 * A database watch made from Lua, which removeWatch takes off its reference.
 */
public interface LuaEventListener {
    /**
     * After this, the Lua function gets no more events from the reference.
     */
    void removeEventListener();
}
