// Stand-in for a Firebase Storage reference: the location of a blob.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String location;

    StorageReference(FirebaseStorage storage, String location) {
        this.storage = storage;
        this.location = location;
    }

    public StorageReference child(String path) {
        return new StorageReference(storage, location + "/" + path.replaceFirst("^/+", ""));
    }

    private byte[] blob() {
        synchronized (storage) {
            return storage.blobs.get(location);
        }
    }

    private static <T> Task<T> notFound() {
        return Tasks.forException(new StorageException("Object does not exist at location."));
    }

    /**
     * The bytes are stored at once and the returned task is already complete, unlike Firebase,
     * which uploads over the network and completes later.
     */
    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.blobs.put(location, bytes.clone());
        }
        return new UploadTask(new UploadTask.TaskSnapshot());
    }

    public Task<StorageMetadata> getMetadata() {
        byte[] blob = blob();
        return blob == null ? StorageReference.<StorageMetadata>notFound() : Tasks.forResult(new StorageMetadata(blob.length));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] blob = blob();
        if (blob == null) return notFound();
        if (blob.length > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException("The maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(blob.clone());
    }

    public Task<Void> delete() {
        synchronized (storage) {
            if (storage.blobs.remove(location) == null) return notFound();
        }
        return Tasks.forResult(null);
    }
}
