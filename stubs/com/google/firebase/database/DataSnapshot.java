// Stand-in for a Firebase Realtime Database snapshot: a key and the value under it.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The stored object comes back as set, while Firebase returns numbers as Long or Double.
     */
    public Object getValue() {
        return value;
    }
}
