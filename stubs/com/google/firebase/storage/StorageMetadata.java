// Stand-in for Firebase Storage metadata.
package com.google.firebase.storage;

/**
 * Only the size is kept, unlike Firebase's metadata, which also has name and content type.
 */
public class StorageMetadata {
    private final long sizeBytes;

    StorageMetadata(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
