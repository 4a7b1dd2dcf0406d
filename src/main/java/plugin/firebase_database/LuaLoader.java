package plugin.firebase_database;

import android.support.annotation.NonNull;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.fenvedor.android.LuaCallback;

/**
 * Implements the Lua interface to Firebase Database.
 *
 * This Lua interface is what should be used to read/write to the Firebase Database.
 */
public class LuaLoader implements JavaFunction {

    /**
     * Assigned when the module table is built, so every function below relies on invoke having run
     * first.
     */
    private FirebaseDatabase database;
    /**
     * Keyed by the id string returned to Lua. Holding the listener here keeps it reachable until
     * removeWatch drops it.
     */
    private HashMap<String, LuaEventListener> eventListeners = new HashMap<>();

    /**
     * @inheritDoc
     */
    @Override
    public int invoke(LuaState L) {
        database = FirebaseDatabase.getInstance();
        return L.pushModuleTable(new ModuleFunction[] {
                new ModuleFunction("addValueWatch", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return addValueWatch(L);
                    }
                }),
                new ModuleFunction("addChildWatch", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return addChildWatch(L);
                    }
                }),
                new ModuleFunction("removeWatch", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return removeWatch(L);
                    }
                }),
                new ModuleFunction("writeValue", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return writeValue(L);
                    }
                }),
                new ModuleFunction("pushAndWriteValue", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return pushAndWriteValue(L);
                    }
                })
        });
    }

    /**
     * Gets a list of strings from Lua representing a path in the database. The list is ordered from
     * first element in the list being the root of the path and moving deeper as you go to the end
     * of the list.
     * @param L The Lua state.
     * @param index The index in lua where the table with the elements is in the lua stack.
     * @return The list representing the path.
     */
    private List<String> getPathFromLua(LuaState L, int index) {
        // Element count is read before the index is normalized; after that, each rawGet pushes
        // onto the stack and would shift a negative index. Every element must be a string, or
        // checkString raises a Lua error. An empty table yields the database root.
        int length = L.tableSize(index);
        index = L.normalizeIndex(index);
        List<String> path = new ArrayList<>();
        for(int i = 1; i <= length; ++i) {
            L.rawGet(index, i);
            String element = L.checkString(-1);
            path.add(element);
            L.pop(1); // pop the element off the stack
        }
        return path;
    }

    /**
     * Walks the database tree using the path provided and returns the reference to the last element.
     * @param path A list of strings representing nested elements inside of the database. The
     *             first element in the list is the root and last element is the leaf.
     * @return The database reference at the end of the path.
     */
    private DatabaseReference getReference(List<String> path) {
        // Each element becomes one nested child, so a path of a, b, c resolves to the node
        // root/a/b/c.
        DatabaseReference reference = database.getReference();
        for(String element : path) {
            reference = reference.child(element);
        }
        return reference;
    }

    /**
     * Creates and returns the correct implementation of LuaEventListener based off what Lua gave
     * us and where to place it in the database.
     * @param L The lua state.
     * @return An object implementing LuaEventListener which can be used immediately to register
     *         something in the database.
     */
    @NonNull
    private LuaEventListener createEventListener(LuaState L, boolean isChildEventListener) {
        // Trims the stack to exactly the path table and callback, so extra arguments cannot
        // disturb index lookups.
        L.setTop(2);

        DatabaseReference reference = getReference(getPathFromLua(L, 1));
        LuaCallback callback = LuaCallback.fromLua(L, 2);

        // The listener receives its reference and callback here, and a caller registers and stores
        // it before returning.
        return isChildEventListener ? new LuaChildEventListener(reference, callback) : new LuaValueEventListener(reference, callback);
    }

    /**
     * Saves the provided event listener into a map so we don't garbage collect it until
     * the listener is removed and returns a string back to the user which can be used to remove
     * the listener.
     * @param L The lua stack.
     * @param listener The listener to store in the map.
     * @return string one value.
     */
    private int saveEventListener(LuaState L, LuaEventListener listener) {
        // Use a UUID to map the event listener to
        String id = UUID.randomUUID().toString();
        eventListeners.put(id, listener);

        L.pushString(id);
        return 1;
    }

    /**
     * Lua function.
     *
     * Registers an event such that your callback function will get fired any time the value at
     * the path provided gets changed.
     *
     * @param L The Lua state.
     * @return -integer number of values returned to Lua.
     */
    private int addValueWatch(LuaState L) {
        return saveEventListener(L, createEventListener(L, false));
    }

    /**
     * Lua function.
     *
     * Registers an event such that your callback function will get fired any time a child node
     * gets added, changed or removed.
     *
     * @param L The Lua state.
     * @return -integer number of values returned to Lua.
     */
    private int addChildWatch(LuaState L) {
        return saveEventListener(L, createEventListener(L, true));
    }

    /**
     * Removes an event listener given its id.
     * @param L The Lua state.
     * @return -integer number of values returned to Lua.
     */
    private int removeWatch(LuaState L) {
        // The map entry is removed before Firebase detaches the listener. An unknown or already
        // removed id does nothing.
        String watchId = L.checkString(1);
        // Ensure its removed from the java side first, calling remove on firebase may execute
        // the callback before actually returning so when the callback is executed, if from Lua
        // side removed after then it'll think it still exists.
        LuaEventListener listener = eventListeners.remove(watchId);
        if (listener != null)
            listener.removeEventListener();
        return 0;
    }

    /**
     * Lua function.
     *
     * Writes a value directly to the path provided. If a node already exists at this location it
     * will get replaced.
     *
     * @param L The Lua state.
     * @return -integer number of values returned to Lua.
     */
    private int writeValue(LuaState L) {
        // Fixes the stack at path, value and callback; a missing callback slot becomes nil instead
        // of reading past the arguments.
        L.setTop(3);

        List<String> path = getPathFromLua(L, 1);
        // The Lua value is converted to a Java object and passed unchanged to Firebase, which
        // replaces whatever is stored at the path.
        Object value = L.checkJavaObject(2, Object.class);
        final LuaCallback callback = LuaCallback.fromLua(L, 3);

        getReference(path).setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                String errorString = null;
                if(databaseError != null) {
                    errorString = databaseError.getMessage();
                }
                // The callback gets nil on success and the error message on failure.
                callback.invokeWith(errorString);
            }
        });
        return 0; // results are gotten asynchronously
    }

    /**
     * Lua function.
     *
     * Writes a new child node to the parent node provided and passes the key of the new node
     * to the callback.
     *
     * @param L the Lua state.
     * @return -integer number of values returned to Lua.
     */
    private int pushAndWriteValue(LuaState L) {
        L.setTop(3);

        List<String> path = getPathFromLua(L, 1);
        Object value = L.checkJavaObject(2, Object.class);
        final LuaCallback callback = LuaCallback.fromLua(L, 3);

        // push() creates a child with a generated key before any write. reference is captured so
        // the callback can report that key.
        final DatabaseReference reference = getReference(path).push();
        reference.setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                String errorString = null;
                if(databaseError != null) {
                    errorString = databaseError.getMessage();
                }
                // The key is reported even when the write failed, followed by the error message,
                // or nil on success.
                callback.invokeWith(reference.getKey(), errorString);
            }
        });
        return 0; // results are gotten asynchronously
    }
}
