// Stand-in for Firebase Performance Monitoring (not served here): remembers the collection flag
// and writes what it gets to android.util.Log.
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();
    private boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebasePerformance", "collection enabled: " + collectionEnabled);
    }

    public Trace newTrace(String name) {
        // Traces log even when collection is off.
        return new Trace(name);
    }
}
