// Stand-in for Play services' instance id: an id made once for the app and kept.
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {
    private static final InstanceID instance = new InstanceID();
    /**
     * A new id is made in each process, while Play services keeps it across restarts.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public String getId() {
        return id;
    }
}
