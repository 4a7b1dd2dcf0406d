/*
 * Watches the children of one database reference on behalf of a Lua callback. The constructor
 * attaches the listener, and each of the four child events goes through dispatch, which passes the
 * event name, the child's key and its value. removeEventListener detaches it from that same
 * reference.
 */
package plugin.firebase_database;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import org.fenvedor.android.LuaCallback;

/**
 * Calls its Lua function with the event ("added", "changed", "removed" or "moved"), the child's key
 * and its value, or with nil and the error message when the watch is cancelled.
 */
public class LuaChildEventListener implements ChildEventListener, LuaEventListener {
    private final DatabaseReference reference;
    private final LuaCallback callback;

    public LuaChildEventListener(DatabaseReference reference, LuaCallback callback) {
        this.reference = reference;
        this.callback = callback;
        // Attached before the constructor returns, so events can arrive as soon as the object
        // exists.
        reference.addChildEventListener(this);
    }

    private void dispatch(String event, DataSnapshot dataSnapshot) {
        callback.invokeWith(event, dataSnapshot.getKey(), dataSnapshot.getValue());
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        dispatch("added", dataSnapshot);
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        dispatch("changed", dataSnapshot);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        dispatch("removed", dataSnapshot);
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        dispatch("moved", dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Two values instead of three, with nil where the event name would be, so Lua can tell a
        // cancellation from an event.
        callback.invokeWith(null, databaseError.getMessage());
    }

    @Override
    public void removeEventListener() {
        reference.removeEventListener(this);
    }
}
