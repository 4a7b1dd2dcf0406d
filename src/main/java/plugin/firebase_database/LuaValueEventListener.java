package plugin.firebase_database;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.fenvedor.android.LuaCallback;

/**
 * Calls its Lua function with the node's value at each change (nil when there is none), or with
 * nil and the error message when the watch is cancelled.
 */
public class LuaValueEventListener implements ValueEventListener, LuaEventListener {
    private final DatabaseReference reference;
    private final LuaCallback callback;

    public LuaValueEventListener(DatabaseReference reference, LuaCallback callback) {
        this.reference = reference;
        this.callback = callback;
        // Firebase calls onDataChange once with the current value soon after the listener is
        // added.
        reference.addValueEventListener(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        callback.invokeWith(dataSnapshot.getValue());
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Two arguments set a cancellation apart from an empty node, which comes as a single nil.
        callback.invokeWith(null, databaseError.getMessage());
    }

    @Override
    public void removeEventListener() {
        reference.removeEventListener(this);
    }
}
