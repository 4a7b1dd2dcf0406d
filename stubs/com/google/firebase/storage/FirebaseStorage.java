// Stand-in for Firebase Storage (not served here), a small working replacement in memory: blobs
// by bucket and path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    final Map<String, byte[]> blobs = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** A gs://bucket/path URL. */
    public StorageReference getReferenceFromUrl(String url) {
        // No URL check here; Firebase throws IllegalArgumentException for a malformed URL.
        return new StorageReference(this, url.replaceFirst("/*$", ""));
    }
}
