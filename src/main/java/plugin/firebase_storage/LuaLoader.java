/*
 * Exposes Firebase Storage to Lua for saving, loading and deleting byte blobs by path under the
 * app's default bucket. The constructor takes the storage instance, and init builds the root
 * reference from the FirebaseApp bucket name; save, load and delete all require that root. Each
 * operation returns to Lua immediately. On success it later calls the Lua callback with true, plus
 * the bytes for load. On failure it calls back through OnOperationFailureListener with false and
 * the exception's localized message.
 */
package plugin.firebase_storage;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction
{

    private FirebaseStorage storage;
    /**
     * Null until init runs; every operation resolves its path relative to this root with child.
     */
    private StorageReference storageRef;

    public LuaLoader() {
        storage = FirebaseStorage.getInstance();
    }

    /**
     * Called when this object is invoked using the `require` function. This method function loads the provided Java
     * package and registers the export functions.
     *
     * @param L Reference to the L states.
     *
     * @return Returns the number of values to be returned by the `require` function in the Lua code.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("init", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return init(L);
                    }
                }),
                new ModuleFunction("save", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return save(L);
                    }
                }),
                new ModuleFunction("load", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return load(L);
                    }
                }),
                new ModuleFunction("delete", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return delete(L);
                    }
                }),
        });
    }

    private int init(LuaState L) {
        //Get bucket name
        FirebaseOptions options = FirebaseApp.getInstance().getOptions();
        String bucket = options.getStorageBucket();
        storageRef = storage.getReferenceFromUrl("gs://" + bucket);
        return 0;
    }

    private int save(LuaState L) {
        String path = L.checkString(1);
        // Lua argument 1 is the object path, 2 the data as a byte string and 3 the callback.
        // checkString and checkBytes raise Lua errors for wrong types before any upload starts.
        byte[] gamesave = L.checkBytes(2);
        final LuaCallback callback = LuaCallback.fromLua(L, 3);

        StorageReference saveRef = storageRef.child(path);
        UploadTask uploadTask = saveRef.putBytes(gamesave);
        // Failure and success listeners are attached to the same upload task, and the task ends in
        // exactly one of those states, so the callback runs once.
        uploadTask.addOnFailureListener(new OnOperationFailureListener(callback)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                luaCallback(callback, true);
            }
        });
        return 0;
    }

    private int load(LuaState L) {
        String path = L.checkString(1);
        final LuaCallback callback = LuaCallback.fromLua(L, 2);
        // Two requests are chained here: metadata, then download. Each has its own failure
        // listener, so the callback receives false and a message from whichever step failed, and
        // the download only starts after the metadata succeeds.
        final StorageReference pathReference = storageRef.child(path);
        // Read the object size first so the download limit matches it
        pathReference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                // getBytes fails for objects larger than the maximum it is given, so passing the
                // exact object size lets the whole object download.
                long maxSize = storageMetadata.getSizeBytes();
                pathReference.getBytes(maxSize).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        luaCallback(callback, true, bytes);
                    }
                }).addOnFailureListener(new OnOperationFailureListener(callback));
            }
        }).addOnFailureListener(new OnOperationFailureListener(callback));
        return 0;
    }

    private int delete(LuaState L) {
        String path = L.checkString(1);
        final LuaCallback callback = LuaCallback.fromLua(L, 2);

        final StorageReference deleteRef = storageRef.child(path);
        deleteRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                luaCallback(callback, true);
            }
        }).addOnFailureListener(new OnOperationFailureListener(callback));
        return 0;
    }

    /**
     * The three overloads forward to invokeWith with either success alone, success and the loaded
     * bytes, or false and an error message.
     */
    private void luaCallback(final LuaCallback callback, boolean success) {
        callback.invokeWith(success);
    }

    private void luaCallback(final LuaCallback callback, boolean success, byte[] bytes) {
        callback.invokeWith(success, bytes);
    }

    private void luaCallback(final LuaCallback callback, boolean success, String error) {
        callback.invokeWith(success, error);
    }

    /**
     * Shared by the failure path of every operation. It keeps the Lua callback it was built with
     * and reports false plus getLocalizedMessage, which Throwable allows to be null.
     */
    private class OnOperationFailureListener implements OnFailureListener {
        LuaCallback callback;
        OnOperationFailureListener(final LuaCallback callback) {
            this.callback = callback;
        }
        @Override
        public void onFailure(@NonNull Exception exception) {
            luaCallback(callback, false, exception.getLocalizedMessage());
        }
    }
}
